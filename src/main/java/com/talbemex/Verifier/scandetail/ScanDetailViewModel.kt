/*
 * Builds the detail rows for one scanned code from the repository's history session and hands them
 * to the UI as LiveData. getScanDetails finds the code by id on a background dispatcher and
 * derives its display name. It builds the row list once per id through getScanData and caches it
 * for later calls. Rows are Section headers mixed with the TextAttribute and ImageAttribute items
 * made by toViewModel.
 */
package com.talbemex.Verifier.scandetail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talbemex.Verifier.data.model.HistoryCode
import com.talbemex.Verifier.detailcommon.DetailRepository
import com.talbemex.Verifier.detailcommon.ImageAttribute
import com.talbemex.Verifier.detailcommon.TextAttribute
import com.talbemex.Verifier.detailcommon.TitleAndValue
import com.talbemex.Verifier.detailcommon.displayableContentFor
import com.talbemex.Verifier.detailcommon.getDisplayableContent
import com.talbemex.Verifier.sessiondetail.PayloadDetailHeader
import com.talbemex.Verifier.sessiondetail.ResolverHeader
import com.talbemex.Verifier.sessiondetail.Section
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext

/**
 * dispatcher defaults to Dispatchers.Default; as a parameter it lets the load run on another
 * context.
 */
class ScanDetailViewModel(private val repository: DetailRepository, private val dispatcher: CoroutineContext = Dispatchers.Default) : ViewModel() {

    // Scan data already built, keyed by code id
    private val scanDetailsCache = ConcurrentHashMap<Int, List<Any>>()

    fun getScanDetails(codeId: Int): LiveData<Triple<String, String?, List<Any>>> {
        // Each call starts a new load into its own LiveData, so no earlier scan is shown. postValue
        // is used because this runs off the main thread.
        val scanDetails = MutableLiveData<Triple<String, String?, List<Any>>>()
        viewModelScope.launch(dispatcher) {
            val code = repository.getHistorySession()?.codes?.find { it.id == codeId }
            // name is "Scan n" where n is scan number in session
            val cpmPath = code?.cpmPath
            // If the code is missing or has no cpmPath, nothing is posted.
            if (code != null && cpmPath != null) {
                // The index is that of the first code sharing this cpmPath, so a code at position
                // 2 is named "Scan 3". A null session here gives the name "Scan".
                val name = repository.getHistorySession()?.codes?.indexOfFirst { it.cpmPath == cpmPath }?.let {
                    "Scan ${it + 1}"
                } ?: "Scan"
                // Only the row list is cached; the name and image path are looked up again on each
                // call.
                val cached = scanDetailsCache.getOrPut(codeId) { getScanData(code) }
                scanDetails.postValue(Triple(name, code.imgPath, cached))
            }
        }
        return scanDetails
    }

    /**
     * Rows come in a fixed order: the payload header, then the payload's rows from the session
     * match, then for each resolve a ResolverHeader section and its rows. With no session the list
     * is empty; with no payload it holds only the payload header.
     */
    private fun getScanData(historyCode: HistoryCode): List<Any> {
        return mutableListOf<Any>()
                .apply {
                    repository.getHistorySession()?.apply {
                        add(Section(PayloadDetailHeader))
                        // Copied into a local so that the session's match is used inside the
                        // payload's run block.
                        val match = match
                        historyCode.payload?.run {
                            match.displayableContentFor(this).forEach {
                                add(it.toViewModel())
                            }
                            historyCode.resolves.forEach { resolvedData ->
                                val displayable = resolvedData.getDisplayableContent()
                                val viewModels = displayable.map { it.toViewModel() }
                                add(Section(ResolverHeader(resolvedData.title)))
                                addAll(viewModels)
                            }
                        }
                    }
                }
    }

    fun TitleAndValue.toViewModel(): Any = when (this) {
        is TitleAndValue.Text -> TextAttribute(title = textTitle, text = textValue)
        is TitleAndValue.ImageUrl -> ImageAttribute(title = imageTitle, imagePath = imageUrlValue)
    }
}
