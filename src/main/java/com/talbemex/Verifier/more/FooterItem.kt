package com.talbemex.Verifier.more

/**
 * Simple footer that holds the application version.
 */
data class FooterItem(
    val footerTitle: String
) : MoreItem(footerTitle)
