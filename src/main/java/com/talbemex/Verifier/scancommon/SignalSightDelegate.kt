package com.talbemex.Verifier.scancommon

import com.talbemex.Verifier.data.model.Session
import com.talbemex.dms.readers.ReaderResult
import kotlinx.coroutines.flow.Flow

/**
 * Object for processing reader results and maintaining the current signal sight for the UI.
 */
interface SignalSightDelegate {
    /**
     * Update the signal sight based upon a [readerResult].
     */
    suspend fun updateSignalSight(readerResult: ReaderResult)

    /**
     * Current signal sight message
     */
    val signalSight: Flow<SignalSight>

    /**
     * Resources that must be freed.
     */
    fun release()

    /**
     * Session that the signal sight results belong to.
     */
    var signalSightSession: Session?

}
