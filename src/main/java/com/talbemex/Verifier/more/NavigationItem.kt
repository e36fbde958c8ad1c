package com.talbemex.Verifier.more

import androidx.annotation.IdRes

/**
 * Navigation item that takes the user to an in-app fragment.
 */
data class NavigationItem(
    val navTitle: String,
    @IdRes val navDestination: Int
) : TappableMoreItem(navTitle)
