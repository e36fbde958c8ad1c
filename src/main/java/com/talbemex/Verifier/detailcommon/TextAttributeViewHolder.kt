/*
 * Holds the title and value TextViews of one detail row, looked up lazily by id on first bind. A
 * null model text leaves the value view empty.
 */
package com.talbemex.Verifier.detailcommon

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.R

class TextAttributeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val attribute: TextView by lazy { itemView.findViewById(R.id.scan_detail_title) }
    private val value: TextView by lazy { itemView.findViewById(R.id.scan_detail_value) }

    fun bind(model: TextAttribute) {
        attribute.text = model.title
        value.text = model.text
    }

}
