/*
 * Derives display values for a history session, namely title, subtitle, thumbnail path and
 * sequence number, from its current progress, codes and match payloads.
 */
package com.talbemex.Verifier.history

import com.talbemex.Verifier.data.model.HistorySession
import com.talbemex.Verifier.data.model.Progress.*
import com.talbemex.Verifier.util.getCurrentProgress
import com.talbemex.Verifier.util.getDisplayData
import com.talbemex.Verifier.util.is1dBarcode
import com.talbemex.Verifier.util.isTalbemexBarcode
import com.talbemex.dms.payload.Payload
import com.talbemex.matchlogic.Match

fun HistorySession.getImagePath(): String? {
    // For these states the first code is used, which throws on an empty list. Otherwise the first
    // Talbemex code is used, or null if there is none.
    val code = when (this.getCurrentProgress()) {
        NEEDS_TALBEMEX_BARCODE,
        STOP_WITH_INSPECT -> codes.first()
        else -> codes.firstOrNull { it.payload?.isTalbemexBarcode == true }
    }
    return code?.imgPath
}

/**
 * The when has no else branch, so each Progress value must map to a label here.
 */
fun HistorySession.getTitle(): String {
    return when (this.getCurrentProgress()) {
        NEEDS_TALBEMEX_BARCODE,
        NO_DETECTIONS,
        NEEDS_1D_BARCODE -> "Incomplete"
        STOP_WITH_INSPECT -> "Inspect"
        CONTINUE_WITH_MATCH -> "Match"
        STOP_WITH_MISMATCH -> "No Match"
        STOP_WITH_GTIN_ONLY_MATCH -> "GTIN Match"
        STOP_WITH_PRINT_MEDIA -> "Print Media"
    }
}

/**
 * The subtitle payload is chosen in this order: the first 1D barcode, then the first payload with
 * a GTIN-14 representation, then the first payload. With no payloads, first() throws.
 */
fun HistorySession.getSubtitle(): String {
    var payloadInfo: Match.PayloadInfo? = match.payloads.firstOrNull { it.payload.is1dBarcode }
    if (payloadInfo == null) {
        payloadInfo = match.payloads.firstOrNull { it.payload.getRepresentation(Payload.BasicRepresentation.GTIN_14) != null }
        if (payloadInfo == null) {
            payloadInfo = match.payloads.first()
        }
    }
    return payloadInfo!!.payload.getDisplayData()
}

/**
 * Counts the session's codes, so a session with three codes has sequence number 3.
 */
val HistorySession.sequenceNumber: Int
    get() = codes.size
