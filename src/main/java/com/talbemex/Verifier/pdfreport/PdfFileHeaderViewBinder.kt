/*
 * Binds the stateless PdfFileHeader marker to a fixed row drawn from the header layout.
 */
package com.talbemex.Verifier.pdfreport

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.R
import com.talbemex.Verifier.detailcommon.DetailItemViewBinder

/** UI for the pdf file header */
internal class PdfFileHeaderViewBinder : DetailItemViewBinder<PdfFileHeader, PdfFileHeaderViewHolder>(PdfFileHeader::class.java) {
    override fun createViewHolder(view: View): RecyclerView.ViewHolder {
        return PdfFileHeaderViewHolder(view)
    }

    /**
     * Empty because the model carries no data, so the row shows its layout unchanged.
     */
    override fun bindViewHolder(model: PdfFileHeader, viewHolder: PdfFileHeaderViewHolder) {}

    override fun getItemType(): Int {
        return R.layout.pdf_file_header
    }
}
