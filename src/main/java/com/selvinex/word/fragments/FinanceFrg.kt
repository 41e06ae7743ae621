/*
 * Shows a two-column grid of Word templates stored under one cloud folder and opens the tapped
 * template through a server call. viewCreated first builds the loading dialog and the adapter,
 * then starts initData. initData lists the folder, sorts the keys into document names and image
 * keys, pairs each name with a preview, and refreshes the adapter, which shares dataArray. A tap
 * first checks permissions and JudgeUtils. openWordMode then posts the file path and launches
 * WebActivity with the redirect URL from the reply.
 */
package com.selvinex.word.fragments

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View

import androidx.lifecycle.lifecycleScope

import com.apkfuns.logutils.LogUtils
import com.selvinex.lib_base.utils.SPUtil
import com.selvinex.lib_base.utils.ToastUtil
import com.selvinex.word.App
import com.selvinex.word.R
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

import java.io.IOException

import kotlinx.android.synthetic.main.frg_viewpager_layout.*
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

open class FinanceFrg : BaseFragment() {
    /**
     * Assigned in initView, which viewCreated calls before initData can reach
     * notifyDataSetChanged.
     */
    private lateinit var dataAdapter: RecyclerAdapter<ModeBean>
    /**
     * Shown while openWordMode waits and cancelled when the request fails or succeeds.
     */
    private var loadDialog: Dialog? = null
    /**
     * Folder name under public/word_muban/ used both for listing files and for building the open
     * path; each subclass names its own folder.
     */
    protected open val fileName = "财务"
    /**
     * Full keys of image files, used to find previews.
     */
    private val ossImgList = ArrayList<String>()
    /**
     * Bare names of documents, e.g. a.docx. Both lists are rebuilt on each initData.
     */
    private val ossNameList = ArrayList<String>()
    /**
     * The adapter receives this same list object, so clearing it or adding to it changes what the
     * grid shows.
     */
    private var dataArray = ArrayList<ModeBean>()
    override fun getLayoutId(): Int = R.layout.frg_viewpager_layout

    override fun onApiCreate(): Api? = null

    override fun viewCreated(view: View, savedInstanceState: Bundle?) {
        initView()
        initData(fileName)
    }

    private fun initView() {
        loadDialog = PopUpDialog.btmMatchLog(mContext, R.layout.popup_load, Gravity.CENTER)
        // Touching outside does not dismiss the dialog, so it stays up until the request ends.
        loadDialog!!.setCanceledOnTouchOutside(false)
        dataAdapter = object : RecyclerAdapter<ModeBean>(dataArray) {
            override fun bindData(holder: RecyclerViewHolder, item: ModeBean, position: Int) {
                val imageView = holder.findViewById<RoundedImageView>(R.id.adapterImg)
                Glide.with(mContext).load(item.img).into(imageView)
                holder.setText(R.id.adapterTitle, item.title)
            }

            override fun getLayoutIdType(viewType: Int): Int = R.layout.adapter_img
        }
        RecyUtils.setRyLaSpanCount(recyclerView, mContext, 2)
        recyclerView.adapter = dataAdapter
        dataAdapter.setOnItemClickListener { _, position ->
            if (EasyPermissions.hasPermissions(mContext, *App.mPermission)) {
                if (JudgeUtils.BackgroundUtils(mContext)) {
                    SPUtil.save(mContext,"tryout","","1")
                    // With fileName 财务 and title a.docx, the path is public/word_muban/财务/a.docx.
                    openWordMode("public/word_muban/$fileName/"+dataArray[position].title, dataArray[position].title)
                }
            } else {
                // Uses request code 30 and shows the rationale text with confirm and cancel
                // buttons.
                EasyPermissions.requestPermissions(
                    PermissionRequest.Builder(this, 30, *App.mPermission)
                        .setRationale("使用该功能需要给予必要权限")
                        .setPositiveButtonText("确定")
                        .setNegativeButtonText("取消")
                        .build()
                )
            }
        }
    }

    /**
     * Runs in lifecycleScope, so the job ends with the fragment's lifecycle. Clearing the lists
     * first keeps repeated calls from adding duplicates.
     */
    private fun initData(fileName: String) = lifecycleScope.launch {
        dataArray.clear()
        ossNameList.clear()
        ossImgList.clear()
        // The listing waits on the network, so it runs on IO and the list is built back here.
        val keys = withContext(Dispatchers.IO) {
            App.ossClouds.obtainList("public/word_muban/$fileName")
        }
        LogUtils.e("toMutableList======$keys")
        for (i in 0 until keys.size) {
            val splitList = keys[i].split("/")
            // Takes the last path segment, so public/word_muban/财务/a.docx gives a.docx. A key
            // ending in / gives an empty string, which is skipped.
            val str = splitList[splitList.size - 1]
            if (!TextUtils.isEmpty(str)) {
                // This is a substring match anywhere in the name, and any name containing docx
                // also contains doc.
                if (str.contains("doc") || str.contains("docx")) {
                    ossNameList.add(str)
                }
                // Tests the full key and keeps it whole so the image can be loaded from that key
                // later.
                if (keys[i].contains("jpg") || keys[i].contains("jpeg")
                    || keys[i].contains(
                        "png"
                    )
                ) {
                    ossImgList.add(keys[i])
                }
            }
        }
        // Each document takes the preview image of its own name, e.g. a.png for a.docx; one
        // without such an image shows no preview.
        for (i in 0 until ossNameList.size) {
            val modeBean = ModeBean()
            modeBean.title = ossNameList[i]
            modeBean.img = App.ossClouds.obtainPreview(ossImgList, ossNameList[i])
            dataArray.add(modeBean)
        }
        // Runs back on the launching dispatcher after withContext, once dataArray holds every
        // document.
        dataAdapter.notifyDataSetChanged()
    }
    private fun openWordMode(path: String, title: String) {
        loadDialog?.show()
        // Each tap builds its own client.
        val client = OkHttpClient()
        val requestBody: RequestBody = FormBody.Builder()
            .add("ossFileUrl", path)
            .add("_w_userid", MathUtils.getBlueId(mContext))
            .build()
        val request = Request.Builder()
            .post(requestBody)
            .url(mContext.getString(R.string.get_url))
            .build()
        // enqueue returns at once, and the result arrives in one of the two callbacks.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                LogUtils.e("请求失败....+ e===" + e.message)
                loadDialog?.cancel()
                ToastUtil.showShort(mContext, "打开失败，请稍候再试")
            }

            override fun onResponse(call: Call, response: Response) {
                // string() reads the whole body, which can be read only once.
                val bodyStr = response.body!!.string()
                // An error status or a body that isn't the expected JSON fails like a lost connection.
                val fromJson = try { Gson().fromJson(bodyStr, BodyBean::class.java) } catch (e: JsonParseException) { null }
                // Both failure cases go through onFailure so one path cancels the dialog and shows
                // the toast. The exception carries the HTTP status message.
                if (!response.isSuccessful || fromJson == null) return onFailure(call, IOException(response.message))
                loadDialog?.cancel()
                // The title passed on is the document's file name.
                WebActivity.startActivity(mContext,fromJson.redirect_url,title)
            }
        })
    }
}
