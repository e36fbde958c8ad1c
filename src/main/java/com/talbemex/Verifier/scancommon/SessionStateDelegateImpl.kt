package com.talbemex.Verifier.scancommon

import android.graphics.Bitmap
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.talbemex.Verifier.data.model.Session
import com.talbemex.Verifier.data.model.VerifySession
import com.talbemex.Verifier.util.FileUtils
import com.talbemex.Verifier.util.YuvHelper
import com.talbemex.Verifier.verify.canAdvanceWith
import com.talbemex.dms.payload.Payload
import com.talbemex.dms.readers.ImageFrame
import com.talbemex.dms.readers.ImageFrameStorage
import com.talbemex.dms.readers.Manager
import com.talbemex.dms.readers.ReaderResult
import com.talbemex.dms.resolver.ResolveListener
import com.talbemex.dms.resolver.ResolvedContent
import com.talbemex.dms.resolver.Resolver

import java.util.UUID

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class SessionStateDelegateImpl(
    protected val yuvHelper: YuvHelper,
    protected val fileUtils: FileUtils,
    protected val verifyRepository: VerifyRepository,
    private val defaultDispatcher: CoroutineContext = Dispatchers.Default,
    private val ioDispatcher: CoroutineContext = Dispatchers.IO
) : SessionStateDelegate, ResolveListener {

    companion object {
        private val TAG = SessionStateDelegateImpl::class.java.name
    }

    /**
     * @see SessionStateDelegate.bitmapRotation
     */
    override var bitmapRotation = 0

    /**
     * SupervisorJob keeps one failed resolve update from cancelling the others. Main.immediate
     * runs them on the main thread.
     */
    private val resolveScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }

    protected val resolver by lazy {
        Resolver.Builder()
            .setResultListener(this)
            .build().apply { start() }
    }

    /**
     * Lazy so sessionType is read on first use rather than during base-class construction.
     */
    protected val _currentSession by lazy { MutableLiveData<VerifySession>(VerifySession(sessionType)) }

    /**
     * Stash for each [ImageFrame]
     */
    protected val imageCache = ImageFrameStorage()

    /**
     * @see SessionStateDelegate.currentSession
     */
    override val currentSession: LiveData<VerifySession>
        get() = _currentSession

    override fun release() {
        resolver.stop()
        resolver.release()
        // Cancelling the scope stops pending resolve updates, and later launches in it never run.
        resolveScope.cancel()
    }

    /**
     * @see SessionStateDelegate.resetSessionState
     */
    override suspend fun resetSessionState() {
        // LiveData.value must be set on the main thread, so callers must run this there.
        _currentSession.value = VerifySession(sessionType)
        imageCache.resetStorage()
    }

    /**
     * @see SessionStateDelegate.updateSessionState
     */
    override suspend fun updateSessionState(readerResult: ReaderResult): Unit = coroutineScope {
        // With no current session, the whole result is ignored. latestSession is reassigned after each
        // upsert, so later payloads are checked against the newest session.
        var latestSession = _currentSession.value ?: return@coroutineScope

        readerResult.newPayloads?.forEach { payload ->
            // Each payload is checked against the session as updated by the previous ones
            if (!latestSession.canAdvanceWith(payload)) return@forEach

            // Handle saving the image when any new payloads are found
            cacheFrame(payload.payloadString, readerResult.imageFrame)

            // Insert or update the record
            verifyRepository.upsert(latestSession, payload, readerResult)?.let { session ->
                latestSession = session
                // Update the LiveData reference within this delegate
                _currentSession.value = latestSession

                // Convert and save the image after there's a new record
                launch { convertAndSaveImage(latestSession.sessionId, payload.payloadString) }
                // Send the payload to be resolved
                resolver.resolve(payload)
            }
        }
    }

    /**
     * Insert a given [ImageFrame] into the cache if no record is found under its [key].
     *
     * @param key The payload string
     * @param frame Optional [ImageFrame] for this [Payload.payloadString]
     */
    protected suspend fun cacheFrame(key: String, frame: ImageFrame?) {
        // coroutineScope waits for the IO launch, so the frame is already cached when
        // updateSessionState goes on to upsert and later removes it.
        coroutineScope {
            launch(ioDispatcher) {
                if ((imageCache.getFrame(key) == null) &&
                    (frame != null)
                ) {
                    imageCache.storeFrame(key, frame)
                }
            }
        }
    }

    /**
     * Convert the cached [ImageFrame] to a [Bitmap] and save it under a random `.jpg` file name.
     *
     * Attempt to update the [Session] record under [sessionId] and [payload].
     *
     * @param sessionId The [_currentSession]'s [Session.sessionId]
     * @param payload The unique entity for the [ImageFrame] to convert
     */
    protected suspend fun convertAndSaveImage(sessionId: String, payload: String) =
        coroutineScope {
            launch(ioDispatcher) {
                // removeFrame takes the frame out of the cache, so each payload's image is
                // converted and saved at most once. If no bitmap results, nothing is written.
                convertImage(imageCache.removeFrame(payload))?.also { bitmap ->
                    val filename = "${UUID.randomUUID()}.jpg"
                    fileUtils.saveImage(bitmap, filename)
                    // The file is written before the record is updated, and deleted again if the
                    // update fails.
                    if (!verifyRepository.updateWithImagePath(sessionId, payload, filename)) {
                        // If the attempt to update the database fails, cleanup the file
                        fileUtils.deleteImage(filename)
                    }
                }
            }
        }

    /**
     * @param frame The [ImageFrame] to convert
     * @return [Bitmap] for the given [ImageFrame]
     */
    protected suspend fun convertImage(frame: ImageFrame?): Bitmap? =
        coroutineScope { withContext(defaultDispatcher) { yuvHelper.yuvFrameToBitmap(frame, bitmapRotation) } }

    /**
     * @see ResolveListener.onPayloadResolved
     */
    override fun onPayloadResolved(resolvedContent: ResolvedContent?) {
        resolveScope.launch {
            // Resolved content is attached to whichever session is current when the callback
            // arrives.
            val sessionId = _currentSession.value?.sessionId ?: return@launch
            val content = resolvedContent ?: return@launch

            verifyRepository.updateWithResolvedContent(sessionId, content)
        }
    }

    /**
     * @see ResolveListener.onError
     */
    override fun onError(payload: Payload?, error: Resolver.ResolveError?) {
        Log.e(TAG, Manager.getDescriptionForErrorCode(error))
    }
}
