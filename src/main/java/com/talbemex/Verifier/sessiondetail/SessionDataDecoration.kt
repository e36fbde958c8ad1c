/*
 * Draws the theme's list divider over a RecyclerView around each row whose view type equals the
 * session_detail_diff layout id. The divider is read once at construction, and when it is missing
 * nothing is drawn. Each pass walks the attached children in order, placing a divider at the top
 * edge of each diff row and another at its bottom edge unless the following row is also a diff or
 * there is none.
 */
package com.talbemex.Verifier.sessiondetail

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.R
import kotlin.math.roundToInt

class SessionDataDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private var divider: Drawable? = null

    init {
        val styledAttributes = context.obtainStyledAttributes(ATTRS)
        divider = styledAttributes.getDrawable(0)
        if (divider == null) {
            Log.w(TAG, "@android:attr/listDivider was not set in the theme used for this ItemDecoration. Please set that attribute all call setDrawable()")
        }
        styledAttributes.recycle()
    }

    /**
     * Reused for every child on each pass; getDecoratedBoundsWithMargins overwrites it.
     */
    private val bounds = Rect()

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (divider == null) {
            return
        }

        canvas.save()

        // Find each session diff and draw a divider above and below it
        val childCount = parent.childCount
        val lastChildIndex = childCount - 1

        if (lastChildIndex >= 0) {
            var childIndex = 0
            while (true) {
                val child = parent.getChildAt(childIndex)
                // For the last child this index is past the end, so getChildAt returns null and
                // the lower divider is skipped.
                val nextChild = parent.getChildAt(childIndex + 1)

                // The adapter must report the layout resource id as the view type for this match
                // to succeed.
                if (parent.getChildViewHolder(child).itemViewType == R.layout.session_detail_diff) {
                    parent.getDecoratedBoundsWithMargins(child, bounds)
                    // Adding translationY keeps the divider with the row during animations, e.g.
                    // top 100 and translationY 2.4 give 102, and a 1px divider spans 102 to 103.
                    val top = bounds.top + child.translationY.roundToInt()
                    val bottom = top + (divider?.intrinsicHeight ?: 0 )
                    divider?.setBounds(0, top, parent.width, bottom)
                    divider?.draw(canvas)

                    // Do not draw below if there is no next child or the next child is a session diff also.
                    if (nextChild != null && parent.getChildViewHolder(nextChild).itemViewType != R.layout.session_detail_diff) {
                        val nextBottom = bounds.bottom + child.translationY.roundToInt()
                        // The lower divider sits inside the row, ending at its decorated bottom.
                        val nextTop = nextBottom - (divider?.intrinsicHeight ?: 0)
                        divider?.setBounds(0, nextTop, parent.width, nextBottom)
                        divider?.draw(canvas)
                    }
                }

                if (childIndex >= lastChildIndex) break
                childIndex++
            }
        }

        canvas.restore()
    }

    companion object {
        private val TAG: String = SessionDataDecoration::class.java.name
        private val ATTRS = intArrayOf(android.R.attr.listDivider)
    }
}
