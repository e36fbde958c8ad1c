/*
 * Draws a themed divider along the bottom of every attached RecyclerView child except the last one
 * laid out. The drawable is read once from the theme's listDivider attribute at construction. If
 * the theme lacks it, a warning is logged and onDraw draws nothing for this object's life.
 * Dividers are painted in onDraw, which runs before the children draw, and no extra item offsets
 * are added.
 */
package com.talbemex.Verifier.more

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.Log

import androidx.recyclerview.widget.RecyclerView

import kotlin.math.roundToInt

/**
 * Item decoration that draws a divider below all views except the last one.
 *
 * The standard [android.R.attr.listDivider] attribute must be set using the Theme
 * associated with this Context for it to be drawn.
 */
class SkipLastDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private var divider: Drawable? = null
    private val bounds = Rect()

    init {
        val array = context.obtainStyledAttributes(ATTRS)
        divider = array.getDrawable(0)
        if (divider == null) {
            Log.w(
                TAG,
                "@android:attr/listDivider was not set in the theme used for this " +
                        "ItemDecoration. Please set that attribute all call setDrawable()"
            )
        }
        // The TypedArray must be recycled after use; this runs whether or not a drawable was
        // found.
        array.recycle()
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (divider == null) return

        canvas.save()
        // Subtracting one leaves out the last child view: 6 attached children get dividers under
        // indexes 0–4, and one or zero children get none.
        val childCount = parent.childCount - 1
        if (childCount > 0) {
            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)

                parent.getDecoratedBoundsWithMargins(child, bounds)

                // The divider sits inside the bottom edge of the decorated bounds and follows the
                // child's translationY, so it moves with item animations.
                val bottom = bounds.bottom + child.translationY.roundToInt()
                val top = bottom - (divider?.intrinsicHeight ?: 0)
                divider?.setBounds(0, top, parent.width, bottom)
                divider?.draw(canvas)
            }
        }

        // Restoring balances the save above, so the canvas state is left as it was found.
        canvas.restore()
    }

    companion object {
        private val ATTRS = intArrayOf(android.R.attr.listDivider)
        private val TAG = SkipLastDecoration::class.java.name
    }
}
