/*
 * Wraps an item view with a typed view lookup and a shortcut that sets a TextView's text by id.
 */
package com.selvinex.word.utils.baserecycler

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class RecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun <T : View> findViewById(id: Int): T = itemView.findViewById(id)

    fun setText(id: Int, text: CharSequence?) {
        findViewById<TextView>(id).text = text
    }
}
