/*
 * Base for per-model binders: each supplies a layout id used as the view type, creates and binds
 * holders, and may clean up on recycle.
 */
package com.talbemex.Verifier.detailcommon

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class DetailItemViewBinder<M : Any, VH : RecyclerView.ViewHolder>(private val model: Class<out M>) {
    abstract fun getItemType(): Int
    abstract fun createViewHolder(view: View): RecyclerView.ViewHolder
    abstract fun bindViewHolder(model: M, viewHolder: VH)
    fun getModel() = model
    open fun onViewRecycled(viewHolder: VH) {}
}
