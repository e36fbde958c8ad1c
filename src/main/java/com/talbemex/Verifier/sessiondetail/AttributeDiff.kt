/*
 * Pairs a payload with its diff status, deriving 1-based scan numbers and a description like
 * "<status>, <name> is <value> in scan 1 and 3".
 */
package com.talbemex.Verifier.sessiondetail

import com.talbemex.Verifier.detailcommon.AttributeDiffStatus
import com.talbemex.Verifier.detailcommon.DiffRecordPayloadData
import com.talbemex.Verifier.detailcommon.PayloadData

data class AttributeDiff(
    val data: PayloadData,
    val diffStatus: AttributeDiffStatus
) {

    val indices: List<Int> get() = if (data is DiffRecordPayloadData) {
        // Each payload's position in codes plus one, e.g. codes [a, b, c] and payloads [c] give
        // [3]; a payload not in codes gives 0, and a null attributeValue gives an empty list.
        data.attributeValue?.payloads?.map { data.attributeDiff.codes.indexOf(it) + 1 } ?: emptyList()
    } else {
        listOf(1)
    }

    val accessibilityIdentifier: String get() {

        val status = diffStatus.title ?: ""

        return "$status, ${data.name} is ${data.value} in scan ${indices.joinToString(" and ")}"
    }
}
