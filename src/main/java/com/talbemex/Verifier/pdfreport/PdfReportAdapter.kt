/*
 * Feeds a mixed list of report models to a list view by looking up a binder for each item's exact
 * class, from the binders given at construction. A binder's layout resource id also serves as the
 * view type. getView inflates that layout, finds the same binder again by that id, wraps the view
 * in the binder's holder and binds the item to it.
 */
package com.talbemex.Verifier.pdfreport

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.detailcommon.DetailItemViewBinder

/**
 * This adapter is specifically regulated to report entries
 */
class PdfReportAdapter(
    val context: Context,
    val data: List<Any>,
    vararg binders: DetailItemViewBinder<*, *>
) : BaseAdapter() {

    /**
     * Keyed by each binder's getModel class. If two binders report the same class, the later one
     * in the vararg replaces the earlier one.
     */
    val table: Map<Class<*>, DetailItemViewBinder<Any, in RecyclerView.ViewHolder>> =
        mutableMapOf<Class<*>, DetailItemViewBinder<Any, in RecyclerView.ViewHolder>>().apply {
            binders.forEach { put(it.getModel(), it as DetailItemViewBinder<Any, in RecyclerView.ViewHolder>) }
        }

    /**
     * Reverse index from layout id to binder, built from table so only binders kept there appear.
     */
    val viewTypeToBinders =
        mutableMapOf<Int, DetailItemViewBinder<Any, in RecyclerView.ViewHolder>>().apply {
            table.forEach { put(it.value.getItemType(), it.value) }
        }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val res = getItemViewType(position)
        // convertView is not reused, so every call inflates and binds a fresh view and holder.
        val view = LayoutInflater.from(context).inflate(res, parent, false)
        val binder =
            viewTypeToBinders[res] ?: throw IllegalArgumentException("Can't find binder for ${parent?.context?.resources?.getResourceEntryName(res)}")
        binder.bindViewHolder(getItem(position), binder.createViewHolder(view))
        return view
    }

    override fun getItem(position: Int): Any = data[position]

    /**
     * Matches the item's runtime class exactly, so a subclass of a registered model throws. For
     * example, a PdfScanHeader item yields R.layout.pdf_scan_header.
     */
    override fun getItemViewType(position: Int): Int =
        (table[data[position].javaClass])?.getItemType()
            ?: throw IllegalArgumentException("Don't know how to use this class: ${data[position].javaClass}")

    override fun getCount(): Int = data.size

    override fun getItemId(position: Int): Long = position.toLong()
}
