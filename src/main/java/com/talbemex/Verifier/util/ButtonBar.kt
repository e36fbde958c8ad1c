/*
 * Compound view that inflates the button_bar layout into itself, holding three image buttons
 * (torch, signal sight, reset). Clicks on all three go to this view's onClick, which forwards them
 * by view id to the single ButtonBarAction set in action. The owner drives the look through the
 * properties, whose setters change the matching button's icon, content description, visibility or
 * enabled state before storing the value.
 */
package com.talbemex.Verifier.util

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import com.talbemex.Verifier.R

class ButtonBar(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), View.OnClickListener {

    interface ButtonBarAction {
        fun onTorchClick()
        fun onSignalSightClick()
        fun onResetClick()
    }

    private val torch: ImageButton
    private val signalSight: ImageButton
    private val reset: ImageButton
    /**
     * Nullable: clicks that arrive while no action is set are dropped.
     */
    var action: ButtonBarAction? = null

    /**
     * The false default is stored without running the setter, so the button keeps the layout's
     * icon until the property is assigned.
     */
    var isTorchOn: Boolean = false
        set(value) {
            torch.apply {
                if (value) {
                    setImageResource(R.drawable.ic_flash_on_24dp)
                    contentDescription = context.getString(R.string.access_torch_on)
                } else {
                    setImageResource(R.drawable.ic_flash_off_24dp)
                    contentDescription = context.getString(R.string.access_torch_off)
                }
            }
            field = value
        }

    var isTorchVisible: Boolean = true
        set(value) {
            torch.visibility = if (value) View.VISIBLE else View.GONE
            field = value
        }

    var isResetEnabled: Boolean = true
        set(value) {
            reset.isEnabled = value
            field = value
        }

    /**
     * Disabling also forces the off icon, but not the off content description, and leaves
     * isSignalSightOn unchanged. Enabling does not change the icon, so assign isSignalSightOn
     * afterwards to show the on icon again.
     */
    var isSignalSightEnabled: Boolean = true
        set(value) {
            if (!value) {
                signalSight.setImageResource(R.drawable.ic_signal_sight_off)
            }
            signalSight.isEnabled = value
            field = value
        }

    var isSignalSightOn: Boolean = false
        set(value) {
            signalSight.apply {
                if (value) {
                    setImageResource(R.drawable.ic_signal_sight_on)
                    contentDescription = context.getString(R.string.access_signal_sight_on)
                } else {
                    setImageResource(R.drawable.ic_signal_sight_off)
                    contentDescription = context.getString(R.string.access_signal_sight_off)
                }
            }
            field = value
        }

    init {
        // Passing this as the root attaches the inflated children to the bar. The three lookups
        // then depend on those ids existing in button_bar; the setters above use these fields.
        val root = inflate(context, R.layout.button_bar, this)
        torch = root.findViewById(R.id.torch_button)
        signalSight = root.findViewById(R.id.signal_sight_button)
        reset = root.findViewById(R.id.reset_button)

        torch.apply { setOnClickListener(this@ButtonBar) }
        signalSight.apply { setOnClickListener(this@ButtonBar) }
        reset.apply { setOnClickListener(this@ButtonBar) }
    }

    /**
     * Any other view id falls through the when and does nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.torch_button -> action?.onTorchClick()
            R.id.signal_sight_button -> action?.onSignalSightClick()
            R.id.reset_button -> action?.onResetClick()
        }
    }

}
