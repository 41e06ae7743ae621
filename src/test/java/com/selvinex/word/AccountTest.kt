/*
 * Exercises the account screens against the backend under Robolectric: register and log in, the
 * order of field checks, a password reset with a sent code, and the policy links. Tests drive
 * views by id and wait on background replies with waitUntil. They then check stored preferences
 * and the backend's state directly.
 */
package com.selvinex.word

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.contrast.backend.ContrastBackend
import com.google.android.material.tabs.TabLayout
import com.selvinex.word.activitys.ForgetActivity
import com.selvinex.word.activitys.PrivacyActivity
import com.selvinex.word.activitys.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : AppTest() {

    /**
     * With no token stored, tapping mineClick on the main screen must start LoginActivity, which
     * follow checks and launches.
     */
    private fun login(): LoginActivity {
        click(launch<MainActivity>(), R.id.mineClick)
        return follow()
    }

    /**
     * Fills either the login form or, after selecting the second tab, the register form. It then
     * sets the agreement box and taps the matching button; agree defaults to checked.
     */
    private fun LoginActivity.submit(register: Boolean, phone: String, password: String, agree: Boolean = true) {
        if (register) findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        type(this, if (register) R.id.registerPhoneEdit else R.id.loginPhoneEdit, phone)
        type(this, if (register) R.id.registerPasswordEdit else R.id.loginPasswordEdit, password)
        findViewById<CheckBox>(R.id.check).isChecked = agree
        click(this, if (register) R.id.registerClick else R.id.loginClick)
    }

    @Test
    fun registerThenLogInStoresTheTokenAndPayStatus() {
        val register = login()
        assertEquals(View.VISIBLE, register.findViewById<View>(R.id.loginLl).visibility)
        register.submit(true, "13800000001", "secret")
        waitUntil { register.isFinishing }
        val registered = stored("apptoken", "apptoken_key")!!
        // The stored token identifies the new account, whose name is the phone number.
        assertEquals("13800000001", ContrastBackend.getInstance(app).obtainUserInfo(registered).getData()!!.name)

        val login = launch<LoginActivity>()
        login.submit(false, "13800000001", "secret")
        // Both conditions are waited on, since the screen finishing does not by itself show that
        // the pay status has been stored.
        waitUntil { login.isFinishing && stored("pay_status", "pay_status_key") != null }
        assertTrue(stored("apptoken", "apptoken_key") != registered)
        assertEquals("0", stored("pay_status", "pay_status_key"))
    }

    @Test
    fun loginAndRegisterCheckTheirFieldsInOrder() {
        val login = login()
        // Each submit fills one more field, so each toast names the first failing check: phone,
        // then password, then agreement. The register form checks the agreement too.
        login.submit(false, "", "")
        assertEquals("请输入手机号", toast())
        login.submit(false, "13800000002", "")
        assertEquals("请输入密码", toast())
        login.submit(false, "13800000002", "secret", agree = false)
        assertEquals("请阅读并同意用户协议", toast())
        login.submit(true, "13800000002", "secret", agree = false)
        assertEquals("请阅读并同意用户协议", toast())

        // Registers the number directly with the backend, so the wrong password is refused and the
        // second registration is refused as a duplicate.
        ContrastBackend.getInstance(app).register("13800000002", "secret")
        login.submit(false, "13800000002", "wrong")
        waitUntil { toast() == "密码错误" }
        login.submit(true, "13800000002", "other")
        waitUntil { toast() == "该手机号已注册" }
        assertTrue(!login.isFinishing)
        assertNull(stored("apptoken", "apptoken_key"))
    }

    @Test
    fun forgotPasswordChangesItWithTheSentCode() {
        ContrastBackend.getInstance(app).register("13800000003", "old")
        click(login(), R.id.forgetClick)
        val forget = follow<ForgetActivity>()
        click(forget, R.id.pushClick)
        assertEquals("请输入手机号", toast())
        type(forget, R.id.phoneEdit, "13800000003")
        click(forget, R.id.getCodeClick)
        // The sent code is read from the toast after its prefix; waitFor retries until a toast
        // with that prefix appears.
        val code = waitFor { toast()?.substringAfter("验证码已发送：", "")?.takeIf { it.isNotEmpty() } }
        assertEquals("119", forget.findViewById<TextView>(R.id.getCodeClick).text)
        type(forget, R.id.passwordEdit, "new")
        click(forget, R.id.pushClick)
        assertEquals("请输入验证码", toast())

        // Types a six-digit code that surely differs from the sent one, so the backend must refuse
        // it.
        type(forget, R.id.codeEdit, if (code == "000000") "111111" else "000000")
        click(forget, R.id.pushClick)
        waitUntil { toast() == "验证码错误" }
        assertTrue(!forget.isFinishing)
        assertTrue(ContrastBackend.getInstance(app).login("13800000003", "old").success)

        Thread.sleep(1500) // the library's toast shows one message each 1.5 s
        // A fresh screen with the earlier code shows that the code still works after a wrong
        // attempt.
        val again = launch<ForgetActivity>()
        type(again, R.id.phoneEdit, "13800000003")
        type(again, R.id.codeEdit, code)
        type(again, R.id.passwordEdit, "new")
        click(again, R.id.pushClick)
        waitUntil { toast() == "密码修改成功" && again.isFinishing }
        assertTrue(ContrastBackend.getInstance(app).login("13800000003", "new").success)
    }

    @Test
    fun policyAndAgreementLinksShowTheirTexts() {
        val login = login()
        // Both links open PrivacyActivity, which shows the title and text view matching the link
        // tapped.
        for ((link, title, text) in listOf(Triple(R.id.policyClick, "隐私政策", R.id.tv1), Triple(R.id.agreementClick, "用户协议", R.id.tv2))) {
            click(login, link)
            val privacy = follow<PrivacyActivity>()
            assertEquals(title, privacy.findViewById<TextView>(R.id.titleTv).text)
            assertEquals(View.VISIBLE, privacy.findViewById<View>(text).visibility)
        }
    }
}
