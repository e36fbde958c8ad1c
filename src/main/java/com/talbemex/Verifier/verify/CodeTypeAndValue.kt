/*
 * Pairs a code's type label and display value with its card code.
 */
package com.talbemex.Verifier.verify

import com.talbemex.Verifier.data.model.CardCode

data class CodeTypeAndValue(val type: String, val value: String, val code: CardCode)
