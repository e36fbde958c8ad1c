/*
 * Fills one report row with the scans of a PdfScanCollection. For the scan at each position, it
 * inflates the ViewStub at that position under the row root. It then sets a downsampled image from
 * app storage, a numbered badge, and a title and subtitle read from the scan's payload. Each part
 * is skipped when its path, bitmap or target view is missing.
 */
package com.talbemex.Verifier.pdfreport

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.R
import com.talbemex.Verifier.detailcommon.BadgeDrawable
import com.talbemex.Verifier.util.getDisplayData
import com.talbemex.Verifier.util.getDisplayName
import com.talbemex.dms.payload.Payload

class PdfScanCollectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val root by lazy { itemView.findViewById<ViewGroup>(R.id.pdf_scan_item_root) }

    private val badgeSize by lazy { itemView.context.resources.getDimensionPixelSize(R.dimen.badge_size) }

    fun bind(model: PdfScanCollection) {
        model.scans.forEachIndexed { index, code ->
            val stub = root.getChildAt(index) as ViewStub
            val scanView = stub.inflate()
            val imageName = code.imgPath
            val cpmPath = code.cpmPath
            imageName?.run {
                // imgPath is relative to the app's private files directory.
                val path = "${itemView.context.filesDir.path}/$imageName"
                val options = BitmapFactory.Options()
                // Decodes at half width and height, a quarter of the pixels. A missing or
                // unreadable file gives null and leaves the image unset.
                options.inSampleSize = 2
                options.inMutable = true
                val bitmap: Bitmap? = BitmapFactory.decodeFile(path, options)
                bitmap?.run {
                    (scanView.findViewById<ImageView>(R.id.pdf_image)?.apply {
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        setImageBitmap(bitmap)
                    })
                }
            }

            // Badge numbers are 1-based: the scan at index 0 shows 1.
            val badge = BadgeDrawable(index + 1).apply {
                strokePaint.color = Color.BLACK
                fillPaint.color = Color.WHITE
                setBounds(0, 0, badgeSize, badgeSize)
            }

            (scanView.findViewById<ImageView>(R.id.pdf_badge)?.apply {
                setImageDrawable(badge)
            })

            cpmPath?.run {
                // The payload is built from the cpmPath string. The title shows its symbology's
                // display name and the subtitle its display data.
                val payload = Payload(this)
                (scanView.findViewById<TextView>(R.id.pdf_image_title)?.apply {
                    text = payload.symbology.getDisplayName()
                })
                (scanView.findViewById<TextView>(R.id.pdf_image_subtitle)?.apply {
                    text = payload.getDisplayData()
                })
            }
        }

    }
}
