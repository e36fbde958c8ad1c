/*
 * Turns history sessions into a shareable PDF report and publishes progress through one LiveData:
 * first Loading, then either Success with an email subject and the PDF, or Error. Callers pass a
 * suspend block that fetches the sessions. It runs in viewModelScope, so clearing the ViewModel
 * cancels it.
 */
package com.talbemex.Verifier

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talbemex.Verifier.data.model.HistorySession
import com.talbemex.Verifier.data.model.SharedPdfReport
import com.talbemex.Verifier.pdfreport.PdfReport
import com.talbemex.Verifier.util.Event
import com.talbemex.Verifier.util.Resource
import com.talbemex.Verifier.util.emailSubject
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

open class ReportViewModel(private val pdfReport: PdfReport) : ViewModel() {
  private val _shareReportEvent = MutableLiveData<Event<Resource<SharedPdfReport>>>()
  open val shareReportEvent: LiveData<Event<Resource<SharedPdfReport>>>
    get() = _shareReportEvent

  /**
   * A null result from block becomes an error. An empty array still goes on to report generation.
   */
  fun shareReport(block: suspend () -> Array<HistorySession>?) {
    viewModelScope.launch {
      _shareReportEvent.value = Event(Resource.Loading())
      val sessions = block()
      if (sessions != null) {
        generateReport(sessions)
      } else {
        _shareReportEvent.value = Event(Resource.Error("No sessions to report."))
      }
    }
  }

  /**
   * Runs in the caller's coroutine. A null file from PdfReport is published as an error rather
   * than a success.
   */
  private suspend fun generateReport(sessions: Array<HistorySession>) = coroutineScope {
    val reportFile = pdfReport.generateReport(sessions)
    if (reportFile != null) {
      _shareReportEvent.value = Event(
        Resource.Success(
          SharedPdfReport(
            subject = sessions.emailSubject,
            pdf = reportFile
          )
        )
      )
    } else {
      _shareReportEvent.value = Event(Resource.Error("Error generating report."))
    }
  }
}
