package com.talbemex.Verifier.detailcommon

import com.talbemex.matchlogic.MatchRecord

/**
 * Represents a [matchRecord] object that was found in a match stored to the database.
 */
data class MatchRecordPayloadData(
        val matchRecord: MatchRecord
) : PayloadData()
