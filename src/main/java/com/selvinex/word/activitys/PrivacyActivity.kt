/*
 * Shows either the privacy policy or the user agreement in one layout. The choice comes from the
 * int "id" extra that startActivity puts on the intent. The screen sets the title to match and
 * makes exactly one of the tv1 and tv2 text views visible.
 */
package com.selvinex.word.activitys

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.selvinex.word.R
import com.selvinex.word.net.Api
import com.gyf.immersionbar.ImmersionBar

class PrivacyActivity:BaseActivity() {

    override fun onBaseCreate(savedInstanceState: Bundle?) {
        ImmersionBar.with(this).init()
        setStatusBar()
        val intent = intent
        // Only id 0 selects the privacy policy (tv1). Any other value, including the -1 default
        // when the extra is missing, shows the user agreement (tv2).
        if (intent.getIntExtra("id",-1) == 0){
            findViewById<TextView>(R.id.titleTv).text = "隐私政策"
            findViewById<TextView>(R.id.tv1).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv2).visibility = View.GONE
        }else{
            findViewById<TextView>(R.id.titleTv).text = "用户协议"
            findViewById<TextView>(R.id.tv1).visibility = View.GONE
            findViewById<TextView>(R.id.tv2).visibility = View.VISIBLE
        }

        findViewById<ImageView>(R.id.backClick).setOnClickListener {
            finish()
        }
    }

    override fun onApiCreate(): Api {
        return Api(mContext)
    }

    override fun getLayoutId(): Int {
        return R.layout.act_privacy_layout
    }

    companion object{
        fun startActivity(context :Context, id:Int){
            context.startActivity(Intent(context,PrivacyActivity::class.java).putExtra("id",id))
        }
    }
}
