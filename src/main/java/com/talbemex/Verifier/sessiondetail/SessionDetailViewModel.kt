/*
 * Backs the session detail screen by loading a session, turning it into a flat list of rows for a
 * list adapter, and turning clicks into events. getSessionDetails starts a single load. The row
 * list for that load comes from buildDiff, which runs on the constructor's dispatcher and reads
 * the repository's history session. Delete and share also read that history session, so they act
 * on whatever session the repository currently returns from getHistorySession.
 */
package com.talbemex.Verifier.sessiondetail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbemex.Verifier.R
import com.talbemex.Verifier.ReportViewModel
import com.talbemex.Verifier.detailcommon.AttributeDiffStatus
import com.talbemex.Verifier.detailcommon.DetailButton
import com.talbemex.Verifier.detailcommon.DetailRepository
import com.talbemex.Verifier.detailcommon.DiffRecordPayloadData
import com.talbemex.Verifier.detailcommon.getAttributeDiffList
import com.talbemex.Verifier.history.getTitle
import com.talbemex.Verifier.pdfreport.PdfReport
import com.talbemex.Verifier.util.Event
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SessionDetailViewModel(
    pdfReport: PdfReport,
    private val repository: DetailRepository,
    private val dispatcher: CoroutineContext = Dispatchers.Default
) : ReportViewModel(pdfReport), OnButtonClickListener, OnScanClickListener {
    /**
     * Created on the first getSessionDetails call and reused afterwards; holds the session title
     * paired with the row list.
     */
    private lateinit var _sessionDetails: MutableLiveData<Pair<String, List<Any>>>
    /**
     * Receives the history session's id when deletion is requested through delete or the button
     * callback onClick.
     */
    private val _deleteEvent = MutableLiveData<Event<String>>()
    val deleteEvent: LiveData<Event<String>>
        get() = _deleteEvent
    /**
     * Receives the code id of a tapped scan row.
     */
    private val _navigateToScanDetailsEvent = MutableLiveData<Event<Int>>()
    val navigateToScanDetailsEvent: LiveData<Event<Int>>
        get() = _navigateToScanDetailsEvent

    /**
     * Only the first call starts a load; later calls return the same LiveData whatever id they
     * pass. If getSession returns null, the LiveData never receives a value.
     */
    fun getSessionDetails(id: String): LiveData<Pair<String, List<Any>>> {
        if (!(::_sessionDetails.isInitialized)) {
            _sessionDetails = MutableLiveData()
            viewModelScope.launch {
                val session = repository.getSession(id) ?: return@launch
                // The title comes from the session fetched by id, while the rows come from
                // buildDiff, which reads getHistorySession instead.
                _sessionDetails.value = session.getTitle() to buildDiff()
            }
        }
        return _sessionDetails
    }

    fun delete() {
        viewModelScope.launch {
            // Nothing is posted when there is no history session or its sessionId is null.
            repository.getHistorySession()?.sessionId?.let {
                _deleteEvent.value = Event(it)
            }
        }
    }

    fun shareSessions() {
        // The lambda gives shareReport the sessions for the report, or null when there is no
        // history session.
        shareReport {
            repository.getHistorySession()?.let { session ->
                arrayOf(session)
            }
        }
    }

    /**
     * Rows come in this order: one SessionScan per code, then the conflict, match and incomplete
     * groups, then the delete button. In each group, every attribute adds an Attribute row
     * followed by one AttributeDiff per value. For example, one conflicting attribute with two
     * values gives a header, an Attribute and two AttributeDiff rows. With no history session the
     * result is an empty list, without the button.
     */
    private suspend fun buildDiff(): List<Any> = coroutineScope {
        // The list is built on the injected dispatcher, and the result comes back to the launching
        // coroutine, where the LiveData is set.
        withContext(dispatcher) {
            val currentSession = repository.getHistorySession() ?: return@withContext emptyList()
            val detailItems =
                currentSession.codes.map(::SessionScan).toMutableList<Any>()
            val attributes = currentSession.getAttributeDiffList()

            // Kept in a val because the match group checks whether any conflict rows were added.
            val conflicts = buildList<Any> {
                attributes.filter { it.section == AttributeDiffStatus.Conflict }.forEachIndexed { index, attrDiff ->
                    if (index == 0) add(Section(SessionDetailHeader(attrDiff.section)))
                    add(Attribute((attrDiff.attr)))
                    attrDiff.values.forEach {
                        add(
                            AttributeDiff(
                                DiffRecordPayloadData(
                                    attrDiff,
                                    it
                                ), attrDiff.section
                            )
                        )
                    }
                }
            }.also(detailItems::addAll)

            buildList<Any> {
                attributes.filter { it.section == AttributeDiffStatus.Match }.forEachIndexed { index, attrDiff ->
                    // The match header is only shown when conflicts are listed above it
                    if (index == 0 && conflicts.isNotEmpty()) add(Section(SessionDetailHeader(attrDiff.section)))
                    add(Attribute((attrDiff.attr)))
                    attrDiff.values.forEach {
                        add(
                            AttributeDiff(
                                DiffRecordPayloadData(
                                    attrDiff,
                                    it
                                ), attrDiff.section
                            )
                        )
                    }
                }
            }.also(detailItems::addAll)

            // Incomplete attributes always get a header before the first one, whether or not other
            // groups exist.
            buildList<Any> {
                attributes.filter { it.section == AttributeDiffStatus.Incomplete }.forEachIndexed { index, attrDiff ->
                    if (index == 0) add(Section(SessionDetailHeader(attrDiff.section)))
                    add(Attribute((attrDiff.attr)))
                    attrDiff.values.forEach {
                        add(
                            AttributeDiff(
                                DiffRecordPayloadData(
                                    attrDiff,
                                    it
                                ), attrDiff.section
                            )
                        )
                    }
                }
            }.also(detailItems::addAll)

            // The delete button is always the final row of a non-empty list.
            detailItems.add(DetailButton(R.string.action_mode_delete))
            detailItems
        }
    }

    /**
     * Button listener callback that posts the same delete event as delete().
     */
    override fun onClick() {
        viewModelScope.launch {
            repository.getHistorySession()?.sessionId?.let {
                _deleteEvent.value = Event(it)
            }
        }
    }

    /**
     * Only posts the id; observers of navigateToScanDetailsEvent do the navigation.
     */
    override fun openScanDetails(codeId: Int) {
        _navigateToScanDetailsEvent.value = Event(codeId)
    }
}
