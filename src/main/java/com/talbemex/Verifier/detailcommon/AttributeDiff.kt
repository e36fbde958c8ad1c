/*
 * Holds one attribute's compared values and derives which display section it belongs to, from the
 * overall match state and each value's own state.
 */
package com.talbemex.Verifier.detailcommon

import com.talbemex.matchlogic.Match

/**
 * Encapsulate Attribute Diff Info
 */
data class AttributeDiff(val attr : String,
                         val values : MutableList<AttributeValue>,
                         val matchStatus : Match.MatchState,
                         val codes: List<String>) {
    val section = when(matchStatus) {
        Match.MatchState.Match -> AttributeDiffStatus.Match
        Match.MatchState.PartialMatch,
        Match.MatchState.Mismatch -> {
            // Conflict if any value is Missing or Mismatch, so a PartialMatch whose values are all
            // Match still lands in Match.
            if (values.firstOrNull {
                        it.state == Match.AttributeMatchState.Missing ||
                        it.state == Match.AttributeMatchState.Mismatch
                    } != null) {
                AttributeDiffStatus.Conflict
            } else {
                AttributeDiffStatus.Match
            }
        }
        else -> AttributeDiffStatus.Incomplete
    }
}
