/*
 * Lets a user reset a password by phone number and SMS code. Tapping the code button sends the
 * phone number to ContrastBackend on the IO dispatcher, then posts message 1 to the handler, which
 * runs a 120-second countdown on that button and re-enables it at zero. Submitting checks three
 * fields, calls changePassword off the main thread and then shows the result on the main thread.
 * onDestroy drops any pending countdown tick.
 */
package com.selvinex.word.activitys

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.lifecycle.lifecycleScope

import com.selvinex.lib_base.utils.ToastUtil
import com.selvinex.word.R
import com.selvinex.word.net.Api
import com.contrast.backend.ContrastBackend
import com.gyf.immersionbar.ImmersionBar
import com.luck.picture.lib.tools.ToastUtils

import kotlinx.android.synthetic.main.act_forget_layout.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ForgetActivity : BaseActivity() {

    /**
     * Seconds left before another code may be requested; shared by the handler's ticks and reset
     * to 120 when they reach zero.
     */
    private var second = 120
    override fun getLayoutId(): Int {
        return R.layout.act_forget_layout
    }

    override fun onBaseCreate(savedInstanceState: Bundle?) {
        ImmersionBar.with(this).init()
        setStatusBar()
        getCodeClick.setOnClickListener {
            getCode()
        }

        backClick.setOnClickListener {
            finish()
        }
        pushClick.setOnClickListener {
            pushData()
        }
    }

    /**
     * No Api instance here; both requests go through ContrastBackend instead.
     */
    override fun onApiCreate(): Api? = null

    private fun getCode() {
        val phone = phoneEdit.text.toString()
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showShort(mContext,"请输入手机号")
            return
        }
        // Closed at once, so a second tap can't send another code before the countdown starts.
        getCodeClick.isClickable = false
        lifecycleScope.launch(Dispatchers.IO) {
            // Runs on the IO dispatcher, so the network call stays off the main thread.
            val response = ContrastBackend.getInstance(mContext).sendCode(phone)
            // Posted whatever the response says, so the countdown starts even when sending failed.
            handler.sendEmptyMessage(1)
            ToastUtil.showShort(mContext,response.message)
        }

    }

    private fun pushData() {
        val phone = phoneEdit.text.toString()
        val pwd = passwordEdit.text.toString()
        val code = codeEdit.text.toString()

        // Checked in the order phone, password, code; only the first empty field is reported.
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showShort(mContext,"请输入手机号")
            return
        }
        if (TextUtils.isEmpty(pwd)) {
            ToastUtil.showShort(mContext,"请输入密码")
            return
        }
        if (TextUtils.isEmpty(code)) {
            ToastUtil.showShort(mContext,"请输入验证码")
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            val response = ContrastBackend.getInstance(mContext).changePassword(phone,code,pwd)
            // Back on Main because the toast and finish touch the UI.
            lifecycleScope.launch(Dispatchers.Main) {
                ToastUtils.s(mContext,response.message)
                // Stays open on a refused change, so the user can correct the code.
                if (response.success) finish()
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the queued delayed tick so the handler stops updating the button once the
        // activity is gone.
        handler.removeMessages(1)
    }
    // Counts down once a second on the code button until a new code may be requested.
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == 1) {
                // Set on every tick so the button stays disabled for the whole countdown.
                getCodeClick.isClickable = false
                // The first tick shows 119 at once, and each tick reschedules itself 1000 ms
                // later; 119 seconds on it shows 0, and the tick after that resets the button.
                if (second > 0) {
                    second--
                    getCodeClick.text = second.toString()
                    val message = obtainMessage(1)
                    sendMessageDelayed(message, 1000)
                } else {
                    second = 120
                    getCodeClick.text = "获取验证码"
                    getCodeClick.isClickable = true
                }
            }
        }
    }

    companion object {

        /**
         * Starts the screen without extras; nothing is read from the Intent.
         */
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, ForgetActivity::class.java))
        }
    }
}
