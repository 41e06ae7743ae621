/*
 * Sets a RecyclerView's layout manager: either a vertical, non-reversed list or a grid with the
 * given span count.
 */
package com.selvinex.word.utils

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

object RecyUtils {

    fun setRyLayoutManagerVer(recyclerView: RecyclerView, context: Context) {
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
    }

    fun setRyLaSpanCount(recyclerView: RecyclerView?, context: Context, spanCount: Int) {
        // A null RecyclerView is skipped by the safe call.
        recyclerView?.layoutManager = GridLayoutManager(context, spanCount)
    }
}
