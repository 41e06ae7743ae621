/*
 * Profile screen that routes taps on its rows to other screens, clears the cache, opens the store
 * page for the app, and opens the document screen only when every permission in App.mPermission is
 * granted. On each resume it reloads the user's avatar, name and introduction. The token comes
 * from SPUtil, the request runs on the IO dispatcher through ContrastBackend, and a nested Main
 * coroutine writes the result into the header views. Fields that come back empty leave their views
 * unchanged.
 */
package com.selvinex.word.activitys

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope

import com.selvinex.lib_base.utils.SPUtil
import com.selvinex.lib_base.utils.ToastUtil
import com.selvinex.word.App
import com.selvinex.word.R
import com.selvinex.word.net.Api
import com.selvinex.word.utils.CacheUtils
import com.selvinex.word.utils.baserecycler.GlideUtils
import com.contrast.backend.ContrastBackend
import com.contrast.backend.entity.response.ObtainUserInfoResponseData
import com.gyf.immersionbar.ImmersionBar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import pub.devrel.easypermissions.EasyPermissions

class MineActivity : BaseActivity() {
    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, MineActivity::class.java))
        }
    }

    override fun onBaseCreate(savedInstanceState: Bundle?) {
        ImmersionBar.with(this).init()
        initClick()
    }

    private fun initClick() {
        findViewById<ConstraintLayout>(R.id.editClick).setOnClickListener { EditMineDataActivity.startActivity(mContext) }
        findViewById<LinearLayout>(R.id.clearClick).setOnClickListener {
            // The success toast below is shown straight after this call, without checking any
            // result from it.
            CacheUtils.cleanInternalCache(mContext)
            ToastUtil.showShort(mContext, "清理成功")
        }
        findViewById<LinearLayout>(R.id.feedbackClick).setOnClickListener { FeedBackActivity.startActivity(mContext) }
        findViewById<LinearLayout>(R.id.encourageClick).setOnClickListener {
            // An empty market package means startPackageName sets no target package, so the system
            // chooses which installed app handles the market URI.
            startPackageName(mContext, "com.selvinex.word", "")
        }
        findViewById<LinearLayout>(R.id.aboutUsClick).setOnClickListener { VersionActivity.startActivity(mContext) }
        findViewById<LinearLayout>(R.id.settingClick).setOnClickListener { SettingActivity.startActivity(mContext) }
        findViewById<LinearLayout>(R.id.fileClick).setOnClickListener {
            // The spread operator passes the App.mPermission array as varargs. The check passes
            // only if all of them are granted. Otherwise only a toast is shown and no permission
            // request is made here.
            if (EasyPermissions.hasPermissions(mContext, *App.mPermission)) {
                DocumentActivity.startActivity(mContext)
            } else {
                ToastUtil.showShort(mContext, "请给予必要权限")
            }
        }
    }

    private fun initData() {
        val appToken = SPUtil.getString(mContext, "apptoken", "apptoken_key")
        // The network call runs off the main thread inside lifecycleScope, so it is cancelled when
        // the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            val response =
                ContrastBackend.getInstance(mContext).obtainUserInfo(appToken)
            val data: ObtainUserInfoResponseData? = response.data
            // View updates must happen on the main thread, so a second coroutine in the same scope
            // switches back to Main once the response is in.
            lifecycleScope.launch(Dispatchers.Main) {
                // TextUtils.isEmpty treats null as empty, so a null data object or a blank field
                // skips that view and it keeps its current content.
                if (!TextUtils.isEmpty(data?.avatar))
                    GlideUtils.loadCircleImage(findViewById<ImageView>(R.id.mineHeadImg), data?.avatar)
                if (!TextUtils.isEmpty(data?.name))
                    findViewById<TextView>(R.id.mineNameTv).text = data?.name
                if (!TextUtils.isEmpty(data?.introduction))
                    findViewById<TextView>(R.id.mineInfoTv).text = data?.introduction
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Loading here, not in onBaseCreate, refetches the header every time the screen returns to
        // the foreground, such as after leaving EditMineDataActivity.
        initData()
    }


    override fun getLayoutId() = R.layout.frg_mine_layout

    override fun onApiCreate(): Api? = null


    /**
     * 启动至app对应的应用市场评论页面
     *
     */
    private fun startPackageName(mContext: Context, appPkg: String?, marketPkg: String?) {
        try {
            // A null or empty app package exits silently with no intent launched.
            if (TextUtils.isEmpty(appPkg)) return
            val uri = Uri.parse("market://details?id=$appPkg")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            if (!TextUtils.isEmpty(marketPkg)) {
                // Setting the package limits the intent to that one market app. Without it, any
                // app that handles market: links may open it.
                intent.setPackage(marketPkg)
            }
            // NEW_TASK lets the launch work even when the given context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            mContext.startActivity(intent)
        } catch (e: Exception) {
            // If no app can handle the market URI, startActivity throws ActivityNotFoundException,
            // which is caught here and only logged.
            e.printStackTrace()
        }
    }
}
