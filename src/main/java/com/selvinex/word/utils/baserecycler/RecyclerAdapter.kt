/*
 * Each list item is bound through the subclass's bindData, into a view inflated from the layout
 * that getLayoutIdType picks. Item taps go to one optional listener.
 */
package com.selvinex.word.utils.baserecycler

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** An adapter over the caller's own list, which the caller refills and then notifies. */
abstract class RecyclerAdapter<T>(private val list: List<T>) : RecyclerView.Adapter<RecyclerViewHolder>() {

    private var onItemClick: ((item: T, position: Int) -> Unit)? = null

    abstract fun getLayoutIdType(viewType: Int): Int

    abstract fun bindData(holder: RecyclerViewHolder, item: T, position: Int)

    fun setOnItemClickListener(listener: (item: T, position: Int) -> Unit) {
        onItemClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RecyclerViewHolder(
        LayoutInflater.from(parent.context).inflate(getLayoutIdType(viewType), parent, false)
    )

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        val item = list[position]
        bindData(holder, item, position)
        // The listener is looked up at tap time, so one set after binding still fires; the item
        // and position passed are those of the last bind.
        holder.itemView.setOnClickListener { onItemClick?.invoke(item, position) }
    }

    override fun getItemCount() = list.size
}
