/*
 * Settings screen with a back button and a sign-out button. Sign-out saves null under "apptoken"
 * and "0" under "pay_status", calls ActivityManager.exit(), then starts MainActivity.
 */
package com.selvinex.word.activitys

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.selvinex.lib_base.utils.SPUtil
import com.selvinex.word.MainActivity
import com.selvinex.word.R
import com.selvinex.word.net.Api
import com.selvinex.word.utils.ActivityManager
import com.gyf.immersionbar.ImmersionBar

import kotlinx.android.synthetic.main.act_setting_layout.*

class SettingActivity : BaseActivity() {

    companion object {
        fun startActivity(context: Context) {
            val intent = Intent(context, SettingActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.act_setting_layout
    }

    override fun onApiCreate(): Api?  {
        return null
    }

    override fun onBaseCreate(savedInstanceState: Bundle?) {
        ImmersionBar.with(this).init()

        backClick.setOnClickListener { finish() }
        outClick.setOnClickListener {
            // The token slot is written as null rather than removed.
            SPUtil.save(mContext,"apptoken","apptoken_key",null)
            SPUtil.save(mContext,"pay_status","pay_status_key","0")
            // exit() runs before MainActivity is started, both through the same mContext.
            ActivityManager.exit()
            MainActivity.startActivity(mContext)
        }
    }
}
