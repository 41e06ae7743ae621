/*
 * Base of the app's screens. onCreate sets the subclass layout, then builds its Api and registers
 * the screen with ActivityManager until onDestroy. Only then does it call onBaseCreate.
 */
package com.selvinex.word.activitys

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.selvinex.word.net.Api
import com.selvinex.word.utils.ActivityManager
import com.gyf.immersionbar.ImmersionBar

abstract class BaseActivity : AppCompatActivity() {

    lateinit var mContext: Context

    protected var mApi: Api? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        mContext = this
        mApi = onApiCreate()
        ActivityManager.add(this)
        // Runs last, after the layout, mContext and mApi are set, so subclass setup can find views
        // and use both fields.
        onBaseCreate(savedInstanceState)
    }

    override fun onDestroy() {
        ActivityManager.remove(this)
        super.onDestroy()
    }

    abstract fun getLayoutId(): Int

    abstract fun onApiCreate(): Api?

    abstract fun onBaseCreate(savedInstanceState: Bundle?)

    /** White status bar with dark text, for the white screens. */
    fun setStatusBar() {
        ImmersionBar.with(this).statusBarColor(android.R.color.white).statusBarDarkFont(true).init()
    }
}
