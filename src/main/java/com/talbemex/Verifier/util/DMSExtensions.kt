/*
 * Extension helpers that classify a scanned Payload, build its display line, and map a reader
 * symbology to a payload representation and a readable name.
 */
package com.talbemex.Verifier.util

import com.talbemex.dms.imported.CpmBase
import com.talbemex.dms.payload.Payload
import com.talbemex.dms.payload.RawPayload
import com.talbemex.dms.readers.BaseReader

val Payload.isTalbemexBarcode: Boolean
    get() = symbology == BaseReader.ImageSymbology.Image_Talbemex

// mask covering the 1D symbologies
val Payload.is1dBarcode: Boolean
    get() = symbology.withinMask(16368)

/**
 * Parses the payload string with CpmBase and treats only version "v5", compared ignoring case, as
 * print media.
 */
val Payload.isTalbemexBarcodeForPrintMedia: Boolean
    get() = CpmBase(payloadString).version.equals("v5", ignoreCase = true)

/**
 * Reads baseValue as hexadecimal and returns it in decimal, so "1A" gives "26". Text that is not
 * hex, or a value too large for a Long, gives "Unknown".
 */
val Payload.payloadDecimal: String
    get() = RawPayload(payloadString).baseValue.toLongOrNull(16)?.toString() ?: "Unknown"

/**
 * Checks run in order. Print-media payloads show the decimal ID even when a GTIN-14 exists.
 * Otherwise the GTIN-14 representation is fetched a second time and cast to String.
 */
fun Payload.getDisplayData(): String =
    if (isTalbemexBarcodeForPrintMedia) {
        "Payload ID: $payloadDecimal"
    } else if (getRepresentation(Payload.BasicRepresentation.GTIN_14) != null) {
        "GTIN: ${getRepresentation(Payload.BasicRepresentation.GTIN_14) as String}"
    } else {
        "No GTIN"
    }

/**
 * Symbologies without an entry here return null.
 */
fun BaseReader.Symbology.getNativeRepresentation(): Payload.Representation? =
    when (this) {
        // All Talbemex Barcodes should be GTIN 14
        BaseReader.ImageSymbology.Image_Talbemex -> Payload.BasicRepresentation.GTIN_14

        // Optical Barcodes
        BaseReader.ImageSymbology.Image_1D_ITF_GTIN_14 -> Payload.BasicRepresentation.GTIN_14
        BaseReader.ImageSymbology.Image_1D_EAN13 -> Payload.BasicRepresentation.EAN_13
        BaseReader.ImageSymbology.Image_1D_EAN8 -> Payload.BasicRepresentation.EAN_8
        BaseReader.ImageSymbology.Image_1D_UPCA -> Payload.BasicRepresentation.UPC_A
        BaseReader.ImageSymbology.Image_1D_UPCE -> Payload.BasicRepresentation.UPC_E

        // DataBar maps to GTIN 14
        BaseReader.ImageSymbology.Image_1D_DataBar,
        BaseReader.ImageSymbology.Image_1D_DataBar_Expanded -> Payload.BasicRepresentation.GTIN_14

        else -> null
    }

/**
 * Both DataBar variants share one name, and any unlisted symbology shows "Unknown type".
 */
fun BaseReader.Symbology.getDisplayName(): String =
    when (this) {
        BaseReader.ImageSymbology.Image_Talbemex -> "Talbemex"
        BaseReader.ImageSymbology.Image_1D_EAN13 -> "EAN-13"
        BaseReader.ImageSymbology.Image_1D_EAN8 -> "EAN-8"
        BaseReader.ImageSymbology.Image_1D_ITF_GTIN_14 -> "ITF-14"
        BaseReader.ImageSymbology.Image_1D_UPCA -> "UPC-A"
        BaseReader.ImageSymbology.Image_1D_UPCE -> "UPC-E"
        BaseReader.ImageSymbology.Image_1D_DataBar, BaseReader.ImageSymbology.Image_1D_DataBar_Expanded -> "DataBar"
        else -> "Unknown type"
    }
