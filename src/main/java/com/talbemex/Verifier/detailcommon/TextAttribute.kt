/*
 * Holds a title and an optional text shown as one detail row.
 */
package com.talbemex.Verifier.detailcommon

data class TextAttribute(
    val title: String,
    val text: String?
)
