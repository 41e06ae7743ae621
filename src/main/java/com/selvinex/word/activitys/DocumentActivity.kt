/*
 * Shows the user's Word documents from the remote store behind App.ossClouds, listed under the
 * folder "user/" plus the id from MathUtils.getBlueId, and lets each one be deleted or downloaded.
 * initData fetches the listing on the IO dispatcher, refills userFileList, notifies fileAdapter,
 * and switches between the list and the empty layout. The pull-to-refresh listener and onResume
 * both lead back to initData through the SmartRefreshLayout. Each row opens its own bottom sheet
 * whose delete and download actions call the store off the main thread and touch views again only
 * on the main thread.
 */
package com.selvinex.word.activitys

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.apkfuns.logutils.LogUtils
import com.selvinex.lib_base.utils.ToastUtil
import com.selvinex.word.App
import com.selvinex.word.R
import com.selvinex.word.net.Api
import com.selvinex.word.utils.MathUtils
import com.selvinex.word.utils.RecyUtils
import com.selvinex.word.utils.baserecycler.RecyclerAdapter
import com.selvinex.word.utils.baserecycler.RecyclerViewHolder
import com.selvinex.word.utils.dialog.PopUpDialog
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DocumentActivity : BaseActivity() {

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, DocumentActivity::class.java))
        }
    }

    /**
     * Blocking progress dialog shown only while a download runs; it is null until initView builds
     * it, and touching outside does not close it.
     */
    var loadDialog: Dialog? = null

    /**
     * Full remote paths shared with fileAdapter as its backing list, so every change must be
     * followed by a notify call on the main thread.
     */
    private val userFileList = ArrayList<String>()

    /**
     * initData reads this, so initView has to run before the first load.
     */
    private lateinit var fileAdapter: RecyclerAdapter<String>

    override fun getLayoutId(): Int {
        return R.layout.act_document_layout
    }

    override fun onApiCreate(): Api? {
        return null
    }

    override fun onBaseCreate(savedInstanceState: Bundle?) {
        initView()
        // Must follow initView, because initData notifies fileAdapter, which initView creates.
        initData()
    }

    private fun initView() {
        val activity = this@DocumentActivity
        this.findViewById<ImageView>(R.id.backClick).setOnClickListener {
            activity.finish()
        }

        loadDialog = PopUpDialog.btmMatchLog(
            activity.mContext,
            R.layout.popup_load,
            Gravity.CENTER,
        )
        loadDialog!!.setCanceledOnTouchOutside(false)

        fileAdapter = object : RecyclerAdapter<String>(userFileList) {
            override fun getLayoutIdType(viewType: Int): Int {
                return R.layout.adapter_collect
            }

            override fun bindData(holder: RecyclerViewHolder, item: String, position: Int) {
                // The row shows only the last path segment, e.g. "a/b/report.docx" gives
                // "report.docx".
                val temp = item.split("/")
                holder.setText(R.id.item_name, temp[temp.size - 1])

                holder.findViewById<View>(R.id.edit_click).setOnClickListener {
                    // A new sheet is built on every click and holds the row's path, so its actions
                    // act on that file.
                    val dia = PopUpDialog.btmMatchLog(
                        activity.mContext,
                        R.layout.operation_layout,
                        Gravity.BOTTOM,
                    )
                    dia.show()

                    dia.findViewById<View>(R.id.close_click).setOnClickListener {
                        dia.dismiss()
                    }

                    dia.findViewById<View>(R.id.delete_click).setOnClickListener {
                        LogUtils.e(item)
                        // The delete waits on the network, so it runs on IO and the rest back on
                        // the main thread; the list is reloaded only on success.
                        activity.lifecycleScope.launch {
                            val result = withContext(Dispatchers.IO) { App.ossClouds.deleteFile(item) }
                            if (result) {
                                activity.initData()
                                // autoRefresh also fires the refresh listener, which clears the
                                // list and loads it once more.
                                activity.findViewById<SmartRefreshLayout>(R.id.refresh).autoRefresh()
                            }
                            // The sheet closes whether or not the delete succeeded, with no
                            // message on failure.
                            dia.dismiss()
                        }
                    }

                    dia.findViewById<View>(R.id.download_click).setOnClickListener {
                        // The target folder is created first so the download has somewhere to
                        // write.
                        if (!File(App.outPutPath).exists()) {
                            File(App.outPutPath).mkdirs()
                        }
                        val temp = item.split("/")
                        loadDialog?.show()
                        activity.lifecycleScope.launch(Dispatchers.IO) {
                            val result =
                                App.ossClouds.download(item, App.outPutPath + "/" + temp[temp.size - 1])
                            // The result is posted back to the main thread because toasts and
                            // dialog dismissal touch the UI.
                            activity.lifecycleScope.launch(Dispatchers.Main) {
                                if (result) {
                                    ToastUtil.showShort(activity.mContext, "已保存至" + App.outPutPath)
                                } else {
                                    ToastUtil.showShort(activity.mContext, "下载失败，请稍候再试")
                                }
                                loadDialog?.dismiss()
                                dia.dismiss()
                            }
                        }
                    }
                }
            }
        }

        RecyUtils.setRyLayoutManagerVer(activity.findViewById<RecyclerView>(R.id.recyclerView), activity.mContext)
        activity.findViewById<RecyclerView>(R.id.recyclerView).adapter =
            fileAdapter

        // Refreshing reloads the list, and finishRefresh runs only once the adapter has new data.
        activity.findViewById<SmartRefreshLayout>(R.id.refresh)
            .setOnRefreshListener { refreshLayout ->
                activity.userFileList.clear()
                // invokeOnCompletion also fires when the job is cancelled or fails, so the spinner
                // stops in those cases as well.
                activity.initData().invokeOnCompletion { refreshLayout.finishRefresh() }
            }

    }

    private fun initData() = lifecycleScope.launch {
        // A refresh clears the list before it calls here, so the adapter is told at once.
        fileAdapter.notifyDataSetChanged()
        // The listing waits on the network, so it runs on IO and the list is built back here,
        // cleared only then, so loads that overlap don't add their files twice.
        val files = withContext(Dispatchers.IO) { App.ossClouds.obtainList("user/" + MathUtils.getBlueId(mContext)) }
        userFileList.clear()
        files.forEach {
            // This is a substring test, so ".doc" already accepts ".docx" names and any path with
            // ".doc" anywhere in it.
            if (it.contains(".doc") || it.contains(".docx")
            ) {
                userFileList.add(it)
            }
        }

        fileAdapter.notifyDataSetChanged()
        // With no documents, the whole refresh layout is hidden and the empty layout takes its
        // place.
        if (userFileList.size >= 1) {
            findViewById<ConstraintLayout>(R.id.nullLayout).visibility = View.GONE
            findViewById<SmartRefreshLayout>(R.id.refresh).visibility = View.VISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.nullLayout).visibility = View.VISIBLE
            findViewById<SmartRefreshLayout>(R.id.refresh).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<RecyclerView>(R.id.recyclerView).smoothScrollToPosition(0)
        // autoRefresh runs the refresh listener, so each return to this screen reloads the
        // listing.
        findViewById<SmartRefreshLayout>(R.id.refresh).autoRefresh()
    }

}
