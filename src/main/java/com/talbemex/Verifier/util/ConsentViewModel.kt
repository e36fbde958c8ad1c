/*
 * Publishes the user's consent choice as a one-shot Event, so an observer using EventObserver
 * reacts to each accept or deny only once.
 */
package com.talbemex.Verifier.util

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ConsentViewModel : ViewModel() {

    private val _consentEvent = MutableLiveData<Event<Boolean>>()

    val consentEvent: LiveData<Event<Boolean>>
        get() = _consentEvent

    fun accept() {
        // LiveData.setValue must be called on the main thread.
        _consentEvent.value = Event(true)
    }

    fun deny() {
        _consentEvent.value = Event(false)
    }

}
