package com.selvinex.word

import android.os.Looper
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandIns

/**
 * Stand-in for the device that hosts the app: starts the stand-in servers of stubs/ on the sample
 * data, launches MainActivity under Robolectric and prints what its home screen shows.
 * Run from the project root with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        StandIns.start(
            app.getString(R.string.oss_endpoint),
            app.getString(R.string.oss_bucket),
            app.getString(R.string.get_url)
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val bar = listOf(R.id.homeTab, R.id.creationTab, R.id.mineTab)
            .map { activity.findViewById<RadioButton>(it).text }
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        val grid = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The templates are listed off the main thread; wait up to ten seconds for them to show.
        val end = System.currentTimeMillis() + 10_000
        while (grid.childCount == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("bottom bar: " + bar.joinToString(" | "))
        println("categories: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text!! })
        println("templates: " + (0 until grid.childCount)
            .joinToString(" | ") { grid.getChildAt(it).findViewById<TextView>(R.id.adapterTitle).text })
    }
}
