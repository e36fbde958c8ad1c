/*
 * Holds the ordered scanned codes that one report row draws together.
 */
package com.talbemex.Verifier.pdfreport

import com.talbemex.Verifier.data.model.HistoryCode

data class PdfScanCollection(val scans: List<HistoryCode>)
