/*
 * Shows a purchase screen and runs an Alipay checkout. Tapping pay asks ContrastBackend for a
 * signed order on the IO dispatcher, hands the sign to PayTask on a separate thread, then switches
 * to the main thread to show a toast and store pay_status through SPUtil. clickNumber links the
 * tap handler to onResume, so coming back to the screen after a pay tap also stores the same
 * status.
 */
package com.selvinex.word.activitys

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import com.alipay.sdk.app.PayTask
import com.selvinex.lib_base.utils.SPUtil
import com.selvinex.lib_base.utils.ToastUtil
import com.selvinex.word.R
import com.selvinex.word.net.Api
import com.selvinex.word.utils.MathUtils
import com.selvinex.word.utils.payutils.PayResult
import com.contrast.backend.ContrastBackend
import com.contrast.backend.entity.response.AliPayOrderResponseData
import com.gyf.immersionbar.ImmersionBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PayActivity:BaseActivity() {

    /**
     * Stays 0 until toAliPay runs; after that it counts the pay tap plus every later resume.
     */
    private var clickNumber = 0

    /**
     * The only resultStatus from PayResult that counts as success; any other value, including
     * null, shows the failure toast.
     */
    val REQUEST_STATUS = "9000"

    override fun onBaseCreate(savedInstanceState: Bundle?) {
        initView()
    }

    private fun initView() {
        ImmersionBar.with(this).init()
        setStatusBar()
        val oldMoney = findViewById<TextView>(R.id.oldMoney)
        // Draws the oldMoney price with a strike-through line.
        oldMoney.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG

        findViewById<ImageView>(R.id.backClick).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.agreementClick).setOnClickListener {
            PayProtocolActivity.startActivity(mContext)
        }

        findViewById<CardView>(R.id.toPayClick).setOnClickListener {
            toAliPay(51)
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back after a payment attempt marks the pay status as set
        if (clickNumber >= 1){
            // Example: one tap makes clickNumber 1, and the next onResume raises it to 2 and saves
            // "1", without waiting for the payment thread to report. The resume when the screen
            // first opens finds 0 and does nothing.
            clickNumber++
            if (clickNumber >= 2){
                SPUtil.save(mContext,"pay_status","pay_status_key","1")
            }
        }
    }

    private fun toAliPay(orderId:Int) {
        clickNumber++
        val blueId = MathUtils.getBlueId(mContext)
        lifecycleScope.launch(Dispatchers.IO) {
            val result = ContrastBackend.getInstance(mContext).createOrderByAliPay(orderId, blueId)
            // When createOrderByAliPay does not report success, nothing further happens and no
            // toast is shown.
            if (result.success){
                // payV2 blocks until the Alipay flow ends, so it runs on its own thread; passing
                // true asks PayTask to show its loading indicator.
                Thread() {
                    val aliPay = PayTask(this@PayActivity)
                    val pay = aliPay.payV2((result.data as AliPayOrderResponseData).sign, true)
                    // Toasts and the SPUtil write run on the main dispatcher; because this is
                    // lifecycleScope, the block does not run once the activity is destroyed.
                    lifecycleScope.launch(Dispatchers.Main) {
                        val payResult = PayResult(pay)
                        val resultStatus = payResult.resultStatus
                        if (TextUtils.equals(resultStatus, REQUEST_STATUS)) {
                            SPUtil.save(mContext,"pay_status","pay_status_key","1")
                            ToastUtil.showShort(mContext,"支付成功")
                        } else {
                            ToastUtil.showShort(mContext,"支付失败")
                        }
                    }
                }.start()
            }
        }
    }

    override fun onApiCreate(): Api {
        return Api(mContext)
    }

    override fun getLayoutId(): Int {
        return R.layout.act_pay_layout
    }

    companion object{
        fun startActivity(context:Context){
            context.startActivity(Intent(context,PayActivity::class.java))
        }
    }
}
