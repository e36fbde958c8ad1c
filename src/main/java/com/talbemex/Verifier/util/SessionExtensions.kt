/*
 * Maps a session's match state and detected payloads to a Progress step, then uses that step to
 * build an email subject for an array of sessions. Only the first session shapes the subject: its
 * progress picks an urgent or a routine title, and its payloads supply a GTIN or payload ID. The
 * array size then adds a count of the further verifications.
 */
package com.talbemex.Verifier.util

import com.talbemex.Verifier.data.db.entity.SessionType
import com.talbemex.Verifier.data.model.Progress
import com.talbemex.Verifier.data.model.Session
import com.talbemex.dms.payload.Payload
import com.talbemex.matchlogic.Match

fun Session.getCurrentProgress(): Progress {
        // Only an incomplete match looks at the payloads; any state not listed here falls back to
        // NO_DETECTIONS.
        return when (match.matchState) {
            Match.MatchState.Incomplete -> {
                if (match.payloads.isNotEmpty()) {
                    // Inspect sessions stop as soon as anything is detected, before the payload
                    // kinds are checked.
                    if (sessionType == SessionType.Inspect) {
                        Progress.STOP_WITH_INSPECT
                    } else if (match.payloads.any { it.payload.isTalbemexBarcodeForPrintMedia }) {
                        Progress.STOP_WITH_PRINT_MEDIA
                    } else {
                        // A Talbemex barcode alone means the 1D barcode is still missing; a
                        // payload of neither kind means the reverse.
                        if (match.payloads.any { it.payload.isTalbemexBarcode }) {
                            Progress.NEEDS_1D_BARCODE
                        } else {
                            Progress.NEEDS_TALBEMEX_BARCODE
                        }
                    }
                } else {
                    Progress.NO_DETECTIONS
                }
            }
            Match.MatchState.Match -> {
                Progress.CONTINUE_WITH_MATCH
            }
            Match.MatchState.PartialMatch -> {
                Progress.STOP_WITH_GTIN_ONLY_MATCH
            }
            Match.MatchState.Mismatch -> {
                Progress.STOP_WITH_MISMATCH
            }
            else -> {
                Progress.NO_DETECTIONS
            }
        }
    }

val Array<out Session>.emailSubject: String?
    get() {
        // An empty array yields null rather than a subject.
        val session = firstOrNull() ?: return null
        val builder = StringBuilder()
        when (session.getCurrentProgress()) {
            Progress.STOP_WITH_GTIN_ONLY_MATCH, Progress.STOP_WITH_MISMATCH -> {
                builder.append("URGENT Talbemex Verify Issue")
            }
            else -> {
                builder.append("Talbemex Verify Report")
            }
        }
        val payloads = session.match.payloads.map { it.payload }
        // Prefer a 1D barcode carrying a GTIN-14, otherwise fall back to a print media payload
        val gtinPayload = payloads.find {
            it.is1dBarcode && it.getRepresentation(Payload.BasicRepresentation.GTIN_14) != null
        }
        gtinPayload?.let { gtin ->
            builder.append(": GTIN ${gtin.getRepresentation(Payload.BasicRepresentation.GTIN_14) as String}")
        } ?: kotlin.run {
            val talbemexPayload = payloads.find { it.isTalbemexBarcodeForPrintMedia }
            talbemexPayload?.let { payload ->
                builder.append(": Payload ID ${payload.payloadDecimal}")
            }
        }
        // Counts the sessions after the first: three sessions give " + 2 Verifications" and two
        // give " + 1 Verification".
        if (size != 1) {
            val num = size - 1
            builder.append(" + $num Verification")
            if (num > 1) {
                builder.append("s")
            }
        }
        return builder.toString()
    }
