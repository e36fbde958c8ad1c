package com.talbemex.Verifier.inspect

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.R

/**
 * Spaces the inspect card's data rows: a small margin at the sides, half a margin between rows and
 * a full one above the first and below the last row.
 */
class InspectMarginDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val margin = context.resources.getDimensionPixelSize(R.dimen.margin_small)
    private val halfMargin = margin / 2

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        if (parent.getChildViewHolder(view).itemViewType == R.layout.inspect_scan_data) {
            val pos = parent.getChildAdapterPosition(view)
            val itemCount = parent.adapter?.itemCount
            val top = if (pos == 0) margin else halfMargin
            val bottom = if (itemCount != null && pos == itemCount - 1) margin else halfMargin
            outRect.set(margin, top, margin, bottom)
        } else {
            outRect.set(0, 0, 0, 0)
        }
    }
}
