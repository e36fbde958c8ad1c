/*
 * Shows a history entry's title and, when a timestamp exists, its date and time.
 */
package com.talbemex.Verifier.pdfreport

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talbemex.Verifier.R
import java.text.DateFormat
import java.util.Date

class PdfSessionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val title by lazy { itemView.findViewById<TextView>(R.id.session_title) }

    private val date by lazy { itemView.findViewById<TextView>(R.id.session_date) }


    fun bind(model: PdfSessionHeader) {
        title.text = model.title

        // The timestamp is read as epoch milliseconds and formatted with full date and full time
        // styles in the default locale. A null timestamp sets the date view to GONE, so it takes
        // no space.
        model.timestamp?.run {
            date.visibility = View.VISIBLE
            date.text =
                DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(Date(this))
        } ?: let { date.visibility = View.GONE  }
    }

}
