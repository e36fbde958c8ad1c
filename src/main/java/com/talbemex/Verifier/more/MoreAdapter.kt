/*
 * Turns the More items into RecyclerView rows and adds one footer row after the last item.
 * Positions below data.size become tappable rows bound from data, and the position equal to
 * data.size becomes the footer. View types are layout resource ids, so creation inflates the view
 * type directly. Clicks go to the MoreItemClickListener as either a destination id or an Intent
 * built at click time.
 */
package com.talbemex.Verifier.more

import android.view.LayoutInflater
import android.view.View.OnClickListener
import android.view.ViewGroup

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

import com.talbemex.Verifier.R

/**
 * RecyclerView adapter for the More list.
 *
 * Has a footer section in which the application version number is shown.
 */
class MoreAdapter(
    val data: List<MoreItem>,
    private val clickListener: MoreItemClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        @LayoutRes
        const val ITEM_VIEW_TYPE_TAPPABLE = R.layout.more_item_content

        @LayoutRes
        const val ITEM_VIEW_TYPE_FOOTER = R.layout.more_item_footer
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return inflater.inflate(viewType, parent, false).let {
            when (viewType) {
                ITEM_VIEW_TYPE_TAPPABLE -> TappableViewHolder(it)
                ITEM_VIEW_TYPE_FOOTER -> FooterViewHolder(it)
                else -> throw IllegalArgumentException("Unknown view type")
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With 5 items, positions 0–4 are tappable and position 5, equal to data.size, is the
        // footer.
        return when (position) {
            data.size -> ITEM_VIEW_TYPE_FOOTER
            else -> ITEM_VIEW_TYPE_TAPPABLE
        }
    }

    /**
     * An empty list yields 0 rows, so a footer is never shown on its own; otherwise one extra row
     * holds the footer, so 5 items give 6 rows.
     */
    override fun getItemCount(): Int = data.takeUnless { it.isEmpty() }?.let { it.size + 1 } ?: 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Footer holders are skipped here because FooterViewHolder sets its own text when it is
        // constructed.
        if (holder is TappableViewHolder) {
            val item = data[position] as TappableMoreItem
            val listener = createOnClickListener(item)

            holder.bind(item, listener)
        }
    }

    private fun createOnClickListener(item: TappableMoreItem): OnClickListener {
        // The when covers every subclass of the sealed TappableMoreItem; action() runs inside the
        // listener, so a new Intent is built on each tap.
        return when (item) {
            is NavigationItem -> OnClickListener { clickListener.onNavigationClick(item.navDestination) }
            is ExternalLinkItem -> OnClickListener { clickListener.onExternalLinkClick(item.action()) }
        }
    }
}
