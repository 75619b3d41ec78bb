/*
 * Binds the Mine page's bottom menu entries to rows, one title per row. A row click is reported
 * with its adapter position to the single listener set through setOnItemClickListener. A null list
 * means zero rows.
 */
package com.galrafen.wangw.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galrafen.wangw.R
import com.galrafen.wangw.listener.ItemClickListener
import com.galrafen.wangw.net.response.MineInfoResponseEntity.DatasBean.MenuBean.BottomBean

/** The Mine page's bottom list: one title a row. */
class BottomMenuAdapter(
    private val context: Context?,
    private val items: List<BottomBean>?
) : RecyclerView.Adapter<BottomMenuAdapter.Holder>() {

    private var listener: ItemClickListener? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.item_bottom_menu_title)
    }

    fun setOnItemClickListener(listener: ItemClickListener) {
        this.listener = listener
    }

    /**
     * A null context falls back to the parent view's own context for inflating.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context ?: parent.context).inflate(R.layout.item_bottom_menu, parent, false))

    override fun getItemCount() = items?.size ?: 0

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.title.text = items?.get(position)?.title
        // adapterPosition is read at click time rather than bind time, so it follows rows that
        // moved since binding; with no listener set the click is ignored.
        holder.itemView.setOnClickListener { listener?.onItemClick(it, holder.adapterPosition) }
    }
}
