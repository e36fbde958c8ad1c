/*
 * Shows a Section's header title and hides the text view when the header has no title. The text is
 * colored from the header's color resource, or the default on-surface color when there is none.
 */
package com.talbemex.Verifier.sessiondetail

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.R

class SectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val header: TextView by lazy { itemView.findViewById(R.id.session_details_header) }

    fun bind(model: Section) {

        val title = model.header.getTitle()
        // The color resource is resolved against the current theme; null means the header has no
        // color of its own.
        val color = model.header.getColor()?.let {
            itemView.resources.getColor(it, itemView.context.theme)
        }

        header.apply {
            if (title == null) {
                visibility = View.GONE
            } else {
                text = title
                try {
                    setTextColor(color ?: context.getColor(R.color.on_surface))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                visibility = View.VISIBLE
            }
        }
    }
}
