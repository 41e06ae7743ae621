package com.selvinex.word.utils

import android.content.Context
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest
import com.alibaba.sdk.android.oss.model.GetObjectRequest
import com.alibaba.sdk.android.oss.model.ListObjectsRequest
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.apkfuns.logutils.LogUtils
import com.selvinex.word.R
import java.io.File
import java.io.IOException

/**
 * The app's client of its object storage, configured by the oss_* string resources. Every call
 * blocks its caller until the storage answers.
 */
class OssClouds(context: Context) {

    private val bucket = context.getString(R.string.oss_bucket)

    private val client = OSSClient(
        context,
        context.getString(R.string.oss_endpoint),
        OSSPlainTextAKSKCredentialProvider(
            context.getString(R.string.oss_access_key_id),
            context.getString(R.string.oss_access_key_secret)
        ),
        ClientConfiguration().apply { isCheckCRC64 = false }
    )

    /** Every key under the prefix, or none when the storage can't be read. */
    fun obtainList(prefix: String): List<String> {
        val keys = ArrayList<String>()
        // Null asks for the first page; each reply gives the marker of the next page.
        var marker: String? = null
        // If a later page fails, the keys of the earlier pages are still returned.
        call {
            do {
                // Each request returns one page of the listing; the loop runs until a reply is not
                // truncated.
                val result = client.listObjects(ListObjectsRequest(bucket, prefix, marker, null, null))
                // Keys are full paths that include the prefix, e.g. user/<install id>/计划.docx.
                result.objectSummaries.forEach { keys.add(it.key) }
                marker = result.nextMarker
            } while (result.isTruncated)
        }
        return keys
    }

    /** A signed address of the object, valid for half an hour. */
    fun obtainTemporary(key: String): String =
        try {
            // The expiry is in seconds: 30 * 60 = 1800.
            client.presignConstrainedObjectURL(bucket, key, 30 * 60)
        } catch (e: ClientException) {
            LogUtils.e(e)
            ""
        }

    /**
     * The signed address of the preview image among imageKeys that is named as the document, e.g.
     * a.png for a.docx, or "" when there is none.
     */
    fun obtainPreview(imageKeys: List<String>, document: String): String =
        imageKeys.find { it.substringAfterLast("/").substringBeforeLast(".") == document.substringBeforeLast(".") }
            ?.let { obtainTemporary(it) } ?: ""

    /**
     * Returns false on failure, as every call through call() does.
     */
    fun upLoading(key: String, bytes: ByteArray) = call { client.putObject(PutObjectRequest(bucket, key, bytes)) }

    fun download(key: String, localPath: String) = call {
        // Both streams are closed even when the copy throws, and an IOException there turns into
        // false.
        client.getObject(GetObjectRequest(bucket, key)).objectContent.use { input ->
            File(localPath).outputStream().use { input.copyTo(it) }
        }
    }

    fun deleteFile(key: String) = call { client.deleteObject(DeleteObjectRequest(bucket, key)) }

    /** True when the storage did what was asked, false when it refused or could not be reached. */
    private fun call(request: () -> Unit): Boolean =
        try {
            // Only these three exception types are turned into false; any other exception reaches
            // the caller.
            request()
            true
        } catch (e: ClientException) {
            LogUtils.e(e)
            false
        } catch (e: ServiceException) {
            LogUtils.e(e)
            false
        } catch (e: IOException) {
            LogUtils.e(e)
            false
        }
}
