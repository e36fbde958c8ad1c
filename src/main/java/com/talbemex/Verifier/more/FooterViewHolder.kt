/*
 * Holds the footer row and fills its title TextView once, when the holder is created, with the
 * version_string format and fixed literal arguments; the adapter never rebinds it, and a layout
 * without that TextView is skipped silently.
 */
package com.talbemex.Verifier.more

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talbemex.Verifier.R

/**
 * Footer ViewHolder.
 *
 * Shows the application version number.
 */
class FooterViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    init {
        view.findViewById<TextView>(R.id.more_footer_title)?.apply {
            text = context.getString(
                R.string.version_string,
                "3.1",
                895
            )
        }
    }
}
