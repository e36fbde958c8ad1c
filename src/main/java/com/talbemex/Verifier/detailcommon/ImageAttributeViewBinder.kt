/*
 * Connects ImageAttribute items to ImageAttributeViewHolder: it creates the holder from a view,
 * delegates binding to it, and uses the scan_detail_image layout id as its item type.
 */
package com.talbemex.Verifier.detailcommon

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.R

class ImageAttributeViewBinder :
    DetailItemViewBinder<ImageAttribute, ImageAttributeViewHolder>(ImageAttribute::class.java) {
    override fun createViewHolder(view: View): RecyclerView.ViewHolder = ImageAttributeViewHolder(view)

    override fun bindViewHolder(model: ImageAttribute, viewHolder: ImageAttributeViewHolder) {
        viewHolder.bind(model)
    }

    override fun getItemType() = R.layout.scan_detail_image
}
