package com.talbemex.Verifier.verify

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import kotlin.math.min

class XDrawable : Drawable() {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    override fun onBoundsChange(bounds: Rect?) {
        // A tenth of the shorter side, and null bounds give 0. For example, bounds (0, 0, 100, 80)
        // or (10, 10, 110, 90) give a stroke of 8.
        val shorterSide = min(bounds?.width() ?: 0, bounds?.height() ?: 0)
        paint.strokeWidth = shorterSide * 0.1f
        super.onBoundsChange(bounds)
    }

    override fun draw(canvas: Canvas) {
        // Find left, top, right and bottom of X with appropriate lowest strokeWidth
        val padding = paint.strokeWidth / 2
        val left = bounds.left + padding
        val top = bounds.top + padding
        val right = bounds.right - padding
        val bottom = bounds.bottom - padding

        // Draw X
        val path = Path()
        path.moveTo(left, top)
        path.lineTo(right, bottom)
        // moveTo starts a second, separate line, so the two diagonals are not joined.
        path.moveTo(right, top)
        path.lineTo(left, bottom)
        canvas.drawPath(path, paint)
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Suppress("DeprecatedCallableAddReplaceWith")
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }
}
