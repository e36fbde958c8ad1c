/*
 * Extension members on VerifySession decide whether a newly read payload may join the match, build
 * the rows of code type and value shown to the user, and say whether a scan should be reported.
 * All three rely on getCurrentProgress, so their answers follow the progress the session has
 * reached.
 */
package com.talbemex.Verifier.verify

import com.talbemex.Verifier.data.model.Progress
import com.talbemex.Verifier.data.model.VerifySession
import com.talbemex.Verifier.util.getCurrentProgress
import com.talbemex.Verifier.util.getDisplayName
import com.talbemex.Verifier.util.getNativeRepresentation
import com.talbemex.Verifier.util.payloadDecimal
import com.talbemex.Verifier.util.is1dBarcode
import com.talbemex.Verifier.util.isTalbemexBarcode
import com.talbemex.dms.payload.Payload
import com.talbemex.matchlogic.Match

/**
 * Rejects a payload whose string is already in the match, or any 1D payload once one is matched;
 * otherwise progress decides, e.g. NEEDS_1D_BARCODE turns away a Talbemex payload.
 */
fun VerifySession.canAdvanceWith(payload: Payload): Boolean {
    if (match.payloads.any { it.payload.payloadString == payload.payloadString }) {
        return false
    }

    //Only detect first 1d barcode payload
    if (payload.is1dBarcode && match.payloads.any { it.payload.is1dBarcode }) {
        return false
    }

    // The when covers every Progress value without an else, so adding a value makes this fail to
    // compile until it is handled.
    return when (this.getCurrentProgress()) {
        Progress.NO_DETECTIONS, Progress.CONTINUE_WITH_MATCH -> true
        Progress.NEEDS_1D_BARCODE -> payload.is1dBarcode
        Progress.NEEDS_TALBEMEX_BARCODE -> payload.isTalbemexBarcode
        Progress.STOP_WITH_MISMATCH,
        Progress.STOP_WITH_GTIN_ONLY_MATCH,
        Progress.STOP_WITH_PRINT_MEDIA,
        Progress.STOP_WITH_INSPECT -> false
    }
}

/**
 * Yields at most two rows, one 1D and one Talbemex, ordered by code id.
 */
val VerifySession.codeTypeAndValues: List<CodeTypeAndValue>
    get() {
        when (getCurrentProgress()) {
            // Print media lists every code that has a payload, labelled "Payload ID" with its
            // decimal form, and skips the selection below.
            Progress.STOP_WITH_PRINT_MEDIA -> {
                return codes.mapNotNull { code ->
                    code.payload?.let { CodeTypeAndValue("Payload ID", it.payloadDecimal, code) }
                }
            }
            Progress.STOP_WITH_INSPECT -> return emptyList()
            // Rows are shown only when Gtin is among the mismatched or missing attributes; if only
            // other attributes differ, or none do, the list is empty.
            Progress.STOP_WITH_MISMATCH -> {
                val mismatchesAndMissing = match.matchRecords.filter {
                    it.state == Match.AttributeMatchState.Mismatch || it.state == Match.AttributeMatchState.Missing
                }
                val noGtinMismatch = mismatchesAndMissing.all { it.attribute != Match.Attribute.Gtin }
                if (noGtinMismatch) {
                    return emptyList()
                }
            }
            else -> {
                //continue to next step
            }
        }

        val list = mutableListOf<CodeTypeAndValue>()
        // A code with a null payload lands on the Talbemex side, because the predicate falls back
        // to false.
        val (listOf1dBarcodes, listOfTalbemexBarcodes) = codes.partition {
            it.payload?.is1dBarcode ?: false
        }

        val first1dBarcode = listOf1dBarcodes.firstOrNull { it.payload?.is1dBarcode ?: false }
        // The 1D symbology's form is reused for the Talbemex row so both values read alike;
        // GTIN-14 applies when no 1D code exists.
        val representation = first1dBarcode?.payload?.symbology?.getNativeRepresentation() ?: Payload.BasicRepresentation.GTIN_14

        //create  1d barcode row
        if (first1dBarcode != null) {
            val codeType = first1dBarcode.payload?.symbology?.getDisplayName()
            // A 1D value is kept only when getRepresentation returns a String; null or any other
            // type drops the row.
            val value = first1dBarcode.payload?.run {
                val nativeRepresentation = getRepresentation(representation)
                when (nativeRepresentation) {
                    is String -> nativeRepresentation
                    else -> null
                }
            }
            value?.run {
                if (codeType != null) {
                    list.add(CodeTypeAndValue(
                        type = codeType,
                        value = value,
                        code = first1dBarcode
                    ))
                }
            }
        }

        // The last Talbemex code is the one shown.
        val bestTalbemexBarcode = listOfTalbemexBarcodes.lastOrNull()
        //create talbemex barcode row
        if (bestTalbemexBarcode != null) {
            val codeType = bestTalbemexBarcode.payload?.symbology?.getDisplayName()

            // Fall back to GTIN-14 when the chosen representation yields nothing.
            val value = (bestTalbemexBarcode.payload?.getRepresentation(representation) ?: bestTalbemexBarcode.payload?.getRepresentation(Payload.BasicRepresentation.GTIN_14)) as? String
            // If the chosen representation gives a non-null value of another type, the GTIN-14
            // fallback is skipped and the cast yields null. In that case, as when both are null,
            // no Talbemex row is added.
            value?.run {
                if (codeType != null) {
                    list.add(CodeTypeAndValue(
                        type = codeType,
                        value = value,
                        code = bestTalbemexBarcode
                    ))
                }
            }
        }

        //Order rows by code id
        if (list.size > 1) {
            // Rows go in ascending code id, whatever their kind, so a Talbemex code with a lower
            // id comes before the 1D code.
            list.sortBy { it.code.id }
        }

        return list
    }

/**
 * True for every progress except NO_DETECTIONS, so any detection counts as a scan.
 */
val VerifySession.shouldNotifyScan: Boolean
    get() = getCurrentProgress() != Progress.NO_DETECTIONS
