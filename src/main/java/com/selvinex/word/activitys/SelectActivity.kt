/*
 * Search screen: five shortcut labels each overwrite the edit box with a preset keyword, and the
 * search button passes the box's text to SelResultActivity. The screen then finishes, so pressing
 * back on the results skips it.
 */
package com.selvinex.word.activitys

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.selvinex.lib_base.utils.ToastUtil
import com.selvinex.word.R
import com.selvinex.word.net.Api
import com.gyf.immersionbar.ImmersionBar

import kotlinx.android.synthetic.main.act_select_layout.*

class SelectActivity : BaseActivity() {

    companion object {
        fun startActivity(context: Context) {
            val intent = Intent(context, SelectActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.act_select_layout
    }

    override fun onApiCreate(): Api?  {
        return null
    }

    override fun onBaseCreate(savedInstanceState: Bundle?) {
        ImmersionBar.with(this).init()
        setStatusBar()
        initClick()
    }

    private fun initClick() {
        backClick.setOnClickListener { finish() }
        selTv1.setOnClickListener { selEdit.setText("工作")}
        selTv2.setOnClickListener { selEdit.setText("企业")}
        selTv3.setOnClickListener { selEdit.setText("宣传")}
        selTv4.setOnClickListener { selEdit.setText("简历")}
        selTv5.setOnClickListener { selEdit.setText("合同")}
        selClick.setOnClickListener {
            val keyword = selEdit.text.toString()
            // Empty or whitespace-only text shows a toast and stays here. Otherwise the text is
            // passed untrimmed, so " 合同" keeps its leading space.
            if (keyword.isBlank()){
                ToastUtil.showShort(mContext,"请输入要搜索的内容")
                return@setOnClickListener
            }
            SelResultActivity.startActivity(mContext,keyword)
            finish()
        }
    }


}
