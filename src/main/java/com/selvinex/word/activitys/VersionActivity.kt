/*
 * Fills the about screen from the package itself: the label comes from applicationInfo and the
 * versionName from this package's PackageInfo, so neither value is kept in code.
 */
package com.selvinex.word.activitys

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.selvinex.word.R
import com.selvinex.word.net.Api

/**
 * About: the app's name and the version name of the installed package.
 */
class VersionActivity : BaseActivity() {

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, VersionActivity::class.java))
        }
    }

    override fun getLayoutId() = R.layout.act_version_layout

    override fun onApiCreate(): Api? = null

    override fun onBaseCreate(savedInstanceState: Bundle?) {
        setStatusBar()
        findViewById<ImageView>(R.id.backClick).setOnClickListener { finish() }
        findViewById<TextView>(R.id.appNameTv).text = applicationInfo.loadLabel(packageManager)
        // Queries the app's own package with no extra flags; the fixed label is put before the
        // version name.
        findViewById<TextView>(R.id.versionTv).text =
            "版本 " + packageManager.getPackageInfo(packageName, 0).versionName
    }
}
