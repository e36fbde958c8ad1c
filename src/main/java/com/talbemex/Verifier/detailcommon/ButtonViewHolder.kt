/*
 * Row holder that looks up its button once on first use, sets the label from the model's string
 * resource and forwards clicks to the listener without passing the model.
 */
package com.talbemex.Verifier.detailcommon

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.R
import com.talbemex.Verifier.sessiondetail.OnButtonClickListener

class ButtonViewHolder(itemView: View, private val buttonClickListener: OnButtonClickListener) : RecyclerView.ViewHolder(itemView) {
    private val button by lazy { itemView.findViewById<Button>(R.id.session_details_delete) }

    fun bind(model: DetailButton) {
        button.text = itemView.context.getString(model.textId)
        button.setOnClickListener { buttonClickListener.onClick() }
    }
}
