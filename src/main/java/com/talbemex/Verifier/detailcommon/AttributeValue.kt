package com.talbemex.Verifier.detailcommon

import com.talbemex.matchlogic.Match

data class AttributeValue(
        val data: Any?) {
    val payloads = mutableListOf<String>() // First content payload is the first record with this value
    var state = Match.AttributeMatchState.Match

    fun update(cpmPath: String, inState: Match.AttributeMatchState) {
        // State only rises in its ordering; the path is recorded even when the state stays.
        if (inState >= state) {
            state = inState // keep the higher state
        }
        payloads.add(cpmPath)
    }
}
