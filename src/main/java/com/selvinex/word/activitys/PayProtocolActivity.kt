/*
 * Shows the payment agreement screen that PayActivity opens. Its layout comes from getLayoutId,
 * and its only control is the back icon, which finishes the screen.
 */
package com.selvinex.word.activitys

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import com.selvinex.word.R
import com.selvinex.word.net.Api
import com.gyf.immersionbar.ImmersionBar

class PayProtocolActivity : BaseActivity() {

    override fun onBaseCreate(savedInstanceState: Bundle?) {
        ImmersionBar.with(this).init()
        setStatusBar()
        initClick()
    }

    private fun initClick() {
        findViewById<ImageView>(R.id.backClick).setOnClickListener {
            finish()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.act_pay_protocol_layout
    }

    /**
     * This screen builds no Api object, unlike PayActivity and PrivacyActivity.
     */
    override fun onApiCreate(): Api? {
        return null
    }

    companion object{
        fun startActivity(context:Context){
            context.startActivity(Intent(context,PayProtocolActivity::class.java))
        }
    }
}
