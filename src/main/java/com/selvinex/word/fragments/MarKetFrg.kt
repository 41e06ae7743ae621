/*
 * Shows the document templates of one category in a list with a span count of 2, and opens a
 * picked template through a server call. viewCreated runs initView first, which builds the load
 * dialog, the adapter and the click handler. It then runs initData, which lists the category's
 * storage keys off the main thread, pairs each document with its preview image and fills
 * dataArray. A click checks permissions, then openWordMode posts the template's path and a user id
 * and, on a good reply, opens WebActivity at the returned address.
 */
package com.selvinex.word.fragments

import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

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

class MarKetFrg : BaseFragment() {

    /**
     * Shown while openWordMode's request runs and cancelled when it fails or succeeds; it stays
     * null until initView assigns it.
     */
    private var loadDialog: Dialog? = null

    /**
     * Declared lateinit, so initView must run before initData, whose first step notifies this
     * adapter.
     */
    private lateinit var dataAdapter: RecyclerAdapter<ModeBean>

    override fun onApiCreate(): Api? = null
    override fun getLayoutId(): Int = R.layout.frg_viewpager_layout
    /**
     * The order matters: initData touches dataAdapter, which only initView assigns.
     */
    override fun viewCreated(view: View, savedInstanceState: Bundle?) {
        initView()
        initData(fileName)
    }

    /**
     * Category folder under public/word_muban/; the listing in initData and the path built on
     * click both read it, so opened paths match listed keys only while it stays the same.
     */
    private var fileName: String = "互联网"
    private fun initView() {
        loadDialog = PopUpDialog.btmMatchLog(mContext, R.layout.popup_load, Gravity.CENTER)
        // Keeps a stray tap from hiding the dialog while a request is still pending.
        loadDialog!!.setCanceledOnTouchOutside(false)
        // The adapter is handed dataArray itself, so later clear and add calls on that list are
        // what it shows; putting a new list object in the field would leave the adapter on the old
        // one.
        dataAdapter = object : RecyclerAdapter<ModeBean>(dataArray) {

            override fun bindData(
                holder: RecyclerViewHolder,
                item: ModeBean,
                position: Int
            ) {
                val adapterImg = holder.findViewById<RoundedImageView>(R.id.adapterImg)
                Glide.with(mContext).load(item.img).into(adapterImg)
                holder.setText(R.id.adapterTitle, item.title)

            }

            override fun getLayoutIdType(viewType: Int): Int {
                return R.layout.adapter_img
            }
        }
        RecyUtils.setRyLaSpanCount(view?.findViewById(R.id.recyclerView), mContext, 2)
        view?.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter = dataAdapter
        // position indexes dataArray directly, so the row clicked must still be at that index in
        // the list.
        dataAdapter.setOnItemClickListener { _, position ->
            if (EasyPermissions.hasPermissions(mContext, *App.mPermission)) {
                // Opening goes ahead only when JudgeUtils.BackgroundUtils returns true; otherwise
                // the click does nothing here.
                if (JudgeUtils.BackgroundUtils(mContext)) {
                    SPUtil.save(mContext, "tryout", "", "1")
                    // The path is the category folder plus the row's file name, e.g. category X
                    // and a.docx give public/word_muban/X/a.docx, the same key the listing
                    // returned.
                    openWordMode(
                        "public/word_muban/$fileName/${dataArray[position].title}",
                        dataArray[position].title
                    )
                }
            } else EasyPermissions.requestPermissions(
                PermissionRequest.Builder(this, 30, *App.mPermission)
                    .setRationale("使用该功能需要给予必要权限")
                    .setPositiveButtonText("确定")
                    .setNegativeButtonText("取消")
                    .build()
            )
        }
    }

    /**
     * Scratch lists rebuilt on each initData call: ossImgList keeps full keys, ossNameList only
     * bare file names.
     */
    private val ossImgList = ArrayList<String>()
    private val ossNameList = ArrayList<String>()
    private var dataArray = ArrayList<ModeBean>()
    /**
     * The fileName parameter hides the field of the same name. Launched in lifecycleScope, so it
     * starts on the main thread and ends with the fragment's lifecycle.
     */
    private fun initData(fileName: String) = lifecycleScope.launch {
        dataArray.clear()
        ossNameList.clear()
        ossImgList.clear()
        // The adapter is told about the cleared list before the listing call, so stale rows are not
        // shown while it runs.
        dataAdapter.notifyDataSetChanged()
        // Lists every key under the category prefix, where fileName is used as the folder name. The
        // listing waits on the network, so it runs on IO and the list is built back here.
        val strArray = withContext(Dispatchers.IO) {
            App.ossClouds.obtainList("public/word_muban/$fileName")
        }.toMutableList()
        LogUtils.e("toMutableList======$strArray")
        strArray.forEachIndexed { index, s ->
            val arr = s.split("/")
            val name = arr[arr.size - 1]
            if (!TextUtils.isEmpty(name)) {
                // Matching is by substring, not by extension: a.doc and a.docx both match, and a
                // name holding both doc and png lands in both lists.
                if (name.contains("doc") || name.contains("docx")) {
                    ossNameList.add(name)
                }
                // The image test reads the whole key and keeps the whole key, so obtainPreview
                // gets full image keys alongside bare document names.
                if (strArray[index].contains("jpg") ||
                    strArray[index].contains("jpeg") ||
                    strArray[index].contains("png")
                )
                    ossImgList.add(strArray[index])
            }
        }
        // each document name is paired with the preview image of the same name
        for (i in ossNameList.indices) {
            val modeBean = ModeBean()
            modeBean.title = ossNameList[i]
            // e.g. a.png for a.docx; a document without such an image shows no preview.
            modeBean.img = App.ossClouds.obtainPreview(ossImgList, ossNameList[i])
            dataArray.add(modeBean)
        }
        // Second notify, after the list is rebuilt; the earlier one only showed the cleared state.
        dataAdapter.notifyDataSetChanged()
    }

    /**
     * Returns at once, and the result arrives in the OkHttp callback; a new OkHttpClient is built
     * for every open.
     */
    private fun openWordMode(path: String, title: String) {
        loadDialog?.show()
        val client = OkHttpClient()
        // ossFileUrl carries the template path and _w_userid the value from MathUtils.getBlueId.
        val postBody: RequestBody = FormBody.Builder()
            .add("ossFileUrl", path)
            .add("_w_userid", MathUtils.getBlueId(mContext))
            .build()
        val request = Request.Builder()
            .post(postBody)
            .url(mContext.getString(R.string.get_url))
            .build()
        //新建一个Call对象
        val call: Call = client.newCall(request)
        // enqueue runs the request and its callbacks off the main thread.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                LogUtils.e("请求失败....+ e===" + e.message)
                // Bad replies from onResponse are routed here too, so they also cancel the dialog
                // and show the toast.
                loadDialog?.cancel()
                ToastUtil.showShort(mContext, "打开失败，请稍候再试")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // string() reads the whole body and can only be called once per response.
                val bodyStr = response.body!!.string()//服务器返回来的json数据
                // An error status or a body that isn't the expected JSON fails like a lost connection.
                val resp = try { Gson().fromJson(bodyStr, BodyBean::class.java) } catch (e: JsonParseException) { null }
                // The status text becomes the failure's message, which only the log line shows.
                if (!response.isSuccessful || resp == null) return onFailure(call, IOException(response.message))
                loadDialog?.cancel()
                // redirect_url from the reply and the row's title are passed to WebActivity once
                // the dialog is cancelled.
                WebActivity.startActivity(mContext, resp.redirect_url, title)
            }
        })
    }
}
