/*
 * Binds PdfSessionHeader models to the pdf_session_title layout. The adapter uses that layout id
 * both to inflate the row and to look up this binder, and the holder fills in the title and date.
 */
package com.talbemex.Verifier.pdfreport

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.R
import com.talbemex.Verifier.detailcommon.DetailItemViewBinder

class PdfSessionHeaderViewBinder : DetailItemViewBinder<PdfSessionHeader, PdfSessionHeaderViewHolder>(PdfSessionHeader::class.java) {
    override fun getItemType(): Int = R.layout.pdf_session_title

    override fun createViewHolder(view: View): RecyclerView.ViewHolder = PdfSessionHeaderViewHolder(view)

    override fun bindViewHolder(model: PdfSessionHeader, viewHolder: PdfSessionHeaderViewHolder) = viewHolder.bind(model)

}
