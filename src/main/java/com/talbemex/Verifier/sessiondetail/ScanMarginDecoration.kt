/*
 * Adds vertical spacing only around scan rows, which are identified by a view type equal to the
 * scan layout id; all other rows get no offset.
 */
package com.talbemex.Verifier.sessiondetail

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.R

class ScanMarginDecoration(context: Context): RecyclerView.ItemDecoration() {
    private val margin = context.resources.getDimensionPixelSize(R.dimen.margin_small)
    private val halfMargin = margin / 2

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val viewHolder = parent.getChildViewHolder(view)
        if (viewHolder.itemViewType == R.layout.session_detail_scan) {
            val pos = parent.getChildAdapterPosition(view)
            // The half margins on either side of a gap add up to one full margin between scans.
            // With a margin of 8, the first row gets a top of 8, inner rows get 4 above and 4
            // below, and the last row gets a bottom of 0.
            val top = if (pos == 0) margin else halfMargin
            val itemCount = parent.adapter?.itemCount
            val bottom = if (itemCount != null && pos == itemCount - 1) 0 else halfMargin
            outRect.set(0,top, 0, bottom)
        } else {
            outRect.set(0,0, 0, 0)
        }
    }

}
