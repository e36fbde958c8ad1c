/*
 * Singleton marker model with no state that places the PDF file header row.
 */
package com.talbemex.Verifier.pdfreport

object PdfFileHeader
