/*
 * Builds a SectionHeaderViewHolder for each row view, passes each Section to its bind, and reports
 * the constructor's layout id as the item type.
 */
package com.talbemex.Verifier.sessiondetail

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.detailcommon.DetailItemViewBinder

class SectionHeaderViewBinder(val layoutId: Int) :
    DetailItemViewBinder<Section, SectionHeaderViewHolder>(Section::class.java) {

    override fun createViewHolder(view: View): RecyclerView.ViewHolder = SectionHeaderViewHolder(view)

    override fun bindViewHolder(model: Section, viewHolder: SectionHeaderViewHolder) {
        viewHolder.bind(model)
    }

    override fun getItemType(): Int {
        return layoutId
    }
}
