/*
 * Binds one SessionScan to a recycled list row. It loads the scan's stored image into a rounded
 * thumbnail with a numbered badge, fills the title and subtitle from the decoded payload, and
 * routes row clicks to the listener with the scan's id. Views and the badge size are looked up
 * lazily on first use and cached for the holder's lifetime.
 */
package com.talbemex.Verifier.sessiondetail

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talbemex.Verifier.R
import com.talbemex.Verifier.detailcommon.BadgeDrawable
import com.talbemex.Verifier.util.getDisplayData
import com.talbemex.Verifier.util.getDisplayName
import com.talbemex.Verifier.util.loadImage

class SessionScanViewHolder(itemView: View, private val scanClickListener: OnScanClickListener) :
    RecyclerView.ViewHolder(itemView) {

    private val badgeSize: Int by lazy {
        itemView.context.resources.getDimensionPixelSize(R.dimen.badge_size)
    }

    private val badgeImageView: ImageView by lazy {
        itemView.findViewById(R.id.scan_badge)
    }

    private val thumbnailImageView: ImageView by lazy {
        itemView.findViewById(R.id.scan_thumbnail)
    }

    private val title: TextView by lazy {
        itemView.findViewById(R.id.scan_title)
    }

    private val subtitle: TextView by lazy {
        itemView.findViewById(R.id.scan_subtitle)
    }

    fun bind(model: SessionScan) {
        // The badge number is 1-based, taken from the adapter position at bind time, so the row at
        // position 0 shows badge 1.
        val badgeId = adapterPosition + 1
        val historyCode = model.historyCode

        thumbnailImageView.clipToOutline = true

        historyCode.imgPath?.let {
            thumbnailImageView.loadImage(
                path = "file://${itemView.context.filesDir.path}/$it",
                placeholderResId = R.drawable.placeholder_banner
            )

            // A fresh badge is built on every bind, sized as a badgeSize square and coloured from
            // the surface colours.
            val newDrawable = BadgeDrawable(badgeId).apply {
                setBounds(0, 0, badgeSize, badgeSize)
                strokePaint.color = itemView.context.getColor(R.color.on_surface)
                fillPaint.color = itemView.context.getColor(R.color.surface)
            }
            badgeImageView.setImageDrawable(newDrawable)

            thumbnailImageView.contentDescription = "Scan $badgeId"
        } ?: run {
            // Without an image, a recycled row drops the thumbnail, badge and description it showed.
            thumbnailImageView.loadImage(path = null)
            badgeImageView.setImageDrawable(null)
            thumbnailImageView.contentDescription = null
        }

        // With no payload, both text views are cleared so a recycled row does not keep the
        // previous scan's text.
        historyCode.payload?.let { payload ->
            val symbology = payload.symbology
            title.text = symbology.getDisplayName()
            subtitle.text = payload.getDisplayData()
        } ?: run {
            title.text = null
            subtitle.text = null
        }

        // The listener is replaced on each bind, so a click opens the scan bound most recently.
        itemView.setOnClickListener {
            scanClickListener.openScanDetails(model.historyCode.id)
        }
    }
}
