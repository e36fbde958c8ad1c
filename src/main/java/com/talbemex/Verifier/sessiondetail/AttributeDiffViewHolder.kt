/*
 * Renders one AttributeDiff row: a group holds one numbered badge per scan index, followed by the
 * data view as its last child. bind strips the badges left by an earlier bind, adds new ones in
 * front of the data view, then sets the value text and a content description.
 */
package com.talbemex.Verifier.sessiondetail

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.R
import com.talbemex.Verifier.detailcommon.BadgeDrawable

class AttributeDiffViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val badgeSize by lazy { itemView.context.resources.getDimensionPixelSize(R.dimen.badge_size) }

    private val badgeGroup: ViewGroup by lazy { itemView.findViewById(R.id.diff_root) }

    private val dataView: TextView by lazy { itemView.findViewById(R.id.diff_data) }

    fun clearBadges() {
        // Removes every child except the last one, which is the data view.
        badgeGroup.removeViews(0, badgeGroup.childCount - 1)
    }

    fun bind(model: AttributeDiff) {

        // Remove the badges added by a previous bind, keeping the last child (the data view)
        if (badgeGroup.childCount > 1) {
            badgeGroup.removeViews(0, badgeGroup.childCount - 1)
        }

        val indices = model.indices
        // Each badge is inserted at index 0, so walking the indices backwards keeps them
        // ascending: for [1, 3], 3 is added first and then 1 goes in front of it.
        indices.reversed().forEach { index ->
            BadgeDrawable(index).apply {
                setBounds(0, 0, badgeSize, badgeSize)
                strokePaint.color = itemView.context.getColor(R.color.on_surface)
                fillPaint.color = itemView.context.getColor(R.color.surface)
            }.let { badgeDrawable ->
                ImageView(itemView.context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    setImageDrawable(badgeDrawable)
                    // Padding on the right side only, spacing each badge from the view after it.
                    setPadding(
                        0,
                        0,
                        itemView.context.resources.getDimensionPixelSize(R.dimen.badge_padding),
                        0
                    )
                }.also { badge ->
                    badgeGroup.addView(badge, 0)
                }
            }
        }

        dataView.text = model.data.value
        itemView.contentDescription = model.accessibilityIdentifier
    }
}
