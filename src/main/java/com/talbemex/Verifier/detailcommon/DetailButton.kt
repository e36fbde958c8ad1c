/*
 * Model for a button row, carrying only its label's string resource.
 */
package com.talbemex.Verifier.detailcommon

import androidx.annotation.StringRes

data class DetailButton(@StringRes val textId: Int)
