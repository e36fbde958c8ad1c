package com.talbemex.Verifier.sessiondetail

/**
 * Interface used for notifying callers when the user clicks on a particular scan (codeId).
 */
interface OnScanClickListener {

    /**
     * Invoked when a scan is clicked.
     *
     * @param codeId id of the clicked scan
     */
    fun openScanDetails(codeId: Int)
}
