/*
 * Adds spacing and dividers to the scan detail list. Data and image rows get the normal margin,
 * and a divider is drawn at the bottom of a data or image row that sits directly above a header.
 * Rows are told apart by their view type, which is compared against layout resource ids. If the
 * theme sets no list divider, there is no spacing and no drawing.
 */
package com.talbemex.Verifier.scandetail

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.talbemex.Verifier.R

import kotlin.math.roundToInt

class ScanDataDecoration(context: Context) : RecyclerView.ItemDecoration() {

    companion object {
        private val TAG = ScanDataDecoration::class.java.name
        /**
         * Only one attribute is requested, so the divider is read at index 0.
         */
        private val ATTRS: IntArray = intArrayOf(android.R.attr.listDivider)
    }

    private val margin: Int = context.resources.getDimensionPixelSize(R.dimen.margin_normal)
    private val bounds = Rect()

    private var divider: Drawable? = null

    init {
        context.obtainStyledAttributes(ATTRS).apply {
            divider = getDrawable(0)

            if (divider == null) {
                Log.w(
                    TAG, "@android:attr/listDivider was not set in the theme used for this " +
                        "ItemDecoration. Please set that attribute all call setDrawable()"
                )
            }
            // A TypedArray must be recycled once it has been read.
            recycle()
        }
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        if (divider == null) {
            outRect.set(0, 0, 0, 0)
            return
        }

        // Data and image rows get a bottom margin, plus a top margin when the item just before in
        // the adapter is a header.
        val position = parent.getChildAdapterPosition(view)
        when (parent.getChildViewHolder(view).itemViewType) {
            R.layout.scan_detail_data,
            R.layout.scan_detail_image -> outRect.set(
                0,
                if (position > 0 && parent.adapter?.getItemViewType(position - 1) == R.layout.detail_header) margin else 0,
                0,
                margin
            )
            else -> outRect.set(0, 0, 0, 0)
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (divider == null) {
            return
        }

        canvas.save()
        val childCount = parent.childCount

        if (childCount > 0) {
            for (i in 0 until childCount) {
                val childAt = parent.getChildAt(i)
                // getChildAt gives null past the last child, so the last visible row gets no
                // divider even if a header follows off screen.
                val nextChild = parent.getChildAt(i + 1)

                if ((parent.getChildViewHolder(childAt).itemViewType == R.layout.scan_detail_data ||
                        parent.getChildViewHolder(childAt).itemViewType == R.layout.scan_detail_image) &&
                    nextChild != null &&
                    parent.getChildViewHolder(nextChild).itemViewType == R.layout.detail_header
                ) {
                    parent.getDecoratedBoundsWithMargins(childAt, bounds)

                    // Adding translationY keeps the divider with the row while it animates.
                    val bottom = bounds.bottom + childAt.translationY.roundToInt()
                    // The divider is aligned to the bottom edge of the row's decorated bounds and
                    // spans the full parent width, ignoring padding.
                    val top = bottom - (divider?.intrinsicHeight ?: 0)

                    divider?.setBounds(0, top, parent.width, bottom)
                    divider?.draw(canvas)
                }
            }
        }

        canvas.restore()
    }
}
