package com.selvinex.word

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import com.selvinex.word.activitys.BaseActivity
import com.selvinex.word.fragments.CreationFragment
import com.selvinex.word.fragments.HomeFragment
import com.selvinex.word.fragments.MineFragment
import com.selvinex.word.net.Api

/**
 * The launcher: a bottom bar that switches between the home, creation and mine pages.
 */
class MainActivity : BaseActivity() {

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, MainActivity::class.java))
        }
    }

    /**
     * Slots 0, 1 and 2 hold the home, creation and mine pages; each stays null until that page is
     * first shown or restored.
     */
    private val fragments = arrayOfNulls<Fragment>(3)

    override fun getLayoutId() = R.layout.act_main_layout

    override fun onApiCreate(): Api? = null

    override fun onBaseCreate(savedInstanceState: Bundle?) {
        setStatusBar()
        // Pages restored with a recreated activity are taken back, so none is added twice.
        supportFragmentManager.fragments.forEach {
            when (it) {
                is HomeFragment -> fragments[0] = it
                is CreationFragment -> fragments[1] = it
                is MineFragment -> fragments[2] = it
            }
        }
        // Any other checked id, the home tab included, selects page 0.
        findViewById<RadioGroup>(R.id.bottomBar).setOnCheckedChangeListener { _, checkedId ->
            setFragment(
                when (checkedId) {
                    R.id.creationTab -> 1
                    R.id.mineTab -> 2
                    else -> 0
                }
            )
        }
        // On a recreated activity this shows the restored home page again rather than adding a
        // second one.
        setFragment(0)
    }

    // As HomeFragment does for its pages: each page is added once, then hidden and shown.
    private fun setFragment(index: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        // Every page made so far is hidden, so only the chosen one shows after the commit.
        fragments.forEach { it?.let(transaction::hide) }
        val fragment = fragments[index]
        if (fragment == null) {
            val created = when (index) {
                0 -> HomeFragment()
                1 -> CreationFragment()
                else -> MineFragment()
            }
            fragments[index] = created
            transaction.add(R.id.mainContainer, created)
        } else {
            transaction.show(fragment)
        }
        // commit is asynchronous, so a newly added page gets its view on a later pass of the main
        // looper.
        transaction.commit()
    }
}
