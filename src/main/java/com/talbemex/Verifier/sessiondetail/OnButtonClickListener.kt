package com.talbemex.Verifier.sessiondetail

/**
 * Callback for a single button press. No arguments are passed.
 */
interface OnButtonClickListener {

    /**
     * Invoked when the button is clicked.
     */
    fun onClick()
}
