package com.talbemex.Verifier.pdfreport

/**
 * Header for a History Entry.
 */
data class PdfSessionHeader(val title: String, val timestamp: Long?)
