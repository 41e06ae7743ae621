/*
 * Reads the stored app token and fetches the account's info on an IO coroutine, then fills the two
 * fields on the main thread. Saving sends the typed fields with a freshly read token and toasts
 * the backend's message. The screen closes only on success. Both coroutines are launched in
 * lifecycleScope, so they are cancelled when the screen is destroyed.
 */
package com.selvinex.word.activitys

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.selvinex.lib_base.utils.SPUtil
import com.selvinex.lib_base.utils.ToastUtil
import com.selvinex.word.R
import com.selvinex.word.net.Api
import com.contrast.backend.ContrastBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Edits the signed-in account's name and introduction, opening with the current ones; the profile
 * shows them on return.
 */
class EditMineDataActivity : BaseActivity() {

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, EditMineDataActivity::class.java))
        }
    }

    override fun getLayoutId() = R.layout.act_edit_mine_layout

    override fun onApiCreate(): Api? = null

    override fun onBaseCreate(savedInstanceState: Bundle?) {
        setStatusBar()
        findViewById<ImageView>(R.id.backClick).setOnClickListener { finish() }
        val appToken = SPUtil.getString(mContext, "apptoken", "apptoken_key")
        // The backend call blocks, so it runs off the main thread, and views are touched only
        // inside the Main launch.
        lifecycleScope.launch(Dispatchers.IO) {
            val data = ContrastBackend.getInstance(mContext).obtainUserInfo(appToken).data
            lifecycleScope.launch(Dispatchers.Main) {
                findViewById<EditText>(R.id.nameEdit).setText(data?.name)
                findViewById<EditText>(R.id.introEdit).setText(data?.introduction)
            }
        }
        findViewById<Button>(R.id.saveClick).setOnClickListener {
            // Read again at tap time, so a token stored after the screen opened is the one sent.
            val token = SPUtil.getString(mContext, "apptoken", "apptoken_key")
            val name = findViewById<EditText>(R.id.nameEdit).text.toString()
            val introduction = findViewById<EditText>(R.id.introEdit).text.toString()
            lifecycleScope.launch(Dispatchers.IO) {
                val response = ContrastBackend.getInstance(mContext).updateUserInfo(token, name, introduction)
                lifecycleScope.launch(Dispatchers.Main) {
                    ToastUtil.showShort(mContext, response.message)
                    // On failure the screen stays open with the typed values, so the user can try
                    // again.
                    if (response.success) finish()
                }
            }
        }
    }
}
