/*
 * Holds a PDF file together with an optional, nullable subject text.
 */
package com.talbemex.Verifier.data.model

import java.io.File

data class SharedPdfReport(
    val subject: String?,
    val pdf: File
)
