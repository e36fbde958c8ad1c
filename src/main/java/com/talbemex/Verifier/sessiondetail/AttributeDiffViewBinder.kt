/*
 * Builds an AttributeDiffViewHolder for each row view, passes each AttributeDiff to its bind, and
 * reports the layout id it was constructed with as the item type.
 */
package com.talbemex.Verifier.sessiondetail

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.detailcommon.DetailItemViewBinder

class AttributeDiffViewBinder(private val layoutId: Int) :
    DetailItemViewBinder<AttributeDiff, AttributeDiffViewHolder>(AttributeDiff::class.java) {

    override fun createViewHolder(view: View): RecyclerView.ViewHolder = AttributeDiffViewHolder(view)

    override fun bindViewHolder(model: AttributeDiff, viewHolder: AttributeDiffViewHolder) {
        viewHolder.bind(model)
    }

    override fun getItemType(): Int {
        return layoutId
    }
}
