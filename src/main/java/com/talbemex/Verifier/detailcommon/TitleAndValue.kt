/*
 * Closed set of detail-row kinds, plain text or an image URL. Both expose a shared title and
 * value.
 */
package com.talbemex.Verifier.detailcommon

sealed class TitleAndValue(val title: String, val value: String) {
    data class Text(val textTitle: String, val textValue: String) : TitleAndValue(textTitle, textValue)
    data class ImageUrl(val imageTitle: String, val imageUrlValue: String) : TitleAndValue(imageTitle, imageUrlValue)
}
