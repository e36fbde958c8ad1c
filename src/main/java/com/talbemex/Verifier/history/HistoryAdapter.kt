/*
 * Binds paged history sessions to list rows and mirrors a HistorySelector's state in each row's
 * selected flag. Row taps and long presses go to the selector, which calls back
 * onSelectionChanged. That callback finds the row by session id and requests a partial rebind that
 * carries a selector payload. The payload path refreshes the selected state, while a full bind
 * also sets the title, subtitle, thumbnail and date. While no selector is assigned, clicks do
 * nothing and every row shows as unselected.
 */
package com.talbemex.Verifier.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.R
import com.talbemex.Verifier.data.model.HistorySession
import com.talbemex.Verifier.util.loadImage
import java.text.SimpleDateFormat

class HistoryAdapter : PagedListAdapter<HistorySession, HistoryAdapter.ViewHolder>(DIFF_CALLBACK),
    HistorySelector.SelectionCallback {

    /**
     * Assigning a non-null selector registers this adapter as its observer, so selection toggles
     * come back through onSelectionChanged.
     */
    var selector: HistorySelector? = null
        set(value) {
            value?.apply { addObserver(this@HistoryAdapter) }
            field = value
        }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imgView = itemView.findViewById<ImageView>(R.id.history_thumbnail)
        private val titleView = itemView.findViewById<TextView>(R.id.history_title)
        private val subtitleView = itemView.findViewById<TextView>(R.id.history_subtitle)
        private val dateView = itemView.findViewById<TextView>(R.id.history_date)

        fun bind(clickListener: View.OnClickListener, longClickListener: View.OnLongClickListener, item: HistorySession?) {
            itemView.setOnClickListener(clickListener)
            itemView.setOnLongClickListener(longClickListener)
            // A null item or missing selector leaves the row unselected.
            bindSelector(selector?.isSelected(item?.sessionId) ?: false)
            titleView.text = item?.getTitle()
            subtitleView.text = item?.getSubtitle()
            imgView.clipToOutline = true
            // The thumbnail path is relative to the app's private files directory and is turned
            // into a file URL here.
            imgView.loadImage("file://${itemView.context.filesDir.path}/${item?.getImagePath()}", placeholderResId = R.drawable.placeholder_banner)

            // The date is set only when a timestamp exists, formatted in the default locale's date
            // and time style; otherwise it is cleared.
            item?.timestamp?.apply {
                val date = java.util.Date(this)
                dateView.text = SimpleDateFormat.getInstance().format(date)
            } ?: run { dateView.text = null }
        }

        fun bindSelector(isSelected: Boolean) {
            itemView.isSelected = isSelected
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.history_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(createOnClickListener(item?.sessionId), createOnLongClickListener(item?.sessionId), item)
    }

    /**
     * Only the first payload is checked; a selector payload re-reads the selected state without
     * touching the other views.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (!payloads.isNullOrEmpty()) {
            if (payloads[0] == PAYLOAD_SELECTOR) {
                val item = getItem(position)
                holder.bindSelector(selector?.isSelected(item?.sessionId) ?: false)
            }
        }

        // The base implementation forwards to the two-argument onBindViewHolder, so the full bind
        // also runs here.
        super.onBindViewHolder(holder, position, payloads)
    }

    override fun onSelectionChanged(key: String) {
        notifySelection(key)
    }

    fun getItemAt(position: Int): HistorySession? {
        return getItem(position)
    }

    /**
     * Linear scan of the current list by session id; returns -1 when the list is null or empty, or
     * when no item matches.
     */
    private fun getPosition(id: String?): Int {
        if (currentList.isNullOrEmpty()) {
            return -1
        }

        currentList?.apply {
            var pos = 0
            for (item in this) {
                if (item.sessionId == id) {
                    return pos
                } else {
                    ++pos
                }
            }
        }

        return -1
    }


    /**
     * A tap adds the id without forcing tracking: outside selection mode the selector reports it
     * as an item click, and inside selection mode it toggles the id.
     */
    private fun createOnClickListener(id: String?): View.OnClickListener {
        return View.OnClickListener {
            selector?.add(id)
        }
    }

    /**
     * A long press forces tracking on, so it always toggles selection; returning true consumes the
     * event so no tap follows.
     */
    private fun createOnLongClickListener(id: String?): View.OnLongClickListener {
        return View.OnLongClickListener {
            selector?.add(id, true)
            true
        }
    }

    private fun notifySelection(key: String) {
        notifyItemChanged(getPosition(key), PAYLOAD_SELECTOR)
    }

    companion object {
        /**
         * Rows are matched by sessionId and redrawn only when equals reports a content difference.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<HistorySession>() {
            override fun areItemsTheSame(oldItem: HistorySession, newItem: HistorySession): Boolean {
                return oldItem.sessionId == newItem.sessionId
            }

            override fun areContentsTheSame(oldItem: HistorySession, newItem: HistorySession): Boolean {
                return oldItem == newItem
            }
        }

        private const val PAYLOAD_SELECTOR = "selector"
    }
}
