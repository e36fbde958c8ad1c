/*
 * Row holder for an Attribute that writes the attribute's name into its header text view, which is
 * looked up lazily on first use.
 */
package com.talbemex.Verifier.sessiondetail

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.R

class AttributeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val attributeHeader: TextView by lazy { itemView.findViewById(R.id.session_details_attribute) }

    fun bind(model: Attribute) {

        attributeHeader.text = model.name
    }
}
