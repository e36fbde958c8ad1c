/*
 * Loads a history session by id through the database DAO and caches the most recent result for
 * synchronous reads; one shared instance is created lazily.
 */
package com.talbemex.Verifier.detailcommon

import com.talbemex.Verifier.data.db.VerifyDao
import com.talbemex.Verifier.data.db.VerifyDb
import com.talbemex.Verifier.data.model.HistorySession
import kotlinx.coroutines.coroutineScope

/**
 * Repository for fetching data used by the scan detail screen.
 */
open class DetailRepository private constructor(db: VerifyDb) {

    companion object {
        @Volatile
        private var instance: DetailRepository? = null

        fun getInstance(db: VerifyDb) =
                instance ?: synchronized(this) {
                    // The repeat check inside the lock prevents a second instance; the db argument
                    // of any later call is ignored.
                    instance ?: DetailRepository(db).also { instance = it }
                }
    }

    private val verifyDao: VerifyDao = db.verifyDao()
    private var historySession: HistorySession? = null

    open fun getHistorySession() = historySession

    /**
     * Retrieves only the [historySession] that matches the [sessionId]
     */
    open suspend fun getSession(sessionId: String) = coroutineScope {
        // Caches the fetched session, so getHistorySession stays null until a lookup completes.
        verifyDao.getHistorySession(sessionId).apply { historySession = this }
    }
}
