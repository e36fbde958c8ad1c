package com.talbemex.Verifier.detailcommon

/**
 * Represents an [AttributeDiff] together with one of its values, which may be missing.
 */
data class DiffRecordPayloadData(
        val attributeDiff: AttributeDiff,
        val attributeValue: AttributeValue?
) : PayloadData()
