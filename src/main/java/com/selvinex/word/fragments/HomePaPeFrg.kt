/*
 * Shows a two-column grid of Word templates listed from cloud storage, and opens a template, a
 * blank document or a Word file the user picks. The picked file is uploaded first. Each of these
 * ends in a form POST to the URL in R.string.get_url, carrying a storage key and a user id; the
 * redirect_url in the JSON reply is opened in WebActivity under a title. dataArray is shared by
 * reference with dataAdapter, and loadDialog is shown before each request and closed in its
 * callbacks. The path field hands the upload key from onActivityResult to openWord. initView must
 * run before initData, because initData notifies the lateinit adapter.
 */
package com.selvinex.word.fragments

import android.app.Dialog
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.apkfuns.logutils.LogUtils
import com.selvinex.lib_base.utils.SPUtil
import com.selvinex.lib_base.utils.ToastUtil
import com.selvinex.word.App
import com.selvinex.word.R
import com.selvinex.word.activitys.MoreActivity
import com.selvinex.word.activitys.WebActivity
import com.selvinex.word.beans.BodyBean
import com.selvinex.word.beans.ModeBean
import com.selvinex.word.net.Api
import com.selvinex.word.utils.JudgeUtils
import com.selvinex.word.utils.MathUtils
import com.selvinex.word.utils.RecyUtils
import com.selvinex.word.utils.baserecycler.RecyclerAdapter
import com.selvinex.word.utils.baserecycler.RecyclerViewHolder
import com.selvinex.word.utils.dialog.PopUpDialog
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.makeramen.roundedimageview.RoundedImageView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.android.synthetic.main.frg_viewpager_home_layout.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.PermissionRequest

/**
 * 功能:主页
 */

class HomePaPeFrg : BaseFragment() {

    /**
     * Created in initView; initData calls notifyDataSetChanged on it, so viewCreated runs initView
     * before initData.
     */
    private lateinit var dataAdapter: RecyclerAdapter<ModeBean>  //行业列表
    private var loadDialog: Dialog? = null       //加载弹窗
    /**
     * Folder segment under public/word_muban/; initData lists this folder and the item click
     * builds the opened template's key from it.
     */
    private var fileName = "平面设计"            //oss参数
    /**
     * Storage key of the last uploaded file, set on the UI thread after a successful upload and
     * posted by openWord.
     */
    private var path = ""
    /**
     * ossImgList holds full object keys of images, while ossNameList holds only the last path
     * segment of document names; initData refills both.
     */
    private val ossImgList = arrayListOf<String>()
    private val ossNameList = arrayListOf<String>()

    /**
     * Mutated in place and followed by notifyDataSetChanged, because the adapter holds this same
     * list object.
     */
    private var dataArray = ArrayList<ModeBean>()

    override fun getLayoutId() = R.layout.frg_viewpager_home_layout

    /**
     * Returns no Api; the requests below are made with OkHttp directly.
     */
    override fun onApiCreate(): Api? = null

    /**
     * Order matters: initData touches dataAdapter, which initView creates.
     */
    override fun viewCreated(view: View?, savedInstanceState: Bundle?) {
        initView()
        initClick()
        initData(fileName)
    }

    private fun initClick() {
        createClick.setOnClickListener {
            if (EasyPermissions.hasPermissions(mContext, *App.mPermission))
                createWord()
            else
                getPermission()
        }
        inPutClick.setOnClickListener {
            if (EasyPermissions.hasPermissions(mContext, *App.mPermission)) {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "*/*"
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false) //是否选择多个文件的时候使用
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                // Request code 1; onActivityResult does not check the request code and treats any
                // OK result as a picked file.
                startActivityForResult(intent, 1)
            } else {
                getPermission()
            }
        }
        moreClick.setOnClickListener { MoreActivity.startActivity(mContext) }
    }

    private fun initView() {
        // Built once and reused by every request method; touching outside does not cancel it, so
        // it stays up until a callback closes it.
        loadDialog = PopUpDialog.btmMatchLog(mContext, R.layout.popup_load, Gravity.CENTER)
        loadDialog?.setCanceledOnTouchOutside(false)

        dataAdapter = object : RecyclerAdapter<ModeBean>(dataArray) {

            override fun getLayoutIdType(viewType: Int) = R.layout.adapter_img
            override fun bindData(holder: RecyclerViewHolder, item: ModeBean, position: Int) {
                Glide.with(mContext).load(item.img).into(holder.findViewById<RoundedImageView>(R.id.adapterImg))
                // Shows the name up to its first dot, e.g. "resume.v2.docx" shows "resume";
                // item.title keeps the full name for the storage key.
                holder.setText(R.id.adapterTitle, item.title.split(".")[0])
            }
        }
        // Two columns per row.
        RecyUtils.setRyLaSpanCount(recyclerView, mContext, 2)
        recyclerView.adapter = dataAdapter
        // position indexes dataArray directly, since the adapter is backed by it.
        dataAdapter.setOnItemClickListener { _, position ->
            when {
                EasyPermissions.hasPermissions(mContext, *App.mPermission) -> {
                    // Opens the template only when JudgeUtils.BackgroundUtils returns true;
                    // otherwise the click does nothing.
                    if (JudgeUtils.BackgroundUtils(mContext)) {
                        //try out
                        SPUtil.save(mContext, "tryout", "", "1")
                        //后台地址/公共文档
                        openWordMode("public/word_muban/${fileName}/${dataArray[position].title}", dataArray[position].title)
                    }
                }
                else -> EasyPermissions.requestPermissions(
                    PermissionRequest.Builder(this, 30, *App.mPermission)
                        .setRationale("使用该功能需要给予必要权限")
                        .setPositiveButtonText("确定")
                        .setNegativeButtonText("取消")
                        .build()
                )
            }
        }
    }

    private fun getPermission() {
        // Request code 30, the same request the item click sends when permissions are missing.
        EasyPermissions.requestPermissions(
            PermissionRequest.Builder(this, 30, *App.mPermission)
                .setRationale("使用该功能需要给予必要权限")
                .setPositiveButtonText("确定")
                .setNegativeButtonText("取消")
                .build()
        )
    }

    /*** 数据 */
    private fun initData(fileName: String) = lifecycleScope.launch {
        // Clearing and notifying first removes the old folder's items while the new listing is
        // awaited.
        dataArray.clear()
        ossNameList.clear()
        ossImgList.clear()
        dataAdapter.notifyDataSetChanged()

        // The listing waits on the network, so it runs on IO and the list is built back here.
        val arr = withContext(Dispatchers.IO) { App.ossClouds.obtainList("public/word_muban/$fileName") }
        LogUtils.e("toMutableList======$arr")
        //docx 文件名
        for (i in 0..arr.size - 1) {
            // Takes the segment after the last "/"; a key ending in "/" yields an empty name and
            // is skipped by return@apply.
            val arrStr = arr[i].split("/")
            arrStr[arrStr.size - 1].apply {
                if (TextUtils.isEmpty(this))
                    return@apply

                // A substring test, so "a.doc" and "a.docx" both qualify, while images are tested
                // on the whole key, e.g. "public/word_muban/x/a.png" is stored in full.
                if (this.contains("doc") || this.contains("docx"))
                    ossNameList.add(this)
                if (arr[i].contains("jpg") || arr[i].contains("jpeg") || arr[i].contains("png"))
                    ossImgList.add(arr[i])
            }
        }

        //自定义图片名字试用下
        for (i in 0..ossNameList.size - 1) {
            val bean = ModeBean()
            bean.title = ossNameList[i]
            // Pairs each .doc name with the image of the same name, e.g. a.png for a.docx; a
            // document without one shows no preview.
            bean.img = App.ossClouds.obtainPreview(ossImgList, ossNameList[i])
            dataArray.add(bean)
        }

        // Back on the main thread here, since the coroutine resumes in lifecycleScope after
        // withContext returns.
        dataAdapter.notifyDataSetChanged()
    }

    /*** 打开wordMode */
    private fun openWordMode(path: String, title: String) {
        loadDialog?.show()
        // A new client for each call.
        val client: OkHttpClient = OkHttpClient()
        val body: RequestBody = FormBody.Builder()
            .add("ossFileUrl", path)
            .add("_w_userid", MathUtils.getBlueId(mContext))
            .build()
        val request: Request = Request.Builder()
            .post(body)
            .url(mContext.getString(R.string.get_url))
            .build()

        val call: Call = client.newCall(request)
        // enqueue returns at once; the result arrives in one of the two callbacks below.
        call.enqueue(object : Callback {
            // On failure the loading dialog is cancelled and the user is told.
            override fun onFailure(call: Call, e: IOException) {
                LogUtils.e("请求失败....+ e===${e.message}")
                loadDialog?.cancel()
                ToastUtil.showShort(mContext, "打开失败，请稍候再试")
            }

            override fun onResponse(call: Call, response: Response) {
                // This callback runs on an OkHttp worker thread; an error status or a response that
                // is not the expected JSON fails like a lost connection.
                val content = response.body!!.string()
                // Gson returns null for an empty body, so an empty reply also goes to onFailure.
                val beanHouTai = try { Gson().fromJson(content, BodyBean::class.java) } catch (e: JsonParseException) { null }
                if (!response.isSuccessful || beanHouTai == null) return onFailure(call, IOException(response.message))
                loadDialog?.cancel()
                // The title passed on is the template's full file name.
                WebActivity.startActivity(mContext, beanHouTai.redirect_url, title)

            }
        })
    }

    /*** 新建word */
    private fun createWord() {
        // Relies on initView having created the dialog.
        loadDialog!!.show()
        val client: OkHttpClient = OkHttpClient()
        val body: RequestBody = FormBody.Builder()
            .add("ossFileUrl", "public/doc_empty.docx")
            .add("_w_userid", MathUtils.getBlueId(mContext))
            .build()
        val request: Request = Request.Builder()
            .post(body)
            .url(mContext.getString(R.string.get_url))
            .build()

        val call: Call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                LogUtils.e("请求失败....+ e===${e.message}")
                loadDialog?.cancel()
                ToastUtil.showShort(mContext, "打开失败，请稍候再试")
            }

            override fun onResponse(call: Call, response: Response) {
                val content = response.body!!.string()
                val bean = try { Gson().fromJson(content, BodyBean::class.java) } catch (e: JsonParseException) { null }
                if (!response.isSuccessful || bean == null) return onFailure(call, IOException(response.message))

                loadDialog!!.cancel()
                WebActivity.startActivity(mContext, bean.redirect_url, "新建Word")
            }
        })
    }

    /*** 打开已有的word */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Covers a cancelled picker; nothing else runs.
        if (resultCode != AppCompatActivity.RESULT_OK) {
            ToastUtil.showShort(mContext, "请选择文件")
            return
        }
        // A result without a URI returns silently.
        val filePath: Uri = data?.data ?: return
        try {
            // A document provider's URI needn't end in the file name, so the name it gives is used
            // when there is one.
            val file = File(mContext.contentResolver.query(filePath, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: filePath.path)
            file.path.apply {
                // The extension check is a substring test on the name, so only those four case
                // spellings pass and a path with "doc" in a folder name also passes.
                if (!this.contains(".DOCX") && !this.contains(".DOC") && !this.contains(".doc") && !this.contains(".docx"))
                    return ToastUtil.showShort(mContext, "请选择Word文件")
            }
            // Reading and uploading run off the UI thread; only the success branch hops back to
            // the UI thread to store the path and open the document, and a failure is told.
            Thread {
                // Reads go through the content resolver, because the URI may not be a file path.
                val contentResolver: ContentResolver = mContext.contentResolver
                try {
                    val inputStream: InputStream? = contentResolver.openInputStream(filePath)
                    // Key built from the user id and display name, e.g. user/<id>/report.docx.
                    val path = "user/${MathUtils.getBlueId(mContext)}/${file.name}"
                    // openInputStream may return null and is then force-unwrapped; the stream is
                    // closed once read.
                    if (App.ossClouds.upLoading(path, inputStream!!.use { toByteArray(it) }))
                        activity?.runOnUiThread {
                            this@HomePaPeFrg.path = path
                            openWord(file.name)
                        }
                    else ToastUtil.showShort(mContext, "上传失败，请稍候再试")
                } catch (e: IOException) {
                    e.printStackTrace()
                    ToastUtil.showShort(mContext, "上传失败，请稍候再试")
                }
            }.start()
        } catch (unused: Exception) {
        }
    }

    /*** 打开word */
    private fun openWord(name: String) {
        // Relies on initView having created the dialog; the trial flag is saved before the request
        // is made.
        loadDialog!!.show()
        //try out
        SPUtil.save(mContext, "tryout", "", "1")

        //后台地址
        val client: OkHttpClient = OkHttpClient()
        val body: RequestBody = FormBody.Builder()
            .add("ossFileUrl", path)
            .add("_w_userid", MathUtils.getBlueId(mContext))
            .build()
        val request: Request = Request.Builder()
            .post(body)
            .url(mContext.getString(R.string.get_url))
            .build()

        val call: Call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                LogUtils.e("请求失败....+ e===${e.message}")
                loadDialog?.cancel()
                ToastUtil.showShort(mContext, "打开失败，请稍候再试")
            }

            override fun onResponse(call: Call, response: Response) {
                val content = response.body!!.string()
                LogUtils.e("res=========${content}")
                val beanHouTai = try { Gson().fromJson(content, BodyBean::class.java) } catch (e: JsonParseException) { null }
                if (!response.isSuccessful || beanHouTai == null) return onFailure(call, IOException(response.message))
                loadDialog!!.dismiss()
                // The title shown is the picked file's name.
                WebActivity.startActivity(mContext, beanHouTai.redirect_url, name)

            }
        })
    }

    @Throws(IOException::class)
    fun toByteArray(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val read = input.read(buffer)
            if (-1 == read)
                break
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }
}
