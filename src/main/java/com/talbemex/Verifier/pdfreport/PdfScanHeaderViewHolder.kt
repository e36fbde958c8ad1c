/*
 * Shows a section heading for a scan group by formatting the pdf_section_header string with the
 * header's index.
 */
package com.talbemex.Verifier.pdfreport

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.R

class PdfScanHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val scanSection by lazy { itemView.findViewById<TextView>(R.id.pdf_section_header) }

    fun bind(model: PdfScanHeader) {
        // The index is passed unchanged as the format argument.
        scanSection.text = itemView.resources.getString(R.string.pdf_section_header, model.index)
    }
}
