/*
 * Binds PdfScanHeader models to the pdf_scan_header layout, whose resource id is also the view
 * type the report adapter uses to inflate it and to find this binder again.
 */
package com.talbemex.Verifier.pdfreport

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.R
import com.talbemex.Verifier.detailcommon.DetailItemViewBinder

class PdfScanHeaderViewBinder :
    DetailItemViewBinder<PdfScanHeader, PdfScanHeaderViewHolder>(PdfScanHeader::class.java) {
    override fun getItemType(): Int = R.layout.pdf_scan_header

    override fun createViewHolder(view: View): RecyclerView.ViewHolder = PdfScanHeaderViewHolder(view)

    override fun bindViewHolder(model: PdfScanHeader, viewHolder: PdfScanHeaderViewHolder) = viewHolder.bind(model)
}
