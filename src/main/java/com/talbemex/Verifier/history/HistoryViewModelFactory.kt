/*
 * Builds a HistoryViewModel from the given PdfReport and repository when a ViewModelProvider asks
 * for one.
 */
package com.talbemex.Verifier.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.talbemex.Verifier.pdfreport.PdfReport

class HistoryViewModelFactory(
    private val pdfReport: PdfReport,
    private val repository: HistoryRepository
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts HistoryViewModel or any supertype of it; any other requested class throws
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(HistoryViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return HistoryViewModel(pdfReport, repository) as T
        }
        throw IllegalArgumentException("Unsupported ViewModel instance")
    }
}
