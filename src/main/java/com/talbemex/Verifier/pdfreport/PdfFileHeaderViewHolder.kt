/*
 * Plain holder for the header row view that keeps no extra references.
 */
package com.talbemex.Verifier.pdfreport

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class PdfFileHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
