package com.selvinex.word.utils

import android.content.Context

object CacheUtils {

    /** Deletes everything in the app's cache folder. */
    fun cleanInternalCache(context: Context) {
        // listFiles gives null when the folder is missing; nothing is deleted then.
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
