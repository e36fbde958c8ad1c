package com.talbemex.Verifier.sessiondetail

/**
 * An attribute name row in the session detail list.
 */
data class Attribute(val name: String)
