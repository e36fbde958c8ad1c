/*
 * Creates ScanDetailViewModel with the given repository and the default dispatcher when the
 * requested class accepts it, and throws IllegalArgumentException for any other class.
 */
package com.talbemex.Verifier.scandetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.talbemex.Verifier.detailcommon.DetailRepository

class ScanDetailViewModelFactory(private val repository: DetailRepository) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ScanDetailViewModel::class.java)) {
            return ScanDetailViewModel(repository) as T
        }
        throw IllegalArgumentException("Unsupported ViewModel instance")
    }
}
