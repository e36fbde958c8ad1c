/*
 * Keeps two recognised resolver titles, one with " Experience" added; any other title, null
 * included, becomes "Mobile Experience".
 */
package com.talbemex.Verifier.sessiondetail

data class ResolverHeader(val resolverTitle: String?) : Header() {
    val mobileTitle: String? = when (resolverTitle) {
        "SmartLabel\u00ae" -> "$resolverTitle Experience"
        "GS1 Digital Link" -> resolverTitle
        else -> "Mobile Experience"
    }

}
