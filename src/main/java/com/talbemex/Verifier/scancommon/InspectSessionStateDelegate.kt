/*
 * Fixes the session type to Inspect and passes its helpers, the repository and both coroutine
 * contexts unchanged to SessionStateDelegateImpl. By default, general work runs on
 * Dispatchers.Default and IO on Dispatchers.IO.
 */
package com.talbemex.Verifier.scancommon

import com.talbemex.Verifier.data.db.entity.SessionType
import com.talbemex.Verifier.util.FileUtils
import com.talbemex.Verifier.util.YuvHelper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/**
 * Concrete class for managing state for an Inspect capture session.
 */
class InspectSessionStateDelegate(
    yuvHelper: YuvHelper,
    fileUtils: FileUtils,
    verifyRepository: VerifyRepository,
    defaultDispatcher: CoroutineContext = Dispatchers.Default,
    ioDispatcher: CoroutineContext = Dispatchers.IO
) :
    SessionStateDelegateImpl(yuvHelper, fileUtils, verifyRepository, defaultDispatcher, ioDispatcher) {

    /**
     * Computed on every access, so it always returns Inspect.
     */
    override val sessionType: SessionType
        get() = SessionType.Inspect

}
