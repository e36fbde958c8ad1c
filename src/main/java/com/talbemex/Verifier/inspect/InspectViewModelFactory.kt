/*
 * Builds InspectViewModel instances for the ViewModelProvider from the delegates and repository it
 * is given. Every model it creates gets these same four objects.
 */
package com.talbemex.Verifier.inspect

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.talbemex.Verifier.ButtonBarActionDelegate
import com.talbemex.Verifier.scancommon.InspectSessionStateDelegate
import com.talbemex.Verifier.scancommon.SignalSightDelegate
import com.talbemex.Verifier.scancommon.VerifyRepository

class InspectViewModelFactory(
    private val inspectSessionStateDelegate: InspectSessionStateDelegate,
    private val signalSightDelegate: SignalSightDelegate,
    private val buttonBarActionDelegate: ButtonBarActionDelegate,
    private val repository: VerifyRepository
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype of InspectViewModel, and an
        // InspectViewModel is returned in that case too.
        if (modelClass.isAssignableFrom(InspectViewModel::class.java)) {
            return InspectViewModel(inspectSessionStateDelegate,
                signalSightDelegate,
                buttonBarActionDelegate,
                repository) as T
        }
        // Any other requested class is rejected here instead of returning null.
        throw IllegalArgumentException("Unsupported ViewModel instance")
    }
}
