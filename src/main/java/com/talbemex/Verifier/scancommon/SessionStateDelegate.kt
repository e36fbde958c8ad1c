package com.talbemex.Verifier.scancommon

import androidx.lifecycle.LiveData
import com.talbemex.Verifier.data.db.entity.SessionType
import com.talbemex.Verifier.data.model.VerifySession
import com.talbemex.dms.readers.ReaderResult

/**
 * Interface for managing state for a capture session.
 */
interface SessionStateDelegate {
    /**
     * Update session state based upon a given [ReaderResult].
     */
    suspend fun updateSessionState(readerResult: ReaderResult)

    /**
     * Reset the session state.
     */
    suspend fun resetSessionState()

    /**
     * Release any resources and pending work held by this delegate.
     */
    fun release()

    /**
     * Live data [VerifySession] where updates will be posted.
     */
    val currentSession: LiveData<VerifySession>

    /**
     * Type of this session
     */
    val sessionType: SessionType

    /**
     * Rotation configuration for bitmap capture.
     */
    var bitmapRotation: Int
}
