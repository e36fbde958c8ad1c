/*
 * Turns scan session state into what the inspect screen shows, and passes scan results, resets and
 * clicks on to its delegates. Each reader result goes through process, which may first record a
 * signal sight baseline and then updates the shared session state. That state comes back through
 * currentSession, which sessionMerger turns into an InspectCardSession and a vibration event.
 * Signal sight, session state and button bar behavior come from the injected delegates. Clearing
 * the model releases both the signal sight and session state delegates.
 */
package com.talbemex.Verifier.inspect

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talbemex.Verifier.ButtonBarActionDelegate
import com.talbemex.Verifier.R
import com.talbemex.Verifier.detailcommon.TextAttribute
import com.talbemex.Verifier.detailcommon.displayableContentFor
import com.talbemex.Verifier.scancommon.CardHeader
import com.talbemex.Verifier.scancommon.SessionStateDelegate
import com.talbemex.Verifier.scancommon.SignalSightDelegate
import com.talbemex.Verifier.scancommon.VerifyRepository
import com.talbemex.Verifier.util.Event
import com.talbemex.Verifier.util.getCurrentProgress
import com.talbemex.Verifier.verify.shouldNotifyScan
import com.talbemex.dms.readers.ReaderResult
import kotlinx.coroutines.launch

class InspectViewModel(private val inspectSessionStateDelegate: SessionStateDelegate,
                       private val signalSightDelegate: SignalSightDelegate,
                       private val buttonBarActionDelegate: ButtonBarActionDelegate,
                       private val repository: VerifyRepository)
    : ViewModel(), SessionStateDelegate by inspectSessionStateDelegate,
    SignalSightDelegate by signalSightDelegate, ButtonBarActionDelegate by buttonBarActionDelegate {

    /**
     * Recomputes the whole card on every session change, so observers always get a complete
     * snapshot rather than partial updates.
     */
    private val sessionMerger = MediatorLiveData<InspectCardSession>().apply {
        addSource(currentSession) { session ->
            if (session.shouldNotifyScan) {
                // A fresh Event wrapper lets an observer handle each scan notification only once.
                _vibrationEvent.value = Event(Unit)
            }
            val progress = session.getCurrentProgress()
            val cardHeader = CardHeader(R.string.card_title_inspect,
                progress.subtitleId,
                progress.progressPercentage,
                progress.progressColor)
            // Reset is enabled only once the match has at least one payload. The rows come from
            // the first code's payload only, and are an empty list when there is no code or that
            // payload is null.
            value = InspectCardSession(session.match.payloads.isNotEmpty(),
                session.match.isReadyForInspectSparkles,
                cardHeader,
                session.codes.firstOrNull()?.payload?.let { payload ->
                    session.match.displayableContentFor(payload)
                        .map { TextAttribute(it.title, it.value) }
                } ?: listOf())
        }
    }

    private val _vibrationEvent = MutableLiveData<Event<Unit>>()
    val vibrationEvent: LiveData<Event<Unit>>
        get() = _vibrationEvent

    private val _cardClickEvent = MutableLiveData<Event<String>>()
    val cardClickEvent: LiveData<Event<String>>
        get() = _cardClickEvent

    val currentCardSession: LiveData<InspectCardSession>
        get() = sessionMerger

    fun process(readerResult: ReaderResult) {
        viewModelScope.launch {
            // The baseline is taken before the session state is updated, so it holds the state as
            // it was before this result.
            if (isSignalSightOn) {
                // Take a snapshot of the current session as the signal sight baseline
                if (signalSightSession == null) {
                    // If there is no current session yet, the whole coroutine returns, so this
                    // result updates neither signal sight nor session state.
                    currentSession.value?.copy()?.let { session ->
                        signalSightSession = session
                    } ?: return@launch
                }
                updateSignalSight(readerResult)
            }
            updateSessionState(readerResult)
        }
    }

    fun toggleSignalSight() {
        if (isSignalSightOn) {
            viewModelScope.launch {
                // Does nothing unless signal sight is on and a current session with an id exists.
                val currentSessionId = currentSession.value?.sessionId ?: return@launch
                repository.enableSignalSight(currentSessionId)
            }
        }
    }

    fun reset() {
        // Cleared at once, outside the coroutine, so the next result processed with signal sight
        // on takes a new baseline.
        signalSightSession = null
        viewModelScope.launch {
            resetSessionState()
        }
    }

    override fun onCleared() {
        // Releases the delegates before the base class finishes clearing the model.
        release()
        super.onCleared()
    }

    fun showSessionDetails() {
        val sessionId = currentSession.value?.sessionId ?: return
        _cardClickEvent.value = Event(sessionId)
    }

    /**
     * Releases the signal sight delegate first, then the session state delegate.
     */
    override fun release() {
        signalSightDelegate.release()
        inspectSessionStateDelegate.release()
    }
}
