/*
 * Drives the profile tab: each row of the layout starts an activity or an action, and the profile
 * header is reloaded on every resume. initClick wires the rows once, when the view is created.
 * initData, called from onResume, fetches user info with the saved token on IO, then sets avatar,
 * name and introduction on the main thread, skipping empty fields. startPackageName opens a store
 * page for a package and swallows any error.
 */
package com.selvinex.word.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope

import com.selvinex.lib_base.utils.SPUtil
import com.selvinex.lib_base.utils.ToastUtil
import com.selvinex.word.App
import com.selvinex.word.R
import com.selvinex.word.activitys.DocumentActivity
import com.selvinex.word.activitys.EditMineDataActivity
import com.selvinex.word.activitys.FeedBackActivity
import com.selvinex.word.activitys.SettingActivity
import com.selvinex.word.activitys.VersionActivity
import com.selvinex.word.net.Api
import com.selvinex.word.utils.CacheUtils
import com.selvinex.word.utils.baserecycler.GlideUtils
import com.contrast.backend.ContrastBackend

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import pub.devrel.easypermissions.EasyPermissions

class MineFragment : BaseFragment() {
    override fun onApiCreate(): Api? = Api(mContext)

    override fun getLayoutId(): Int = R.layout.frg_mine_layout

    override fun viewCreated(view: View, savedInstanceState: Bundle?) {
        initClick()
    }

    /**
     * Each lookup uses !!, so every id must exist in frg_mine_layout or the fragment throws when
     * its view is created.
     */
    private fun initClick() {
        view?.findViewById<ConstraintLayout>(R.id.editClick)!!.setOnClickListener {
            EditMineDataActivity.startActivity(mContext)
        }
        view?.findViewById<LinearLayout>(R.id.clearClick)!!.setOnClickListener {
            CacheUtils.cleanInternalCache(mContext)
            ToastUtil.showShort(mContext, "清理成功")
        }
        view?.findViewById<LinearLayout>(R.id.feedbackClick)!!.setOnClickListener {
            FeedBackActivity.startActivity(mContext)
        }
        view?.findViewById<LinearLayout>(R.id.encourageClick)!!.setOnClickListener {
            startPackageName(
                mContext,
                "com.selvinex.word",
                ""
            )
        }
        view?.findViewById<LinearLayout>(R.id.aboutUsClick)!!.setOnClickListener {
            VersionActivity.startActivity(mContext)
        }
        view?.findViewById<LinearLayout>(R.id.settingClick)!!.setOnClickListener {
            SettingActivity.startActivity(mContext)
        }
        view?.findViewById<LinearLayout>(R.id.fileClick)!!.setOnClickListener {
            // Unlike the template click in MarKetFrg, this does not ask for missing permissions;
            // it only shows a toast.
            if (EasyPermissions.hasPermissions(mContext, *App.mPermission)) {
                DocumentActivity.startActivity(mContext)
            } else ToastUtil.showShort(mContext, "请给予必要权限")
        }
    }

    private fun initData() {
        val token = SPUtil.getString(mContext, "apptoken", "apptoken_key")
        // The fetch runs on IO; view updates go to Main in a nested launch because views may only
        // be touched on the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val response = ContrastBackend.getInstance(mContext).obtainUserInfo(token)
            // data may be null; each use is null-safe and TextUtils.isEmpty treats null as empty,
            // so a missing field leaves the old image or text in place.
            val data = response.data
            lifecycleScope.launch(Dispatchers.Main) {
                if (!TextUtils.isEmpty(data?.avatar))
                    GlideUtils.loadCircleImage(view?.findViewById(R.id.mineHeadImg), data?.avatar)
                if (!TextUtils.isEmpty(data?.name)) {
                    // view is null once the fragment's view is destroyed, and nothing is set then.
                    view?.findViewById<TextView>(R.id.mineNameTv)?.text = data?.name

                }
                if (!TextUtils.isEmpty(data?.introduction)) {
                    view?.findViewById<TextView>(R.id.mineInfoTv)?.text = data?.introduction
                }
            }
        }
    }

    private fun startPackageName(context: Context, appPkg: String, marketPkg: String) {
        try {
            // An empty package name ends the call before any intent is built.
            if (TextUtils.isEmpty(appPkg)) return
            val uri: Uri = Uri.parse("market://details?id=$appPkg")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            if (!TextUtils.isEmpty(marketPkg)) {
                intent.setPackage(marketPkg)
            }
            // NEW_TASK lets the start work when context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            // Any exception, such as no app handling the link, is printed and dropped, so the tap
            // just does nothing.
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // Called on each resume, so returning from EditMineDataActivity reloads the header.
        initData()
    }
}
