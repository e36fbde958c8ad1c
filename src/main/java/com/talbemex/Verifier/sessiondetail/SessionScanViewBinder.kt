/*
 * Binds SessionScan rows by creating a SessionScanViewHolder that holds the scan click listener
 * and passing each model to the holder's bind. The session_detail_scan layout id serves as this
 * binder's item type.
 */
package com.talbemex.Verifier.sessiondetail

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.R
import com.talbemex.Verifier.detailcommon.DetailItemViewBinder

class SessionScanViewBinder(private val scanClickListener: OnScanClickListener) :
    DetailItemViewBinder<SessionScan, SessionScanViewHolder>(SessionScan::class.java) {

    override fun createViewHolder(view: View): RecyclerView.ViewHolder =
        SessionScanViewHolder(view, scanClickListener)

    override fun bindViewHolder(model: SessionScan, viewHolder: SessionScanViewHolder) {
        viewHolder.bind(model)
    }

    override fun getItemType() = R.layout.session_detail_scan
}
