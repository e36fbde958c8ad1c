/*
 * Creates SessionDetailViewModel for a ViewModelProvider, passing in the factory's PdfReport and
 * DetailRepository and leaving the dispatcher at its Default value.
 */
package com.talbemex.Verifier.sessiondetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.talbemex.Verifier.detailcommon.DetailRepository
import com.talbemex.Verifier.pdfreport.PdfReport

class SessionDetailViewModelFactory(
    private val pdfReport: PdfReport,
    private val repository: DetailRepository
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(SessionDetailViewModel::class.java)) {
            return SessionDetailViewModel(pdfReport, repository) as T
        }
        // Any requested class that SessionDetailViewModel cannot be assigned to is rejected.
        throw IllegalArgumentException("Unsupported ViewModel instance")
    }
}
