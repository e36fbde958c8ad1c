/*
 * Keeps the paged history of sessions and handles deleting them with undo. The repository's
 * temporary data is cleared once, when the model is created. Delete first saves the selected
 * sessions in memory, then removes them from the repository. Undo puts saved sessions back, and
 * finalizeDelete removes their image files and drops them from memory. Sharing passes the selected
 * sessions to the inherited shareReport.
 */
package com.talbemex.Verifier.history

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import androidx.paging.PagedList
import com.talbemex.Verifier.ReportViewModel
import com.talbemex.Verifier.data.model.HistorySession
import com.talbemex.Verifier.pdfreport.PdfReport
import kotlinx.coroutines.launch

open class HistoryViewModel(
    pdfReport: PdfReport,
    private val repository: HistoryRepository
) : ReportViewModel(pdfReport) {

    /**
     * Sessions removed by delete that can still be restored; their image files are deleted only
     * when finalizeDelete drops them from this list.
     */
    private val deletedSessions = mutableListOf<HistorySession>()

    init {
        viewModelScope.launch { repository.deleteTemp() }
    }

    /**
     * A getter, so each read calls repository.getSessions again.
     */
    open val allSessions: LiveData<PagedList<HistorySession>>
        get() = repository.getSessions(PAGE_SIZE)

    fun getDeletedSessions(): List<HistorySession> = deletedSessions

    companion object {
        private const val PAGE_SIZE = 50
    }

    fun shareSession(vararg selection: String) {
        shareReport {
            repository.getById(*selection)?.toTypedArray()
        }
    }

    fun delete(vararg selection: String) {
        viewModelScope.launch {
            // If getById returns null, the coroutine returns before deleteById, so nothing is
            // deleted or remembered.
            deletedSessions += repository.getById(*selection) ?: return@launch
            repository.deleteById(*selection)
        }
    }

    fun undoDelete(vararg selection: String) {
        viewModelScope.launch {
            // Only the remembered sessions whose id is in the selection are forgotten and restored.
            val deleted = deletedSessions.filter { it.sessionId in selection }.also { deletedSessions.removeAll(it) }
            // Sessions are restored in selection order; ids with no remembered session are
            // skipped.
            selection.forEach {
                deleted.firstOrNull { session -> session.sessionId == it }
                    ?.let { session -> repository.restoreSession(session) }
            }
        }
    }

    fun deleteAll() {
        viewModelScope.launch { repository.deleteAll() }
    }

    fun finalizeDelete(vararg selection: String) {
        viewModelScope.launch {
            // Only ids still held in deletedSessions get their images removed, so ids already
            // undone or never deleted do nothing.
            selection.forEach { id ->
                deletedSessions.firstOrNull { it.sessionId == id }?.let { session ->
                    session.codes.forEach { code ->
                        repository.deleteImage(code.imgPath)
                    }
                    deletedSessions.remove(session)
                }
            }
        }
    }
}
