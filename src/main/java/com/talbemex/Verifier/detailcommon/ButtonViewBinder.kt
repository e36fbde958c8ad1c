/*
 * Links DetailButton models to the delete-button row layout, whose resource id also serves as the
 * adapter's view type, and gives each created holder the shared click listener.
 */
package com.talbemex.Verifier.detailcommon

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.R
import com.talbemex.Verifier.sessiondetail.OnButtonClickListener

class ButtonViewBinder(private val buttonClickListener: OnButtonClickListener) : DetailItemViewBinder<DetailButton, ButtonViewHolder>(DetailButton::class.java) {
    override fun getItemType(): Int = R.layout.session_detail_delete_button

    override fun createViewHolder(view: View): RecyclerView.ViewHolder {
        return ButtonViewHolder(view, buttonClickListener)
    }

    override fun bindViewHolder(model: DetailButton, viewHolder: ButtonViewHolder) {
        viewHolder.bind(model)
    }
}
