/*
 * Records scans for verify sessions in the local database and links them to device location and
 * telemetry. upsert builds session, code and optional location rows from a scan, writes them
 * through the DAO, queues a telemetry job when consent is stored, and returns the reloaded
 * session. Later calls find a code by comparing its cpmPath with a payload string, then add
 * resolved content, an image path or the SignalSight scan mode to it. Location callbacks write
 * currentLocation, which upsert reads, so updates must be started before scanning for a location
 * to be saved.
 */
package com.talbemex.Verifier.scancommon

import android.location.Location
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.talbemex.Verifier.data.db.VerifyDao
import com.talbemex.Verifier.data.db.entity.CodeEntity
import com.talbemex.Verifier.data.db.entity.LocationEntity
import com.talbemex.Verifier.data.db.entity.ResolveDataEntity
import com.talbemex.Verifier.data.db.entity.ScanMode
import com.talbemex.Verifier.data.db.entity.SessionEntity
import com.talbemex.Verifier.data.model.Session
import com.talbemex.Verifier.data.model.VerifySession
import com.talbemex.Verifier.data.sharedprefs.SharedPrefsStorage
import com.talbemex.Verifier.telemetry.TelemetryWorker
import com.talbemex.Verifier.verify.VerifyLocationManager
import com.talbemex.dms.payload.Payload
import com.talbemex.dms.readers.DataDictionary
import com.talbemex.dms.readers.ReaderResult
import com.talbemex.dms.resolver.ResolvedContent
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * When locationManager is null, the location methods do nothing and upsert saves no location
 * unless currentLocation was set by other code.
 */
open class VerifyRepository constructor(
    private val workManager: WorkManager,
    private val locationManager: VerifyLocationManager?,
    private val sharedPrefs: SharedPrefsStorage,
    private val verifyDao: VerifyDao,
    private val ioDispatcher: CoroutineContext = Dispatchers.IO
) {
    @Suppress("MemberVisibilityCanBePrivate")
    internal var currentLocation: Location? = null
    /**
     * Telemetry jobs wait until a network connection is available.
     */
    private val workManagerConstraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /**
     * Returns true only when the session exists, one of its codes matches payloadString, and
     * updateImagePath reports more than zero changed rows. In every other case it returns false.
     * Only the first matching code is updated.
     */
    suspend fun updateWithImagePath(verifyId: String, payloadString: String, imagePath: String) = coroutineScope {
        withContext(ioDispatcher) {
            verifyDao.getVerifySession(verifyId)?.also { verifySession ->
                verifySession.codes.find { it.cpmPath == payloadString }?.also { code ->
                    return@withContext verifyDao.updateImagePath(code.id, imagePath) > 0
                }
            }

            return@withContext false
        }
    }

    fun startLocationUpdates() {
        locationManager?.apply {
            // Success replaces currentLocation. Error only logs, so the previous fix stays in
            // place.
            startLocationUpdates { locationState ->
                when (locationState) {
                    is VerifyLocationManager.LocationState.Success -> {
                        this@VerifyRepository.currentLocation = locationState.location
                    }
                    is VerifyLocationManager.LocationState.Error -> {
                        Log.e(TAG, "Error starting location updates: ${locationState.exception.message}")
                    }
                }
            }
        }
    }

    fun stopLocationUpdates() {
        locationManager?.apply {
            stopLocationUpdates()
        }
    }

    /**
     * coroutineScope waits for the launched job, so this call returns only after the delete has
     * run.
     */
    suspend fun deleteLocations() = coroutineScope {
        launch(ioDispatcher) {
            verifyDao.deleteAllLocations()
        }
    }

    /**
     * The session's scanMode collection is changed in place and then written back. A missing
     * session or a null scanMode leaves the database unchanged.
     */
    open suspend fun enableSignalSight(sessionId: String) = coroutineScope {
        launch(ioDispatcher) {
            verifyDao.getVerifySession(sessionId)?.also { session ->
                session.scanMode?.also { scanModes ->
                    scanModes.add(ScanMode.SignalSight)
                    verifyDao.updateScanMode(sessionId, scanModes)
                }
            }
        }
    }

    fun getShareLocationConsent() = sharedPrefs.getShareLocationConsent()

    fun setShareLocationConsent(value: Boolean) {
        sharedPrefs.setShareLocationConsent(value)
    }

    private fun enqueueTelemetry(sessionId: String) {
        // All sessions share one unique work name and APPEND, so each new job is chained after any
        // jobs already queued instead of replacing them. Retries use a linear backoff that starts
        // at one minute.
        workManager.enqueueUniqueWork(
            UNIQUE_WORK_NAME,
            ExistingWorkPolicy.APPEND,
            OneTimeWorkRequest.Builder(TelemetryWorker::class.java).apply {
                setConstraints(workManagerConstraints)
                setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.MINUTES)
                setInputData(
                    Data.Builder()
                        .putString("session_id", sessionId)
                        .build()
                )
            }.build()
        )
    }

    /**
     * Turns each content item into one ResolveDataEntity keyed by the matching code's id and
     * inserts them all in a single call. With no matching code, nothing is inserted.
     */
    open suspend fun updateWithResolvedContent(verifyId: String, resolvedContent: ResolvedContent) = coroutineScope {
        launch(ioDispatcher) {
            verifyDao.getVerifySession(verifyId)?.also { verifySession ->
                verifySession.codes.find { code -> code.cpmPath == resolvedContent.payload.payloadString }
                    ?.also { code ->
                        resolvedContent.contentItems.map { contentItem ->
                            ResolveDataEntity(
                                code.id,
                                contentItem.thumbnailUrl,
                                contentItem.title,
                                contentItem.subTitle,
                                contentItem.content
                            )
                        }.apply { verifyDao.insertResolves(this) }
                    }
            }
        }
    }

    open suspend fun upsert(
        session: Session,
        payload: Payload,
        readerResult: ReaderResult
    ): VerifySession? = coroutineScope {
        withContext(ioDispatcher) {
            val sessionEntity = SessionEntity(session.sessionId, session.sessionType)
            val locationEntity = currentLocation?.let {
                LocationEntity(session.sessionId, it.latitude, it.longitude, it.accuracy)
            }
            // Only the first metadata dictionary is read. When the metadata or a key is null,
            // scale and rotation fall back to 0.0.
            val metadata: DataDictionary? = readerResult.getMetadata(payload)?.firstOrNull()
            val scale = metadata?.getValue("ImageTalbemex_Scale") as Double? ?: 0.0
            val rotation = metadata?.getValue("ImageTalbemex_Rotation") as Double? ?: 0.0
            val code = CodeEntity(session.sessionId, payload.payloadString, scale, rotation)
            // locationEntity is null when there is no fix yet.
            verifyDao.upsertSession(sessionEntity, code, locationEntity)
            // Without telemetry consent the scan is still stored, but no job is queued.
            if (sharedPrefs.getTelemetryConsent()) {
                enqueueTelemetry(session.sessionId)
            }
            // The session is read back after the write so the result includes the new code. It is
            // null if no session is found.
            return@withContext verifyDao.getVerifySession(session.sessionId)
        }
    }

    companion object {
        private val TAG = VerifyRepository::class.java.name
        private const val UNIQUE_WORK_NAME = "telemetry"
    }
}
