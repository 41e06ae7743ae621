/*
 * Shows the document templates whose stored paths match a search keyword as a two-column grid of
 * preview images and titles, and opens a tapped template in WebActivity. The keyword arrives in
 * the "RESULT" extra. onBaseCreate runs initView before initData, because initData's coroutine
 * ends by notifying the dataAdapter that initView builds. initData splits the filtered listing
 * into parallel document-name and key lists plus an image list, then turns each document into a
 * ModeBean. loadDialog is shared: initData shows it during the listing, and openWordMode shows it
 * again during the request.
 */
package com.selvinex.word.activitys

import android.app.Dialog
import android.content.Context
import android.content.Intent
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
import com.gyf.immersionbar.ImmersionBar
import com.makeramen.roundedimageview.RoundedImageView

import java.io.IOException

import kotlinx.android.synthetic.main.act_selresult_layout.*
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

class SelResultActivity : BaseActivity() {

    companion object {
        /**
         * The keyword travels only as the "RESULT" extra, which initData reads back.
         */
        fun startActivity(context: Context, result:String) {
            val intent = Intent(context, SelResultActivity::class.java)
            intent.putExtra("RESULT", result)
            context.startActivity(intent)
        }
    }

    /**
     * Built over the same dataArray object, so adding to that list and calling
     * notifyDataSetChanged is enough to refresh the grid.
     */
    private lateinit var dataAdapter: RecyclerAdapter<ModeBean>
    private var loadDialog: Dialog? = null
    private val ossImgList:ArrayList<String> = arrayListOf()
    /**
     * ossNameList and ossKeyList are always appended together, so index i in both refers to the
     * same document. ossImgList grows independently and is only used to look up previews.
     */
    private val ossNameList:ArrayList<String> = arrayListOf()
    private val ossKeyList:ArrayList<String> = arrayListOf()
    /**
     * Filled in ossNameList order, so a grid position also indexes ossKeyList when an item is
     * tapped.
     */
    private var dataArray = arrayListOf<ModeBean>()

    override fun getLayoutId(): Int {
        return R.layout.act_selresult_layout
    }

    override fun onApiCreate(): Api ?{
        return null
    }

    override fun onBaseCreate(savedInstanceState: Bundle?) {
        initView()
        initData()
    }

    private fun initData() = lifecycleScope.launch {
        loadDialog = PopUpDialog.btmMatchLog(mContext,R.layout.popup_load, Gravity.CENTER)
        // The same dialog is reused later by openWordMode, which shows it again while the request
        // runs.
        loadDialog!!.setCanceledOnTouchOutside(false)
        loadDialog?.show()
        // With no extra, getStringExtra gives null and toString() turns it into the text "null",
        // which is then searched for.
        val result = intent.getStringExtra("RESULT").toString()

        // Cleared before refilling so a rerun never appends duplicates to lists the adapter and
        // click handler index into.
        dataArray.clear()
        ossNameList.clear()
        ossKeyList.clear()
        ossImgList.clear()

        // Lists the entries under the search folder and keeps only paths that contain the search
        // text again. An empty result shows nullLayout and returns before the adapter is notified.
        // The listing waits on the network, so it runs on IO and the rest back here.
        withContext(Dispatchers.IO) { App.ossClouds.obtainList("public/word_muban/" + result) }.also {
            val array = arrayListOf<String>()
            it.forEach {
                if (it.contains(result)){
                    array.add(it)
                }
            }
            if (array.size >= 1){
                recyclerView.visibility = View.VISIBLE
                nullLayout.visibility = View.GONE
            }else{
                nullLayout.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
                loadDialog?.dismiss()
                return@launch
            }
            for (index in array.indices) {
                val nameList: List<String> = array[index].split("/")
                // The file name is the last path segment. For example,
                // "public/word_muban/合同/a.docx" gives "a.docx". A key ending in "/" gives an empty
                // segment, which the check below skips.
                val name: String = nameList.get(nameList.size - 1)
                if (!TextUtils.isEmpty(name)) {
                    // Any name containing "doc" anywhere counts as a document. Its full key is
                    // kept for the open request.
                    if (name.contains("doc") || name.contains("docx")) {
                        ossNameList.add(name)
                        ossKeyList.add(array[index])
                    }
                    // This test runs on the whole key rather than the name and is independent of
                    // the document test, so one key can land in both lists.
                    if (array[index].contains("jpg")
                        || array[index].contains("jpeg")
                        || array[index].contains("png")
                    ) {
                        ossImgList.add(array[index])
                    }
                }
            }
        }

        //文档名与同名预览图对应，如 a.docx 与 a.png；没有预览图的文档不显示预览
        for (index in 0 until ossNameList.size){
            // One ModeBean per document name, in listing order. Its img is whatever obtainPreview
            // returns for that title from the image keys.
            dataArray.add(ModeBean().also {
                it.title = ossNameList.get(index)
                it.img = App.ossClouds.obtainPreview(ossImgList, it.title)
            })
        }
        // Only reached when the filtered listing was non-empty.
        dataAdapter.notifyDataSetChanged()
        loadDialog?.dismiss()
    }

    private fun initView() {
        ImmersionBar.with(this).init()
        setStatusBar()


        backClick.setOnClickListener { finish() }
        dataAdapter = object : RecyclerAdapter<ModeBean>(dataArray){
            override fun getLayoutIdType(viewType: Int): Int {
                return R.layout.adapter_img
            }
            override fun bindData(holder: RecyclerViewHolder, item: ModeBean, position: Int) {
                holder.findViewById<RoundedImageView>(R.id.adapterImg).also {
                    // Glide loads item.img, the preview found in initData, into the card's image.
                    Glide.with(mContext).load(item.img).into(it)
                }
                holder.setText(R.id.adapterTitle,item.title)
            }
        }

        // Lays the grid out in two columns.
        RecyUtils.setRyLaSpanCount(recyclerView,mContext, 2)
        recyclerView.adapter = dataAdapter
        // position is the index into dataArray, and through the lockstep lists, into ossKeyList.
        dataAdapter.setOnItemClickListener { _, position ->
            //未授权时先申请权限
            if (EasyPermissions.hasPermissions(mContext,*App.mPermission)){
                // The document opens only when BackgroundUtils returns true. Otherwise the tap
                // does nothing.
                if (JudgeUtils.BackgroundUtils(mContext)){
                    // Stores "1" under "tryout" before the request is sent, whether or not it
                    // later succeeds.
                    SPUtil.save(mContext,"tryout","","1")
                    // The request path is the listed key of the tapped document.
                    openWordMode(ossKeyList.get(position),dataArray.get(position).title)
                }
            } else{
                // Permission request code 30. This handler does not open the document after
                // permission is granted, so the user has to tap again.
                EasyPermissions.requestPermissions(
                    PermissionRequest.Builder(this@SelResultActivity, 30,*App.mPermission)
                        .setRationale("使用该功能需要给予必要权限")
                        .setPositiveButtonText("确定")
                        .setNegativeButtonText("取消")
                        .build()
                )
            }
        }
    }

    private fun openWordMode(ossUrl: String, title: String) {
        loadDialog?.show()
        // A new OkHttpClient is created for each open.
        val okHttpClient = OkHttpClient()
        val formBody: RequestBody = FormBody.Builder()
            .add("ossFileUrl", ossUrl)
            .add("_w_userid", MathUtils.getBlueId(mContext))
            .build()
        val request: Request = Request.Builder()
            .post(formBody)
            .url(mContext.getString(R.string.get_url))
            .build()
        val call = okHttpClient.newCall(request)
        // enqueue returns at once. OkHttp runs the callbacks later on one of its own background
        // threads.
        call.enqueue(object : Callback {
            // On failure the loading dialog is closed and the user is told.
            override fun onFailure(call: Call, e: IOException) {
                LogUtils.e("请求失败....+ e===" + e.message )
                loadDialog?.cancel()
                ToastUtil.showShort(mContext, "打开失败，请稍候再试")
            }

            override fun onResponse(call: Call, response: Response) {
                // A missing body throws here. string() also consumes the body, so it can only be
                // read once. An error status or a body that isn't the expected JSON fails like a
                // lost connection.
                val jsonResponse = response.body!!.string()
                val bodyBean = try { Gson().fromJson(jsonResponse, BodyBean::class.java) } catch (e: JsonParseException) { null }
                if (!response.isSuccessful || bodyBean == null) return onFailure(call, IOException(response.message))
                loadDialog?.cancel()
                // Opens the redirect_url from the parsed reply, with the tapped document's title.
                WebActivity.startActivity(mContext,bodyBean.redirect_url,title)
            }
        })
    }
}
