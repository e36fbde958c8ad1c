/*
 * Pairs a title with an image path for one detail-screen image row.
 */
package com.talbemex.Verifier.detailcommon

data class ImageAttribute(
        val title: String,
        val imagePath: String
)
