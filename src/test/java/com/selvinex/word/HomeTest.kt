/*
 * Drives the main screen against storage and the editor backend. It covers the bottom bar and
 * category tabs, template lists with previews, the free try and the payment gate, and permission
 * denial. It also covers new and imported documents, the more screen's pages, search, and the
 * creation tab. Templates are stored under public/word_muban/ with one folder per category, and
 * imports under user/ plus the install id. Tests seed or delete objects there, then assert both
 * what the screens show and what storage holds.
 */
package com.selvinex.word

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.ImageView
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.makeramen.roundedimageview.RoundedDrawable
import com.selvinex.lib_base.utils.SPUtil
import com.selvinex.word.activitys.MoreActivity
import com.selvinex.word.activitys.PayActivity
import com.selvinex.word.activitys.SelResultActivity
import com.selvinex.word.activitys.SelectActivity
import com.selvinex.word.activitys.WebActivity
import com.selvinex.word.fragments.CreationFragment
import com.selvinex.word.fragments.HomeFragment
import com.selvinex.word.fragments.HomePaPeFrg
import com.selvinex.word.fragments.MarKetFrg
import com.selvinex.word.fragments.PersonnelFrg
import com.selvinex.word.fragments.WorkFrg
import com.selvinex.word.utils.MathUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowDialog
import java.io.File

class HomeTest : AppTest() {

    /**
     * The texts of all tabs of a TabLayout, by default the one with id tabLayout.
     */
    private fun tabs(root: Activity, id: Int = R.id.tabLayout) = root.findViewById<TabLayout>(id)
        .let { tabs -> (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() } }

    /**
     * Taps the first template of the first category page; the list must already show items.
     */
    private fun openFirstTemplate(home: MainActivity) =
        home.page<HomePaPeFrg>().findViewById<RecyclerView>(R.id.recyclerView)
            .getChildAt(0).performClick()

    /** A tap whose file went from storage: the editor backend refuses it and the app says so. */
    private fun failsToOpen(tap: () -> Unit) {
        tap()
        // Waits for the open-failure toast, then checks that the latest dialog has been dismissed.
        waitUntil { toast() == "打开失败，请稍候再试" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun startShowsBottomBarAndCategories() {
        // Built through a controller so the same activity can be recreated below.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val home = controller.get()
        assertEquals(listOf("首页", "创作", "我的"),
            listOf(R.id.homeTab, R.id.creationTab, R.id.mineTab).map { home.findViewById<RadioButton>(it).text })
        assertEquals(listOf("平面设计", "互联网", "宣传手册"), tabs(home))

        // Recreated, as on rotation, the screen takes its restored pages back instead of adding more.
        val again = controller.recreate().get()
        assertEquals(listOf("名片", "海报"), titles(again.page<HomePaPeFrg>()))
        // Exactly one of each page exists after recreation.
        assertEquals(listOf(1, 1), listOf(again.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().size,
            again.supportFragmentManager.fragments.filterIsInstance<HomePaPeFrg>().size))
    }

    @Test
    fun categoryPagesListTheirTemplatesFromStorage() {
        // A template without a preview image lists too, and the others keep their own previews.
        for (folder in listOf("平面设计", "互联网", "宣传手册"))
            App.ossClouds.upLoading("public/word_muban/$folder/传单.docx", "word".toByteArray())
        val home = launch<MainActivity>()
        // The first category shows titles without their extension, while the next two show full
        // file names.
        assertEquals(listOf("传单", "名片", "海报"), titles(home.page<HomePaPeFrg>()))
        // Child 1 is 名片; its preview image loads into the view as a rounded drawable.
        val preview = home.page<HomePaPeFrg>().findViewById<RecyclerView>(R.id.recyclerView).getChildAt(1)
        waitUntil { preview.findViewById<ImageView>(R.id.adapterImg).drawable is RoundedDrawable }
        home.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        assertEquals(listOf("产品方案.docx", "传单.docx"), titles(home.page<MarKetFrg>()))
        home.findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        assertEquals(listOf("企业宣传.docx", "传单.docx"), titles(home.page<WorkFrg>()))

        // Still listed but deleted from storage, the first work template can no longer be opened.
        App.ossClouds.deleteFile("public/word_muban/宣传手册/企业宣传.docx")
        failsToOpen { home.page<WorkFrg>().findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick() }
    }

    @Test
    fun theFreeTryOpensOneTemplateThenOnlyPayingDoes() {
        val home = launch<MainActivity>()
        titles(home.page<HomePaPeFrg>())
        // With nothing paid and nothing tried, the first tap opens the editor and uses up the free
        // try.
        openFirstTemplate(home)
        val web = follow<WebActivity>()
        assertEquals("名片.docx", web.findViewById<android.widget.TextView>(R.id.titleTv).text)
        // The WebView loads the editor address built from the template's storage key and this
        // install's id.
        assertEquals(editorUrl("public/word_muban/平面设计/名片.docx"), shadowOf(web.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals("1", stored("tryout", ""))

        openFirstTemplate(home)
        // With the try used, the tap starts PayActivity and nothing after it.
        assertEquals(PayActivity::class.java.name, started().component!!.className)
        idle()
        assertNull(shadowOf(app).nextStartedActivity)

        // A stored pay status of "1" lets the template open again.
        SPUtil.save(app, "pay_status", "pay_status_key", "1")
        openFirstTemplate(home)
        follow<WebActivity>()

        App.ossClouds.deleteFile("public/word_muban/平面设计/名片.docx")
        failsToOpen { openFirstTemplate(home) }
    }

    @Test
    fun templatesDoNotOpenWithoutStoragePermission() {
        val home = launch<MainActivity>()
        titles(home.page<HomePaPeFrg>())
        // Permissions are denied after the list loads, so only the check made on tapping is
        // affected.
        shadowOf(app).denyPermissions(*App.mPermission)
        openFirstTemplate(home)
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().action)
        // Gives late work time to run before checking that nothing else started and that no try
        // was recorded.
        Thread.sleep(300)
        idle()
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(stored("tryout", ""))
    }

    @Test
    fun newWordOpensTheEmptyDocument() {
        val home = launch<MainActivity>()
        home.page<HomePaPeFrg>().findViewById<android.view.View>(R.id.createClick).performClick()
        val web = follow<WebActivity>()
        assertEquals("新建Word", web.findViewById<android.widget.TextView>(R.id.titleTv).text)
        // New Word opens the editor on the shared empty document.
        assertEquals(editorUrl("public/doc_empty.docx"), shadowOf(web.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
    }

    /**
     * Taps the import button and checks that it launched a content picker. It then answers that
     * request with the given result code and file.
     */
    private fun pick(home: MainActivity, result: Int, file: Uri?) {
        home.page<HomePaPeFrg>().findViewById<android.view.View>(R.id.inPutClick).performClick()
        val picker = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started().action)
        // The picker's own intent is passed back, so the page's result callback matches its
        // request.
        shadowOf(home).receiveResult(picker.intent, result, file?.let { Intent().setData(it) })
    }

    /**
     * The storage keys of this install's imported documents.
     */
    private fun userFiles() = App.ossClouds.obtainList("user/" + MathUtils.getBlueId(app))

    @Test
    fun anImportedWordFileIsUploadedAndOpened() {
        val home = launch<MainActivity>()
        val file = File(app.cacheDir, "报告.docx").apply { writeText("word") }
        pick(home, Activity.RESULT_OK, Uri.fromFile(file))
        val web = follow<WebActivity>()
        assertEquals("报告.docx", web.findViewById<android.widget.TextView>(R.id.titleTv).text)
        // The picked file is uploaded under the install's user folder, keeping its name.
        assertEquals(listOf("user/${MathUtils.getBlueId(app)}/报告.docx"), userFiles())

        // A document provider's address need not end in the file's name; the name it gives counts.
        val document = Uri.parse("content://com.android.providers.downloads.documents/document/42")
        // The resolver answers a display-name query and supplies an input stream for the content
        // address.
        shadowOf(app.contentResolver).setCursor(document, RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME))
            setResults(arrayOf(arrayOf<Any>("纪要.docx")))
        })
        shadowOf(app.contentResolver).registerInputStream(document, "minutes".byteInputStream())
        pick(home, Activity.RESULT_OK, document)
        assertEquals("纪要.docx", follow<WebActivity>().findViewById<android.widget.TextView>(R.id.titleTv).text)
        // The second import is keyed by the provider's display name, and the first import stays.
        assertEquals(listOf("报告.docx", "纪要.docx").map { "user/${MathUtils.getBlueId(app)}/$it" }, userFiles())
    }

    @Test
    fun importRefusesOtherFilesAndCancelledPicks() {
        val home = launch<MainActivity>()
        pick(home, Activity.RESULT_OK, Uri.fromFile(File(app.cacheDir, "notes.txt").apply { writeText("text") }))
        // A .txt file is refused with a toast asking for a Word file.
        assertEquals("请选择Word文件", toast())
        pick(home, Activity.RESULT_CANCELED, null)
        assertEquals("请选择文件", toast())
        // Gives any background upload time to finish before checking that storage is empty.
        Thread.sleep(300)
        assertEquals(emptyList<String>(), userFiles())
    }

    @Test
    fun moreShowsSevenCategoryPages() {
        val home = launch<MainActivity>()
        home.page<HomePaPeFrg>().findViewById<android.view.View>(R.id.moreClick).performClick()
        val more = follow<MoreActivity>()
        // The more screen pages through seven categories; its third and seventh tab buttons switch
        // to the work and personnel pages.
        assertEquals(7, more.findViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount)
        click(more, R.id.tabClick3)
        assertEquals(listOf("企业宣传.docx"), titles(more.page<WorkFrg>()))
        click(more, R.id.tabClick7)
        // Waits for the pager to settle on the last page before its fragment is looked up.
        waitUntil { more.findViewById<ViewPager2>(R.id.viewPager).currentItem == 6 }
        more.page<PersonnelFrg>()
    }

    @Test
    fun aSearchListsMatchingTemplatesAndOpensTheTappedOne() {
        // A second template in the 简历 folder, so the search should list both.
        App.ossClouds.upLoading("public/word_muban/简历/表格简历.docx", "word".toByteArray())
        // Paid, so opening a result is not stopped by the purchase check.
        SPUtil.save(app, "pay_status", "pay_status_key", "1")
        val more = launch<MoreActivity>()
        click(more, R.id.selClick)
        val select = follow<SelectActivity>()
        // Taps a preset search term, then runs the search.
        click(select, R.id.selTv4)
        click(select, R.id.selClick)
        val result = follow<SelResultActivity>()
        assertEquals(listOf("个人简历.docx", "表格简历.docx"), titles(result.window.decorView))
        App.ossClouds.deleteFile("public/word_muban/简历/表格简历.docx")
        // The deleted second result fails to open, while the first still opens in the editor.
        failsToOpen { result.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(1).performClick() }
        result.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        val web = follow<WebActivity>()
        assertEquals(editorUrl("public/word_muban/简历/个人简历.docx"), shadowOf(web.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun aBlankSearchStaysAndAnUnmatchedOneShowsTheEmptyState() {
        val select = launch<SelectActivity>()
        // Spaces alone count as blank, so the search is refused and the screen stays open.
        type(select, R.id.selEdit, "  ")
        click(select, R.id.selClick)
        assertEquals("请输入要搜索的内容", toast())
        assertEquals(false, select.isFinishing)
        // A result screen started directly with a term that no template matches.
        val result = launch<SelResultActivity>(Intent(app, SelResultActivity::class.java).putExtra("RESULT", "合同"))
        waitUntil { result.findViewById<android.view.View>(R.id.nullLayout).visibility == android.view.View.VISIBLE }
    }

    @Test
    fun theCreationTabShowsItsTabs() {
        val home = launch<MainActivity>()
        click(home, R.id.creationTab)
        val creation = home.page<CreationFragment>()
        assertEquals(8, creation.findViewById<TabLayout>(R.id.tabLayout).tabCount)
    }
}
