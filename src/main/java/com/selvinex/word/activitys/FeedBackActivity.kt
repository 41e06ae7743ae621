/*
 * Feedback form that checks that the phone and content fields are non-empty, then shows a success
 * toast and closes. Validation stops at the first empty field, and the back button closes the
 * screen without checking anything.
 */
package com.selvinex.word.activitys

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.selvinex.lib_base.utils.ToastUtil
import com.selvinex.word.R
import com.selvinex.word.net.Api
import com.gyf.immersionbar.ImmersionBar

class FeedBackActivity : BaseActivity() {

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, FeedBackActivity::class.java))
        }
    }

    override fun onApiCreate(): Api {
        return Api(mContext)
    }

    override fun getLayoutId(): Int {
        return R.layout.act_feedback_layout
    }

    override fun onBaseCreate(savedInstanceState: Bundle?) {
        // The immersive bar is set up before setStatusBar so the base class styling is applied on
        // top of it.
        ImmersionBar.with(this).init()
        setStatusBar()
        findViewById<Button>(R.id.submitBtn).setOnClickListener {
            val phone = findViewById<EditText>(R.id.phoneEt)!!.text.toString()
            val content = findViewById<EditText>(R.id.contentEt)!!.text.toString()
            // The phone is checked first, so with both fields empty only the phone prompt appears;
            // isEmpty does not trim, so text of only spaces passes.
            if (TextUtils.isEmpty(phone)) {
                ToastUtil.showShort(mContext, "请输入手机号")
                return@setOnClickListener
            }

            if (TextUtils.isEmpty(content)) {
                ToastUtil.showShort(mContext, "请输入您宝贵的意见")
                return@setOnClickListener
            }

            ToastUtil.showShort(mContext, "提交成功")
            finish()
        }
        findViewById<ImageView>(R.id.backClick).setOnClickListener { finish() }
    }
}
