/*
 * Turns reader results into colored marks for the current session. updateSignalSight runs on the
 * given dispatcher and adds each Talbemex-barcode payload to the session's match. For each
 * metadata block of that payload it queues one SignalSight, built from the match color and the
 * fine location point. Marks go into a buffered channel, which signalSight exposes as a flow and
 * release closes. Nothing happens while signalSightSession is null.
 */
package com.talbemex.Verifier.scancommon

import android.graphics.Point

import com.talbemex.Verifier.data.db.entity.SessionType
import com.talbemex.Verifier.data.model.Session
import com.talbemex.Verifier.util.isTalbemexBarcode
import com.talbemex.dms.payload.Payload
import com.talbemex.dms.readers.ReaderResult
import com.talbemex.matchlogic.Match

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class SignalSightDelegateImpl(private val dispatcher: CoroutineContext = Dispatchers.IO) : SignalSightDelegate {

    /**
     * While this is null, updateSignalSight does nothing, so set it before passing in reader
     * results.
     */
    override var signalSightSession: Session? = null

    internal val channel = Channel<SignalSight>(Channel.BUFFERED)

    /**
     * receiveAsFlow hands each mark to only one collector, so several collectors split the marks
     * between them instead of each getting all of them.
     */
    override val signalSight: Flow<SignalSight>
        get() = channel.receiveAsFlow()

    /**
     * coroutineScope waits for the launched child, so this returns only once the marks are queued
     * or the update has stopped early.
     */
    override suspend fun updateSignalSight(readerResult: ReaderResult): Unit = coroutineScope {
        launch(dispatcher) {
            signalSightSession?.run {
                readerResult.metadataForAllPayloads?.let { payloadMetadataSet ->

                    for ((payload, payloadData) in payloadMetadataSet) {
                        // Only Talbemex barcodes are added to the session's match and marked.
                        // Other payloads are skipped.
                        if (payload.isTalbemexBarcode) {
                            // This runs before any block is read, so the payload stays in the
                            // match even when a block without a location stops the update.
                            match.addPayload(payload)

                            payloadData.forEach { data ->
                                // A block without a fine location ends the whole update
                                val x = data.getValue("ImageTalbemex_FineLocationX") as? Int ?: return@launch
                                val y = data.getValue("ImageTalbemex_FineLocationY") as? Int ?: return@launch

                                // trySend never suspends, so a full buffer drops this mark instead
                                // of waiting for a collector.
                                channel.trySend(
                                    SignalSight(
                                        getSignalSightColorForPayload(payload),
                                        Point(x, y)
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * After closing, collectors still get the marks already buffered and then complete; a later
     * trySend fails without throwing.
     */
    override fun release() {
        channel.close()
    }

    /**
     * The when must cover every SessionType because it is used as a value, so a new session type
     * needs its own branch here.
     */
    fun Session.getSignalSightColorForPayload(payload: Payload): Match.MatchColor =
        when (sessionType) {
            SessionType.Verify -> match.getColorForVerifyPayload(payload)
            SessionType.Inspect -> match.getColorForInspectPayload(payload)
        }
}
