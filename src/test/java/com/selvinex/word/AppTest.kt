package com.selvinex.word

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.selvinex.lib_base.utils.SPUtil
import com.selvinex.word.utils.MathUtils
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StandIns
import java.net.URLEncoder

/** Runs the app under Robolectric against the stand-ins of stubs/, serving fresh sample data. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app = RuntimeEnvironment.getApplication()!!

    private var crash: Throwable? = null

    @Before
    fun startStandIns() {
        // Restarted before every test at the endpoint, bucket and get_url the app's resources
        // give, so every test starts from the same sample data.
        StandIns.start(app.getString(R.string.oss_endpoint), app.getString(R.string.oss_bucket), app.getString(R.string.get_url))
        // Granted by default; single tests deny them where needed.
        shadowOf(app).grantPermissions(*App.mPermission)
        // An exception thrown on a background thread would not fail the test by itself, so it is
        // recorded here and rethrown in noCrash.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
    }

    /** An exception no thread caught would end the app on a device, so it fails the test. */
    @After
    fun noCrash() {
        crash?.let { throw it }
    }

    /** Runs the main looper until value gives something, while background work goes on. */
    fun <T> waitFor(value: () -> T?): T {
        // Waits at most ten seconds and checks every 20 ms.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Work that background threads post to the main looper runs only when the looper is
            // idled.
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitUntil(condition: () -> Boolean) = waitFor { condition().takeIf { it } }

    /** The next screen the app started, from any thread. */
    fun started(): Intent = waitFor { shadowOf(app).nextStartedActivity }

    /**
     * setup runs create, start and resume; idle then runs anything they posted.
     */
    inline fun <reified T : Activity> launch(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get().also { idle() }

    /** Follows the next started screen, which must be T. */
    inline fun <reified T : Activity> follow(): T =
        started().also { assert(it.component!!.className == T::class.java.name) { it.toString() } }.let { launch<T>(it) }

    /**
     * Waits until a page of type T exists and has its view.
     */
    inline fun <reified T : Fragment> FragmentActivity.page(): View =
        waitFor { supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull()?.view }

    /** The texts of a list's items, once it shows some. */
    fun titles(list: View, id: Int = R.id.adapterTitle): List<String> = waitFor {
        // Only items laid out as children count, so an empty list keeps the wait going.
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)!!
        (0 until recycler.childCount).map { recycler.getChildAt(it).findViewById<TextView>(id).text.toString() }
            .takeIf { it.isNotEmpty() }
    }

    fun click(root: Activity, id: Int) = root.findViewById<View>(id).performClick()

    fun type(root: Activity, id: Int, text: String) = root.findViewById<TextView>(id).setText(text)

    /**
     * Only the latest toast is kept; an earlier one is lost once a new one shows.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun stored(name: String, key: String) = SPUtil.getString(app, name, key)

    /** The editor address the getUrl server gives for a file of this install. */
    fun editorUrl(file: String) = app.getString(R.string.get_url).substringBefore("/wps") +
        "/editor?file=" + URLEncoder.encode(file, "UTF-8") + "&user=" + MathUtils.getBlueId(app)
}
