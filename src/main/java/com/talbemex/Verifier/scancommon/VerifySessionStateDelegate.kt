/*
 * Reuses the shared session state handling for verify sessions, passing the helpers, repository
 * and dispatchers to SessionStateDelegateImpl unchanged.
 */
package com.talbemex.Verifier.scancommon

import com.talbemex.Verifier.data.db.entity.SessionType
import com.talbemex.Verifier.util.FileUtils
import com.talbemex.Verifier.util.YuvHelper

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers

class VerifySessionStateDelegate(
    yuvHelper: YuvHelper,
    fileUtils: FileUtils,
    verifyRepository: VerifyRepository,
    defaultDispatcher: CoroutineContext = Dispatchers.Default,
    ioDispatcher: CoroutineContext = Dispatchers.IO
) : SessionStateDelegateImpl(
    yuvHelper,
    fileUtils,
    verifyRepository,
    defaultDispatcher,
    ioDispatcher
) {

    /**
     * A getter that returns a constant, so it already gives Verify while the base constructor
     * runs.
     */
    override val sessionType: SessionType
        get() = SessionType.Verify
}
