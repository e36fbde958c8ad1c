/*
 * Adapts TextAttribute models to RecyclerView rows. It creates a TextAttributeViewHolder, hands
 * binding to it, and reports the layout id it was given as the item type.
 */
package com.talbemex.Verifier.detailcommon

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class TextAttributeViewBinder(val layoutId: Int) : DetailItemViewBinder<TextAttribute, TextAttributeViewHolder>(TextAttribute::class.java) {

    override fun createViewHolder(view: View): RecyclerView.ViewHolder = TextAttributeViewHolder(view)

    override fun bindViewHolder(model: TextAttribute, viewHolder: TextAttributeViewHolder) {
        viewHolder.bind(model)
    }

    override fun getItemType(): Int = layoutId
}
