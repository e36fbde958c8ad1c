/*
 * Background job that sends one session's telemetry report, with the session id from input data
 * and the token from the shield repository. A missing token or session id ends the job as a
 * success, so it is never retried. Only an unauthorized failure revokes the token and asks for a
 * retry.
 */
package com.talbemex.Verifier.telemetry

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.talbemex.Verifier.data.AppId
import com.talbemex.Verifier.data.NetworkException
import com.talbemex.Verifier.data.NetworkResponse

class TelemetryWorker(
        private val shieldRepository: ShieldRepository,
        private val telemetryRepository: TelemetryRepository,
        private val context: Context,
        params: WorkerParameters
) : CoroutineWorker(context, params) {

    private val appId = AppId.getAppId(context.filesDir)

    override suspend fun doWork(): Result {
        val token = shieldRepository.getToken() ?: return Result.success()
        val sessionId = inputData.getString(KEY_SESSION_ID) ?: return Result.success()
        val response = telemetryRepository.sendReport(token, sessionId, appId)
        // Any other outcome, including a null response or any other failure, counts as success and
        // is not retried.
        if (response is NetworkResponse.Failure && response.networkException == NetworkException.UNAUTHORIZED) {
            shieldRepository.revokeToken()
            return Result.retry()
        }
        return Result.success()
    }

    companion object {
        const val KEY_SESSION_ID = "session_id"
        const val KEY_APP_ID = "app_id"
    }
}
