/*
 * Shows one image row whose title appears only after the image at the given path loads; a failed
 * load hides both views, so the row shows nothing.
 */
package com.talbemex.Verifier.detailcommon

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.R
import com.talbemex.Verifier.util.loadImage
import com.squareup.picasso.Callback

class ImageAttributeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val title by lazy { itemView.findViewById<TextView>(R.id.scan_detail_title) }
    private val imageView by lazy { itemView.findViewById<ImageView>(R.id.scan_detail_resolver_image) }

    fun bind(model: ImageAttribute) {
        // Views keep their previous visibility and title until the load reports back, because both
        // are changed only in the callback.
        imageView.loadImage(model.imagePath, callback = object : Callback {
            override fun onSuccess() {
                imageView.visibility = View.VISIBLE
                title.visibility = View.VISIBLE
                title.text = model.title
            }

            override fun onError() {
                imageView.visibility = View.GONE
                title.visibility = View.GONE
            }
        })
    }
}
