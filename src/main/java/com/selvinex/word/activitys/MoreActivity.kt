/*
 * Screen hosting seven fragments in a ViewPager2 that cannot be swiped, so pages change only
 * through seven radio buttons. Each button jumps to a fixed index. The order in which initView
 * adds fragments to viewPagerArray decides which page each button shows: tabClick1 shows index 0
 * and tabClick7 shows index 6. A separate text button opens SelectActivity. onBaseCreate must run
 * initView before initClick, so the adapter and list are filled before any tab can be tapped.
 */
package com.selvinex.word.activitys

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RadioButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.selvinex.word.R
import com.selvinex.word.fragments.BaseFragment
import com.selvinex.word.fragments.HomePaPeFrg
import com.selvinex.word.fragments.MarKetFrg
import com.selvinex.word.fragments.PerforManceFrg
import com.selvinex.word.fragments.PersonnelFrg
import com.selvinex.word.fragments.PlanFrg
import com.selvinex.word.fragments.ScheduleFrg
import com.selvinex.word.fragments.WorkFrg
import com.selvinex.word.net.Api
import com.gyf.immersionbar.ImmersionBar

class MoreActivity : BaseActivity() {

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, MoreActivity::class.java))
        }
    }

    /**
     * The position of each fragment in this list is its page index. Reordering it changes which
     * fragment each tabClick button opens.
     */
    var viewPagerArray = arrayListOf<BaseFragment>()
    override fun getLayoutId() = R.layout.act_more_layout

    override fun onApiCreate(): Api? = null

    override fun onBaseCreate(savedInstanceState: Bundle?) {
        initView()
        initClick()
    }

    private fun initView() {
        ImmersionBar.with(this).init()
        setStatusBar()
        viewPagerArray.apply {
            add(HomePaPeFrg())
            add(MarKetFrg())
            add(WorkFrg())
            add(PlanFrg())
            add(ScheduleFrg())
            add(PerforManceFrg())
            add(PersonnelFrg())
        }

        // With swiping off, the pager cannot drift away from the selected radio button, because
        // only the tab listeners move it.
        findViewById<ViewPager2>(R.id.viewPager).isUserInputEnabled = false
        findViewById<ViewPager2>(R.id.viewPager).adapter =
            object : FragmentStateAdapter(this@MoreActivity) {
                // The page count follows the list size. A new fragment added to the list also
                // needs a matching tab listener to be reachable.
                override fun getItemCount(): Int = viewPagerArray.size
                // Returns the instance already stored at that position, not a new fragment.
                override fun createFragment(position: Int): Fragment = viewPagerArray[position]
            }

    }

    private fun initClick() {
        findViewById<TextView>(R.id.selClick).setOnClickListener {
            SelectActivity.startActivity(mContext)
        }

        findViewById<RadioButton>(R.id.tabClick1).setOnClickListener {
            // The second argument true animates the scroll to the target page. Pages in between
            // scroll past during the move.
            findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(0, true)
        }
        findViewById<RadioButton>(R.id.tabClick2).setOnClickListener {
            findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(1, true)
        }
        findViewById<RadioButton>(R.id.tabClick3).setOnClickListener {
            findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(2, true)
        }
        findViewById<RadioButton>(R.id.tabClick4).setOnClickListener {
            findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(3, true)
        }
        findViewById<RadioButton>(R.id.tabClick5).setOnClickListener {
            findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(4, true)
        }
        findViewById<RadioButton>(R.id.tabClick6).setOnClickListener {
            findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(5, true)
        }
        findViewById<RadioButton>(R.id.tabClick7).setOnClickListener {
            findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(6, true)
        }

    }

}
