package com.talbemex.Verifier.more

/**
 * An item shown in the More list.
 */
sealed class MoreItem(val title: String)
