/*
 * Shows a fragment built on frg_template_layout that creates no Api. When its view is created it
 * adds one tab for each entry of tabList, then calls initData, which runs no code.
 */
package com.selvinex.word.fragments

import android.os.Bundle
import android.view.View

import com.selvinex.word.R
import com.selvinex.word.beans.CreationBean
import com.selvinex.word.net.Api
import kotlinx.android.synthetic.main.frg_template_layout.*

class CreationFragment : BaseFragment() {
    private var creationList:ArrayList<CreationBean> = ArrayList()
    private val tabList = arrayOf("朋友圈背景","朋友圈背景","朋友圈背景","朋友圈背景","朋友圈背景","朋友圈背景","朋友圈背景","朋友圈背景")
    override fun getLayoutId(): Int = R.layout.frg_template_layout

    override fun onApiCreate(): Api? = null

    override fun viewCreated(view: View, savedInstanceState: Bundle?) {
        initView()
        initData()
    }

    private fun initView() {
        //tablayout
        for (str in tabList) {
            // Each string adds one tab, so the eight equal entries give eight tabs with the same
            // label.
            tabLayout.addTab(tabLayout.newTab().setText(str))
        }
    }

    private fun initData() {

    }

}
