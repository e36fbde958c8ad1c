package com.talbemex.Verifier.more

import android.content.Intent

/**
 * An item that opens up an external Intent. This lets the system figure out what to do with the
 * URL.
 */
data class ExternalLinkItem(
    val linkTitle: String,
    val linkSubtitle: String? = null,
    val action: () -> Intent
) : TappableMoreItem(linkTitle, subtitle = linkSubtitle)
