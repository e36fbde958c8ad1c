/*
 * Builds ordered lists of TitleAndValue rows for a scan detail screen. For a Match and one
 * payload, the public extension first collects one row per matching MatchRecord and then adds rows
 * taken from the payload's own representations. It then moves any "Payload ID" row to the front. A
 * separate extension turns a ResolveDataEntity into rows, always starting with a title.
 */
package com.talbemex.Verifier.detailcommon

import com.talbemex.Verifier.data.db.entity.ResolveDataEntity
import com.talbemex.Verifier.util.getDisplayName
import com.talbemex.Verifier.util.getNativeRepresentation
import com.talbemex.Verifier.util.payloadDecimal
import com.talbemex.Verifier.util.is1dBarcode
import com.talbemex.Verifier.util.isTalbemexBarcodeForPrintMedia
import com.talbemex.dms.payload.Payload
import com.talbemex.dms.readers.BaseReader
import com.talbemex.matchlogic.Match
import com.talbemex.matchlogic.MatchRecord

fun Match.displayableContentFor(payload: Payload): List<TitleAndValue> {
    // Only records whose payload equals the given one are kept, so rows from other payloads of the
    // same match are left out.
    val filteredRecords = matchRecords.filter { it.payload == payload }
    
    // "Payload ID" entries are placed first
    return (getDisplayableContent(filteredRecords) + getDisplayableContent(payload)).sortedWith { first, second ->
        compareValues(second.title == "Payload ID", first.title == "Payload ID")
    }
}

private fun getDisplayableContent(matchRecords: List<MatchRecord>): List<TitleAndValue> =
    matchRecords.map { record ->
        with(MatchRecordPayloadData(record)) {
            TitleAndValue.Text(name, value)
        }
    }

private fun getDisplayableContent(payload: Payload): List<TitleAndValue> {
    val content = mutableListOf<TitleAndValue>()
    
    if (payload.is1dBarcode) {
        val symbology = payload.symbology
        // DataBar and DataBar Expanded are shown through the GS1 list. Every other 1D symbology
        // uses its native representation, which may be null, and then no symbology row is added.
        val representationToShow =
            if (symbology == BaseReader.ImageSymbology.Image_1D_DataBar || symbology == BaseReader.ImageSymbology.Image_1D_DataBar_Expanded) {
                Payload.BasicRepresentation.GS1_List
            } else {
                payload.symbology.getNativeRepresentation()
            }

        representationToShow?.let {
            // A representation that is not a String is skipped, not converted.
            val value = payload.getRepresentation(it) as? String
            if (value != null) {
                content.add(TitleAndValue.Text(payload.symbology.getDisplayName(), value))
            }
        }
    }

    val gs1Formatted = payload.getRepresentation(Payload.BasicRepresentation.GS1_Formatted_List) as? String
    if (gs1Formatted != null) {
        // Strip the GS1 group separator characters
        content.add(TitleAndValue.Text("GS1 Element String", gs1Formatted.replace("[\u001D]".toRegex(), "")))
    }
    
    if (payload.isTalbemexBarcodeForPrintMedia) {
        content.add(TitleAndValue.Text("Payload ID", payload.payloadDecimal))
    }

    return content
}

fun ResolveDataEntity.getDisplayableContent() = mutableListOf<TitleAndValue>().apply {
    // The Title row is always present, with an empty value when title is null. The other three
    // rows appear only for non-null, non-empty values.
    add(TitleAndValue.Text("Title", title ?: ""))

    if (subtitle?.isNotEmpty() == true) {
        add(TitleAndValue.Text("Subtitle", subtitle!!))
    }

    if (content?.isNotEmpty() == true) {
        add(TitleAndValue.Text("Service URL", content!!))
    }

    if (thumbnailUrl?.isNotEmpty() == true) {
        add(TitleAndValue.ImageUrl("Resolver Image", thumbnailUrl!!))
    }
}
