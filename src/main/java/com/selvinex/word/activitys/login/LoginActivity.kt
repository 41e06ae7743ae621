/*
 * Shows a screen with two tabs that switch between a login form and a registration form, and
 * clears both forms on each switch. Each form checks its phone and password fields and the shared
 * agreement checkbox, then calls ContrastBackend in a coroutine on the IO dispatcher. On success
 * the returned token is saved through SPUtil and the activity finishes. On failure the backend's
 * message is shown as a toast on the main dispatcher. A login also starts a VIP status lookup that
 * stores the pay status flag.
 */
package com.selvinex.word.activitys.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.selvinex.lib_base.utils.SPUtil
import com.selvinex.lib_base.utils.ToastUtil
import com.selvinex.word.R
import com.selvinex.word.activitys.BaseActivity
import com.selvinex.word.activitys.ForgetActivity
import com.selvinex.word.activitys.PrivacyActivity
import com.selvinex.word.net.Api
import com.contrast.backend.ContrastBackend
import com.google.android.material.tabs.TabLayout
import com.gyf.immersionbar.ImmersionBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoginActivity : BaseActivity() {

    /**
     * Returns no Api; every request on this screen goes through ContrastBackend.
     */
    override fun onApiCreate(): Api? {
        return null
    }

    override fun getLayoutId(): Int {
        return R.layout.act_login_layout
    }

    companion object {

        fun startActivity(context: Context) {
            val intent = Intent(context, LoginActivity::class.java)
            // Android requires this flag when an Activity is started from a non-Activity Context,
            // so callers may pass any Context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    /**
     * These fields are only used to blank the four inputs on a tab switch; toLogin and toRegister
     * read the inputs into locals of the same names instead.
     */
    private var phone: String? = null
    private var passWord: String? = null

    /**
     * The views must be set up before initClick, which looks up the same layout's buttons and text
     * views.
     */
    override fun onBaseCreate(savedInstanceState: Bundle?) {
        ImmersionBar.with(this)
            .init()
        setStatusBar()
        initView()
        initClick()
    }


    private fun initClick() {
        // Closes the screen without logging in or registering.
        findViewById<ImageView>(R.id.backClick).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.loginClick).setOnClickListener {
            toLogin()
        }
        findViewById<TextView>(R.id.forgetClick).setOnClickListener {
            ForgetActivity.startActivity(mContext)
        }
        findViewById<Button>(R.id.registerClick).setOnClickListener {
            toRegister()
        }
        // policyClick passes 0 and agreementClick passes 1 to PrivacyActivity.
        findViewById<TextView>(R.id.policyClick).setOnClickListener {
            // PrivacyActivity gets 0 for the privacy policy and 1 for the user agreement.
            PrivacyActivity.startActivity(mContext, 0)
        }
        findViewById<TextView>(R.id.agreementClick).setOnClickListener {
            PrivacyActivity.startActivity(mContext, 1)
        }
    }

    private fun initView() {
        // Tabs are added in this order, so position 0 is the login tab and position 1 is the
        // registration tab; onTabSelected depends on that order.
        findViewById<TabLayout>(R.id.tabLayout).addTab(findViewById<TabLayout>(R.id.tabLayout).newTab().setText("手机登录"))
        findViewById<TabLayout>(R.id.tabLayout).addTab(findViewById<TabLayout>(R.id.tabLayout).newTab().setText("账号注册"))
        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            // All four inputs are set to empty text so nothing typed in one form carries over.
            // Position 0 shows loginLl; any other position shows registerLl.
            override fun onTabSelected(tab: TabLayout.Tab) {
                phone = ""
                passWord = ""
                findViewById<EditText>(R.id.loginPhoneEdit).setText(phone)
                findViewById<EditText>(R.id.loginPasswordEdit).setText(passWord)
                findViewById<EditText>(R.id.registerPhoneEdit).setText(phone)
                findViewById<EditText>(R.id.registerPasswordEdit).setText(passWord)
                if (tab.position == 0) {
                    findViewById<LinearLayout>(R.id.loginLl).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.registerLl).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.registerLl).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.loginLl).visibility = View.GONE
                }
            }

            // Unselecting or reselecting a tab needs no action, because onTabSelected already sets
            // the whole state.
            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
    }

    /**
     * Checks run in a fixed order: phone, then password, then the agreement checkbox. The first
     * one that fails shows a toast and returns before any network call.
     */
    private fun toLogin() {
        val phone = findViewById<EditText>(R.id.loginPhoneEdit).text.toString()
        val passWord = findViewById<EditText>(R.id.loginPasswordEdit).text.toString()

        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showShort(mContext, "请输入手机号")
            return
        }
        if (TextUtils.isEmpty(passWord)) {
            ToastUtil.showShort(mContext, "请输入密码")
            return
        }
        if (!findViewById<CheckBox>(R.id.check).isChecked) {
            ToastUtil.showShort(mContext, "请阅读并同意用户协议")
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            val result = ContrastBackend.getInstance(mContext).login(phone, passWord)
            // Both a non-null data object and the success flag are needed before the token is
            // read.
            if (result.getData() != null && result.success) {
                // Registration writes to the same preference name and key, so either path leaves
                // one current token.
                SPUtil.save(mContext, "apptoken" , "apptoken_key", result.getData()?.token.toString())
                // The VIP lookup runs in its own coroutine, so finish() on the next line runs
                // without waiting for it.
                lifecycleScope.launch(Dispatchers.IO){
                    val userVipInfo = ContrastBackend.getInstance(mContext).obtainVipStatus()
                    // The pay status is stored as the string "1" for VIP and "0" otherwise.
                    if (userVipInfo.getData()!!.isVip){
                        SPUtil.save(mContext, "pay_status" , "pay_status_key", "1")
                    }else{
                        SPUtil.save(mContext, "pay_status" , "pay_status_key", "0")
                    }
                }
                finish()
            }else{
                // The toast is posted on the main dispatcher because this block runs on IO.
                lifecycleScope.launch(Dispatchers.Main){
                    ToastUtil.showShort(mContext, result.message)
                }
            }
        }
    }

    /**
     * Uses the same checks and shared checkbox as toLogin, but reads the registration inputs and
     * skips the VIP lookup.
     */
    private fun toRegister() {
        val phone = findViewById<EditText>(R.id.registerPhoneEdit).text.toString()
        val passWord = findViewById<EditText>(R.id.registerPasswordEdit).text.toString()
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showShort(mContext, "请输入手机号")
            return
        }
        if (TextUtils.isEmpty(passWord)) {
            ToastUtil.showShort(mContext, "请输入密码")
            return
        }
        if (!findViewById<CheckBox>(R.id.check).isChecked) {
            ToastUtil.showShort(mContext, "请阅读并同意用户协议")
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            val result = ContrastBackend.getInstance(mContext).register(phone, passWord)
            // The success test and token storage are the same as in toLogin, so a successful
            // registration leaves the user logged in.
            if (result.getData() != null && result.success) {
                SPUtil.save(mContext, "apptoken" , "apptoken_key", result.getData()?.token.toString())
                finish()
            }else{
                lifecycleScope.launch(Dispatchers.Main){
                    ToastUtil.showShort(mContext, result.message)
                }
            }
        }
    }
}
