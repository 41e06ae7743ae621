/*
 * Builds the home screen: a tab bar of three labels and three child pages that share one container
 * and are switched by hiding and showing, never by replacing. On view creation the tabs are built,
 * page instances the activity's fragment manager already holds are adopted into the three fields,
 * and the first page is shown. Later tab selections pass the tab position to setFragment. The
 * profile icon opens login or the mine page depending on a stored token.
 */
package com.selvinex.word.fragments

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.selvinex.lib_base.utils.SPUtil
import com.selvinex.word.R
import com.selvinex.word.activitys.MineActivity
import com.selvinex.word.activitys.login.LoginActivity
import com.selvinex.word.net.Api
import com.google.android.material.tabs.TabLayout

class HomeFragment : BaseFragment() {

    /**
     * Array order is the tab position, so setFragment shows the first label's page at 0, the
     * second at 1 and the third at 2.
     */
    private val tabList = arrayOf(
        "平面设计",
        "互联网",
        "宣传手册",
    )
    /**
     * Null until the page is added or adopted; once set, setFragment only hides and shows it.
     */
    private var mHomePaPeFrg: HomePaPeFrg? = null
    private var mMarKetFrg: MarKetFrg? = null
    private var mWorkFrg: WorkFrg? = null

    override fun getLayoutId(): Int {
        return R.layout.frg_home_layout
    }

    override fun viewCreated(view: View?, savedInstanceState: Bundle?) {
        // Tabs are added before the selection listener is attached, so building them never calls
        // setFragment.
        initView()
        // Pages the activity restored when it was recreated are taken back, so none is added twice.
        requireActivity().supportFragmentManager.fragments.forEach {
            when (it) {
                is HomePaPeFrg -> mHomePaPeFrg = it
                is MarKetFrg -> mMarKetFrg = it
                is WorkFrg -> mWorkFrg = it
            }
        }
        // The first page is shown whenever the view is created, whichever tab was selected before.
        setFragment(0)
    }

    private fun initView() {
        tabList.forEach {
            requireView().findViewById<TabLayout>(R.id.tabLayout)
                .addTab(requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().setText(it))
        }
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .setTabRippleColor(
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        mContext,
                        R.color.transparent
                    )
                )
            )
        // Only a new selection changes the page; reselecting the current tab does nothing.
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    setFragment(tab.position)
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                }
            })

        // Without a stored token the user is sent to login instead of the mine page
        requireView().findViewById<ImageView>(R.id.mineClick).setOnClickListener {
            val token = SPUtil.getString(mContext, "apptoken", "apptoken_key")
            if (token.isNullOrBlank()) {
                LoginActivity.startActivity(mContext)
            } else {
                MineActivity.startActivity(mContext)
            }
        }
    }

    // Hides every tab page, then shows the selected one, adding it on first use
    fun setFragment(fgmIndex: Int) {
        // Hides and the show or add go into one transaction, so they take effect together on
        // commit.
        val mFragmentTransaction =
            requireActivity().supportFragmentManager.beginTransaction()
        mHomePaPeFrg?.apply { mFragmentTransaction.hide(this) }
        mMarKetFrg?.apply { mFragmentTransaction.hide(this) }
        mWorkFrg?.apply { mFragmentTransaction.hide(this) }
        // An index outside 0 to 2 leaves every page hidden.
        if (fgmIndex == 0) {
            val homePaPe = mHomePaPeFrg
            if (homePaPe == null) {
                mHomePaPeFrg = HomePaPeFrg()
                // After this add, the next call with index 0 takes the show branch.
                mFragmentTransaction.add(R.id.fragment, mHomePaPeFrg!!)
            } else {
                mFragmentTransaction.show(homePaPe)
            }
        } else if (fgmIndex == 1) {
            val market = mMarKetFrg
            if (market == null) {
                mMarKetFrg = MarKetFrg()
                mFragmentTransaction.add(R.id.fragment, mMarKetFrg!!)
            } else {
                mFragmentTransaction.show(market)
            }
        } else if (fgmIndex == 2) {
            val work = mWorkFrg
            if (work == null) {
                mWorkFrg = WorkFrg()
                mFragmentTransaction.add(R.id.fragment, mWorkFrg!!)
            } else {
                mFragmentTransaction.show(work)
            }
        }
        mFragmentTransaction.commit()
    }

    /**
     * Returns null, so this fragment provides no Api.
     */
    override fun onApiCreate(): Api? {
        return null
    }
}
