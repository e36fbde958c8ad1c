package com.talbemex.Verifier.more

import android.content.Intent

/**
 * Click listener for items in the item list.
 * Each method represents a different type of click event.
 */
interface MoreItemClickListener {
    /**
     * Event for when an element has been clicked that will navigate to an in-app fragment.
     */
    fun onNavigationClick(destId: Int)

    /**
     * Event for when an element has been clicked that will launch an external intent.
     */
    fun onExternalLinkClick(intent: Intent)
}
