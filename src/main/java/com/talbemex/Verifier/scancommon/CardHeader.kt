/*
 * Data for a card's header: a title and subtitle as string resources, a progress percentage, and
 * an optional progress color resource.
 */
package com.talbemex.Verifier.scancommon

import androidx.annotation.ColorRes
import androidx.annotation.StringRes

data class CardHeader(
    @StringRes val titleId: Int,
    @StringRes val subtitleId: Int,
    val progressPercent: Int,
    @ColorRes val progressColor: Int?
)
