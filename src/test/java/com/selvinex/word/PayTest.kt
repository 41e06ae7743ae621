package com.selvinex.word

import com.alipay.sdk.app.PayTask
import com.selvinex.word.activitys.PayActivity
import com.selvinex.word.activitys.PayProtocolActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PayTest : AppTest() {

    @Test
    fun payingCreatesAnOrderAndStoresOnlyAPaidAnswer() {
        val pay = launch<PayActivity>()
        click(pay, R.id.toPayClick)
        // PayTask answers unpaid until a test switches it, so this first payment fails.
        waitUntil { toast() == "支付失败" }
        assertNull(stored("pay_status", "pay_status_key"))
        PayTask.answerPaidForTest(true)
        try {
            click(pay, R.id.toPayClick)
            waitUntil { toast() == "支付成功" }
            assertEquals("1", stored("pay_status", "pay_status_key"))
        } finally {
            PayTask.answerPaidForTest(false)
        }
        click(pay, R.id.agreementClick)
        follow<PayProtocolActivity>()
    }
}
