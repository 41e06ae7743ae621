package com.selvinex.word.utils

import android.app.Activity

/** The open activities, so that log-out can close them all. */
object ActivityManager {

    private val activities = ArrayList<Activity>()

    fun add(activity: Activity) {
        activities.add(activity)
    }

    fun remove(activity: Activity) {
        activities.remove(activity)
    }

    fun exit() {
        // Finishing works on a copy, so removals from the list cannot upset the loop.
        ArrayList(activities).forEach { it.finish() }
        activities.clear()
    }
}
