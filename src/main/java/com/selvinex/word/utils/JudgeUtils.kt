package com.selvinex.word.utils

import android.content.Context
import com.selvinex.lib_base.utils.SPUtil
import com.selvinex.word.activitys.PayActivity

object JudgeUtils {

    /**
     * The purchase check in front of every template: true when paid or while the one free try is
     * unused; otherwise it opens the pay screen and returns false.
     */
    fun BackgroundUtils(context: Context): Boolean {
        // A paid account always passes.
        if (SPUtil.getString(context, "pay_status", "pay_status_key") == "1") return true
        // Any tryout value but "1", null included, means the free try is still open.
        if (SPUtil.getString(context, "tryout", "") != "1") return true
        PayActivity.startActivity(context)
        return false
    }
}
