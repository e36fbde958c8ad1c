package com.talbemex.Verifier.pdfreport

/**
 * describes the Scans collection
 */
data class PdfScanHeader(val index: Int)
