package com.talbemex.Verifier.more

/**
 * An item which can be tapped in the list.
 */
sealed class TappableMoreItem(
    tapTitle: String,
    val subtitle: String? = null
) : MoreItem(tapTitle)
