package com.talbemex.Verifier.sessiondetail

/**
 * A section header row in the detail lists.
 */
data class Section(val header: Header)
