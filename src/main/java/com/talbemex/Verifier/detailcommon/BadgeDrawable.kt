/*
 * Draws a number inside a circle: a filled disc, a stroked ring, and the digits centered on the
 * drawable's bounds, all sized from the smaller side of the bounds. Alpha and color filter reach
 * only the stroke paint, which also draws the text, so the fill is left unchanged.
 */
package com.talbemex.Verifier.detailcommon

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import kotlin.math.min

class BadgeDrawable(private val number: Int) : Drawable() {
    val strokePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f
        typeface =
                Typeface.create("sans-serif-thin", Typeface.NORMAL)
    }
    val fillPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    override fun draw(canvas: Canvas) {
        val textBounds = Rect()
        val destCenterX = bounds.centerX()
        val destCenterY = bounds.centerY()
        // Radius is reduced by the stroke width so the ring stays inside the bounds; for example,
        // 40x30 bounds give 30 / 2 - 3 = 12, which also becomes the text size.
        val radius = min(bounds.width(), bounds.height()) / 2f - strokePaint.strokeWidth
        strokePaint.textSize = radius
        val text = number.toString()
        strokePaint.getTextBounds(text, 0, text.length, textBounds)
        val textWidth = strokePaint.measureText(text)
        val textHeight = textBounds.height().toFloat()
        canvas.drawCircle(destCenterX.toFloat(), destCenterY.toFloat(), radius, fillPaint)
        canvas.drawCircle(destCenterX.toFloat(), destCenterY.toFloat(), radius, strokePaint)
        // Baseline sits half the text height below center and x is shifted left by half the
        // measured width, so the digits are centered both ways.
        canvas.drawText(
                number.toString(),
                bounds.centerX() - textWidth / 2,
                bounds.centerY() + textHeight / 2,
                strokePaint)
    }

    override fun setAlpha(alpha: Int) {
        strokePaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        strokePaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun getIntrinsicWidth(): Int {
        return bounds.width()
    }

    override fun getIntrinsicHeight(): Int {
        return bounds.height()
    }
}
