/*
 * Connects PdfScanCollection models to the pdf_scan_collection layout. The layout id is the
 * adapter's view type, views are wrapped in PdfScanCollectionViewHolder, and the whole collection
 * is handed to it.
 */
package com.talbemex.Verifier.pdfreport

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.R
import com.talbemex.Verifier.detailcommon.DetailItemViewBinder

class PdfScanCollectionViewBinder :
    DetailItemViewBinder<PdfScanCollection, PdfScanCollectionViewHolder>(PdfScanCollection::class.java) {
    override fun getItemType(): Int = R.layout.pdf_scan_collection

    override fun createViewHolder(view: View): RecyclerView.ViewHolder = PdfScanCollectionViewHolder(view)

    override fun bindViewHolder(model: PdfScanCollection, viewHolder: PdfScanCollectionViewHolder) =
        viewHolder.bind(model)
}
