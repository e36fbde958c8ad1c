/*
 * Builds VerifyViewModel instances for ViewModelProvider, giving each one the same four
 * dependencies held by the factory. A VerifySessionStateDelegate is passed where the ViewModel
 * expects a SessionStateDelegate.
 */
package com.talbemex.Verifier.verify

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.talbemex.Verifier.ButtonBarActionDelegate
import com.talbemex.Verifier.scancommon.SignalSightDelegate
import com.talbemex.Verifier.scancommon.VerifyRepository
import com.talbemex.Verifier.scancommon.VerifySessionStateDelegate

class VerifyViewModelFactory(
    private val verifySessionStateDelegate: VerifySessionStateDelegate,
    private val signalSightDelegate: SignalSightDelegate,
    private val buttonBarActionDelegate: ButtonBarActionDelegate,
    private val verifyRepository: VerifyRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any requested class that VerifyViewModel can be assigned to, such as VerifyViewModel
        // itself or ViewModel, passes; any other request throws.
        if (!modelClass.isAssignableFrom(VerifyViewModel::class.java)) {
            throw IllegalArgumentException("Unsupported ViewModel instance")
        }
        @Suppress("UNCHECKED_CAST")
        return VerifyViewModel(
            verifySessionStateDelegate = verifySessionStateDelegate,
            signalSightDelegate = signalSightDelegate,
            buttonBarActionDelegate = buttonBarActionDelegate,
            verifyRepository = verifyRepository
        ) as T
    }
}
