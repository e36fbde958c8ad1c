/*
 * Turns each scan session from the delegated currentSession LiveData into card state for the
 * verify screen, and passes reader results, location calls and consent on to its delegates and
 * repository. Session, signal-sight and button-bar behaviour come from constructor delegates
 * through Kotlin interface delegation, so most members called here are implemented there. Data
 * flows from process() into the delegates, back out through currentSession, then through the init
 * mediator into currentCardSession, canDismissCard and vibrationEvent. onCleared releases the
 * signal-sight and session delegates.
 */
package com.talbemex.Verifier.verify

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.talbemex.Verifier.ButtonBarActionDelegate
import com.talbemex.Verifier.data.model.Progress
import com.talbemex.Verifier.scancommon.CardHeader
import com.talbemex.Verifier.scancommon.SessionStateDelegate
import com.talbemex.Verifier.scancommon.SignalSightDelegate
import com.talbemex.Verifier.scancommon.VerifyRepository
import com.talbemex.Verifier.util.Event
import com.talbemex.Verifier.util.getCurrentProgress
import com.talbemex.dms.readers.ReaderResult

import kotlinx.coroutines.launch

class VerifyViewModel(

    private val verifySessionStateDelegate: SessionStateDelegate,
    private val signalSightDelegate: SignalSightDelegate,
    private val buttonBarActionDelegate: ButtonBarActionDelegate,
    private val verifyRepository: VerifyRepository
) : ViewModel(),
    SessionStateDelegate by verifySessionStateDelegate,
    SignalSightDelegate by signalSightDelegate,
    ButtonBarActionDelegate by buttonBarActionDelegate {

    /**
     * Republishes currentSession as VerifyCardSession; a MediatorLiveData only observes its
     * sources while it has active observers, so the init mapping, and with it canDismissCard and
     * vibrationEvent, only runs while currentCardSession is observed.
     */
    private val currentSessionMerger = MediatorLiveData<VerifyCardSession>()

    private var _canDismissCard = MutableLiveData(false)
    /**
     * Falls back to false when the LiveData holds no value.
     */
    fun getCanDismissCardValue() = canDismissCard.value ?: false
    val canDismissCard: LiveData<Boolean> get() = _canDismissCard

    private val _vibrationEvent = MutableLiveData<Event<Unit>>()
    val vibrationEvent: LiveData<Event<Unit>> get() = _vibrationEvent

    private val _cardClickEvent = MutableLiveData<Event<String>>()
    val cardClickEvent: LiveData<Event<String>> get() = _cardClickEvent

    init {
        currentSessionMerger.addSource(currentSession) { session ->
            if (session.shouldNotifyScan) {
                // postValue queues the event for the main thread instead of setting it in place.
                _vibrationEvent.postValue(Event(Unit))
            }

            // Dismissal is allowed only while progress is CONTINUE_WITH_MATCH; any other progress
            // sets it back to false.
            _canDismissCard.value = session.getCurrentProgress() == Progress.CONTINUE_WITH_MATCH

            val cardHeaderData = CardHeader(
                session.getCurrentProgress().titleId,
                session.getCurrentProgress().subtitleId,
                session.getCurrentProgress().progressPercentage,
                session.getCurrentProgress().progressColor
            )
            // The card shows whether the match has payloads, whether it is ready for sparkles,
            // whether progress is STOP_WITH_MISMATCH, plus the header and code values.
            currentSessionMerger.value = VerifyCardSession(
                session.match.payloads.isNotEmpty(),
                session.match.isReadyForVerifySparkles(),
                session.getCurrentProgress() == Progress.STOP_WITH_MISMATCH,
                cardHeaderData,
                session.codeTypeAndValues
            )
        }
    }

    val currentCardSession: LiveData<VerifyCardSession> get() = currentSessionMerger

    fun setShareLocationConsent(consent: Boolean) {
        verifyRepository.setShareLocationConsent(consent)
    }

    fun getShareLocationConsent(): ShareLocationConsent {
        val shareLocationConsent = verifyRepository.getShareLocationConsent()
        // The repository gives a nullable Boolean: true gives GRANTED, false gives DENIED and null
        // gives PENDING.
        return if (shareLocationConsent == true) {
            ShareLocationConsent.GRANTED
        } else if (shareLocationConsent == false) {
            ShareLocationConsent.DENIED
        } else {
            ShareLocationConsent.PENDING
        }
    }

    fun reset() {
        // Cleared before the reset so the next process() call takes a fresh copy of the session.
        signalSightDelegate.signalSightSession = null
        viewModelScope.launch {
            resetSessionState()
        }
    }

    fun process(readerResult: ReaderResult) {
        viewModelScope.launch {
            if (isSignalSightOn) {
                // SignalSights needs its own session instance of VerifySession.
                if (signalSightSession == null) {
                    // The copy is taken only when none exists; if currentSession has no value yet,
                    // the whole coroutine returns, so updateSessionState is skipped for this
                    // result too.
                    signalSightSession = currentSession.value?.copy() ?: return@launch
                }
                updateSignalSight(readerResult)
            }
            // Runs after the signal-sight update in the same coroutine, so both handle each reader
            // result in that order.
            updateSessionState(readerResult)
        }
    }

    fun toggleSignalSight() {
        if (isSignalSightOn) {
            viewModelScope.launch {
                verifyRepository.enableSignalSight(
                    currentSession.value?.sessionId ?: return@launch
                )
            }
        }
    }

    fun showSessionDetails() {
        // No event is sent while there is no session.
        _cardClickEvent.value = Event(
            currentSession.value?.sessionId ?: return
        )
    }

    fun startLocationUpdates() {
        verifyRepository.startLocationUpdates()
    }

    fun stopLocationUpdates() {
        verifyRepository.stopLocationUpdates()
    }

    /**
     * Returns the launched Job, so callers can wait for the deletion or cancel it.
     */
    fun deleteLocations() =
        viewModelScope.launch {
            verifyRepository.deleteLocations()
        }

    override fun onCleared() {
        release()
        super.onCleared()
    }

    override fun release() {
        signalSightDelegate.release()
        verifySessionStateDelegate.release()
    }

    companion object {
        private val TAG = VerifyViewModel::class.java.name
    }
}
