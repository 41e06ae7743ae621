/*
 * Tests of the profile screens. Accounts are registered and edited straight through
 * ContrastBackend, and the token is saved where the app looks for it. Each test then opens a
 * screen through the app's own clicks. It checks the texts and toasts shown, the values left in
 * SharedPreferences and the intents started.
 */
package com.selvinex.word

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.contrast.backend.ContrastBackend
import com.selvinex.lib_base.utils.SPUtil
import com.selvinex.word.activitys.EditMineDataActivity
import com.selvinex.word.activitys.FeedBackActivity
import com.selvinex.word.activitys.MineActivity
import com.selvinex.word.activitys.SettingActivity
import com.selvinex.word.activitys.VersionActivity
import com.selvinex.word.fragments.MineFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File

class ProfileTest : AppTest() {

    /**
     * Returns the new token after saving it under "apptoken"/"apptoken_key". register gives null
     * data for a phone already in the backend, so the !! throws if one test signs the same phone
     * in twice.
     */
    private fun signIn(phone: String = "13900000001") = ContrastBackend.getInstance(app).register(phone, "pw")
        .getData()!!.token.also { SPUtil.save(app, "apptoken", "apptoken_key", it) }

    /**
     * takeIf gives null while the name field still shows the signed-out text 未登录, so a value comes
     * back only once the fetched name has replaced it.
     */
    private fun name(root: View) = waitFor { root.findViewById<TextView>(R.id.mineNameTv).text.toString().takeIf { it != "未登录" } }

    @Test
    fun profileShowsTheSignedInAccount() {
        // Without this, the backend's userInfo falls back to the phone, and the name shown would
        // be "13900000001" rather than 小明.
        ContrastBackend.getInstance(app).updateUserInfo(signIn(), "小明", "写文档的人")
        val home = launch<MainActivity>()
        click(home, R.id.mineClick)
        val mine = follow<MineActivity>()
        assertEquals("小明", name(mine.window.decorView))
        assertEquals("写文档的人", mine.findViewById<TextView>(R.id.mineInfoTv).text)
        // The same account must also show on the Mine tab of the home screen, not only on
        // MineActivity.
        click(home, R.id.mineTab)
        assertEquals("小明", name(home.page<MineFragment>()))

        // The page's view goes while a fetch is on its way; the fetch then sets nothing.
        val page = home.supportFragmentManager.fragments.filterIsInstance<MineFragment>().single()
        home.supportFragmentManager.beginTransaction().detach(page).commitNow()
        // Attaching again builds a fresh view, and the detach right after removes it at once.
        home.supportFragmentManager.beginTransaction().attach(page).commitNow()
        home.supportFragmentManager.beginTransaction().detach(page).commitNow()
        // The pause gives background work time to finish. idle() then runs what it posted back
        // against the detached page. There is no assertion: the test fails only if that throws.
        Thread.sleep(300)
        idle()
    }

    @Test
    fun anEditedProfileShowsOnReturn() {
        ContrastBackend.getInstance(app).updateUserInfo(signIn("13611112222"), "赵六", "旧简介")
        // Built through a controller rather than launch, so the test can pause and resume this
        // same activity further down.
        val controller = Robolectric.buildActivity(MineActivity::class.java).setup()
        val mine = controller.get()
        assertEquals("赵六", name(mine.window.decorView))
        click(mine, R.id.editClick)
        val edit = follow<EditMineDataActivity>()
        // Typing only after the loaded name appears keeps the save from sending an empty name. An
        // empty name would make the backend show the phone instead, and the check on 赵六 below
        // relies on this.
        waitUntil { edit.findViewById<TextView>(R.id.nameEdit).text.toString() == "赵六" }
        type(edit, R.id.introEdit, "新简介")
        click(edit, R.id.saveClick)
        waitUntil { edit.isFinishing }
        assertEquals("修改成功", toast())
        // The new introduction shows only if MineActivity loads the profile again when it resumes;
        // the wait below depends on that.
        controller.pause().resume()
        waitUntil { mine.findViewById<TextView>(R.id.mineInfoTv).text == "新简介" }
        assertEquals("赵六", mine.findViewById<TextView>(R.id.mineNameTv).text)
    }

    @Test
    fun feedbackNeedsBothFieldsThenThanks() {
        click(launch<MineActivity>(), R.id.feedbackClick)
        val feedback = follow<FeedBackActivity>()
        // Both fields are empty here, and the phone is checked first, so its prompt is the one
        // shown.
        click(feedback, R.id.submitBtn)
        assertEquals("请输入手机号", toast())
        type(feedback, R.id.phoneEt, "13900000002")
        click(feedback, R.id.submitBtn)
        assertEquals("请输入您宝贵的意见", toast())
        type(feedback, R.id.contentEt, "模板很好用")
        click(feedback, R.id.submitBtn)
        assertEquals("提交成功", toast())
        assertTrue(feedback.isFinishing)
    }

    @Test
    fun aboutShowsTheVersion() {
        click(launch<MineActivity>(), R.id.aboutUsClick)
        val about = follow<VersionActivity>()
        assertEquals("版本 1.0", about.findViewById<TextView>(R.id.versionTv).text)
    }

    @Test
    fun clearCacheEmptiesItAndRatingOpensTheMarket() {
        // The file sits in a subfolder, so the check below also proves that folders are removed,
        // not just top-level files.
        File(app.cacheDir, "old/page.tmp").apply { parentFile!!.mkdirs(); writeText("x") }
        val mine = launch<MineActivity>()
        click(mine, R.id.clearClick)
        assertEquals("清理成功", toast())
        assertEquals(0, app.cacheDir.list()!!.size)
        click(mine, R.id.encourageClick)
        val market = started()
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals(Uri.parse("market://details?id=com.selvinex.word"), market.data)
    }

    @Test
    fun logOutClearsTheAccountAndReturnsHome() {
        signIn()
        // Pay status starts at "1", so reading "0" after logging out shows the logout wrote it.
        SPUtil.save(app, "pay_status", "pay_status_key", "1")
        val mine = launch<MineActivity>()
        click(mine, R.id.settingClick)
        val setting = follow<SettingActivity>()
        click(setting, R.id.outClick)
        // The token is removed outright, while the pay status is set back to "0" rather than
        // removed.
        assertNull(stored("apptoken", "apptoken_key"))
        assertEquals("0", stored("pay_status", "pay_status_key"))
        assertTrue(setting.isFinishing && mine.isFinishing)
        assertEquals(MainActivity::class.java.name, started().component!!.className)
    }
}
