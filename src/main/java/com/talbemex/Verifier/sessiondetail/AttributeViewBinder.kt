/*
 * Builds an AttributeViewHolder for each row view, passes each Attribute to its bind, and reports
 * the constructor's layout id as the item type.
 */
package com.talbemex.Verifier.sessiondetail

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.detailcommon.DetailItemViewBinder

class AttributeViewBinder(val layoutId: Int) :
    DetailItemViewBinder<Attribute, AttributeViewHolder>(Attribute::class.java) {

    override fun createViewHolder(view: View): RecyclerView.ViewHolder = AttributeViewHolder(view)

    override fun bindViewHolder(model: Attribute, viewHolder: AttributeViewHolder) {
        viewHolder.bind(model)
    }

    override fun getItemType(): Int {
        return layoutId
    }
}
