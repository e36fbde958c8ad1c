/*
 * Binds a tappable list row in a RecyclerView: its title, an optional subtitle and a click
 * listener on the whole row.
 */
package com.talbemex.Verifier.more

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.R

class TappableViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView by lazy {
        itemView.findViewById<TextView>(R.id.more_content_title)
    }
    val subtitle: TextView by lazy {
        itemView.findViewById<TextView>(R.id.more_content_subtitle)
    }

    fun bind(item: TappableMoreItem, clickListener: View.OnClickListener) {
        title.text = item.title
        // Visibility is set on both branches because holders are recycled; a null subtitle uses
        // GONE, so it takes no space.
        if (item.subtitle != null) {
            subtitle.text = item.subtitle
            subtitle.visibility = View.VISIBLE
        } else {
            subtitle.visibility = View.GONE
        }
        itemView.setOnClickListener(clickListener)
    }
}
