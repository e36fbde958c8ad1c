/*
 * Section header variants: each variant supplies its own title, and only SessionDetailHeader has a
 * color, taken from its diff status.
 */
package com.talbemex.Verifier.sessiondetail

sealed class Header {
    fun getTitle(): String? = when (this) {
        is SessionDetailHeader -> diffStatus.title
        is PayloadDetailHeader -> "Scan Details"
        is ResolverHeader -> this.mobileTitle
    }

    fun getColor(): Int? = when (this) {
        is SessionDetailHeader -> diffStatus.color
        else -> null
    }
}
