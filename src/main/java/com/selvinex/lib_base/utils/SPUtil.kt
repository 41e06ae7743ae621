package com.selvinex.lib_base.utils

import android.content.Context

object SPUtil {

    /** Saves the value under key in the preferences file name; null removes it. */
    fun save(context: Context, name: String, key: String, value: String?) {
        val editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
        if (value == null) editor.remove(key) else editor.putString(key, value)
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getString right after sees the new value.
        editor.apply()
    }

    /**
     * Null when the key was never saved or was removed by saving null.
     */
    fun getString(context: Context, name: String, key: String): String? =
        context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, null)
}
