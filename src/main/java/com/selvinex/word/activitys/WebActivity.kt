/*
 * Opens a page in a WebView, taking its address and header title from the extras that
 * startActivity puts in the intent.
 */
package com.selvinex.word.activitys

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import com.selvinex.word.R
import com.selvinex.word.net.Api

/**
 * Shows a document in the online editor whose address the getUrl reply gave.
 */
class WebActivity : BaseActivity() {

    companion object {
        fun startActivity(context: Context, url: String, title: String) {
            context.startActivity(
                Intent(context, WebActivity::class.java).putExtra("url", url).putExtra("title", title)
            )
        }
    }

    override fun getLayoutId() = R.layout.act_web_layout

    override fun onApiCreate(): Api? = null

    override fun onBaseCreate(savedInstanceState: Bundle?) {
        setStatusBar()
        findViewById<ImageView>(R.id.backClick).setOnClickListener { finish() }
        findViewById<TextView>(R.id.titleTv).text = intent.getStringExtra("title")
        findViewById<WebView>(R.id.webView).apply {
            // Scripts on the loaded page run only with JavaScript enabled.
            settings.javaScriptEnabled = true
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to a browser app.
            webViewClient = WebViewClient()
            // A missing url extra becomes an empty string, since loadUrl takes a non-null String.
            loadUrl(intent.getStringExtra("url").orEmpty())
        }
    }
}
