/*
 * Posts a telemetry report to the track endpoint, authenticated with a bearer token the caller
 * supplies. sendReport switches to the injected dispatcher, IO by default, and wraps the caller's
 * key identifier and UTC time in fixed client headers and query parameters. The JSON report is
 * sent as a string body. The Network response is returned unchanged, and any exception is logged
 * under TAG and turned into null.
 */
package com.talbemex.Verifier.data.telemetry

import android.util.Log

import com.talbemex.Verifier.data.Network
import com.talbemex.Verifier.data.NetworkRequest
import com.talbemex.Verifier.data.NetworkResponse

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import org.json.JSONObject

open class TelemetryApi(
        private val network: Network,
        private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    /**
     * Query parameter names and the client identity sent with every report.
     */
    companion object {
        private const val TAG = "TelemetryApi"
        private const val HEADER_AUTHORIZATION = "Authorization"
        private const val HEADER_CONTENT_TYPE = "Content-Type"
        private const val QUERY_CLIENT = "Client"
        private const val QUERY_CLIENT_VERSION = "ClientVersion"
        private const val QUERY_CONTENT_TYPE = "ContentType"
        private const val QUERY_CLIENT_LOGGING_TYPE = "ClientLoggingType"
        private const val QUERY_POST_DATE_TIME = "PostDateTime"
        private const val QUERY_CUSTOM_KEY_IDENTIFIER = "CustomKeyIdentifier"
        /**
         * CLIENT_VERSION below keeps only the text before the first hyphen, so "3.1" stays "3.1"
         * and "3.1-beta" would become "3.1".
         */
        const val CLIENT_NAME = "dmrc-mobileverify-Android"
        // Version name without any pre-release suffix
        val CLIENT_VERSION = "3.1".substringBefore('-')
    }

    open suspend fun sendReport(
            customKeyIdentifier: String,
            reportJson: JSONObject,
            token: String,
            utcTime: String
    ): NetworkResponse<Unit?>? = coroutineScope {
        withContext(dispatcher) {
            try {
                val headers =
                        mapOf(
                                HEADER_AUTHORIZATION to "Bearer $token",
                                HEADER_CONTENT_TYPE to "text/plain"
                        )
                // ContentType in the query names the report's JSON format, while the header sends
                // the body as text/plain.
                val queryParams =
                        mapOf(
                                QUERY_CLIENT to CLIENT_NAME,
                                QUERY_CLIENT_VERSION to CLIENT_VERSION,
                                QUERY_CONTENT_TYPE to "application/json",
                                QUERY_CLIENT_LOGGING_TYPE to "verify-telemetry/1.1.0",
                                QUERY_POST_DATE_TIME to utcTime,
                                QUERY_CUSTOM_KEY_IDENTIFIER to customKeyIdentifier
                        )

                val request =
                        NetworkRequest(
                                query = "api/v2/Track/record",
                                headers = headers,
                                queryParams = queryParams,
                                body = reportJson.toString()
                        )
                // No parser is passed, unlike the token request, which fits the Unit? content type
                // of the result.
                network.request(request)
            } catch (e: Exception) {
                Log.e(TAG, "Error sending report: ${e.message}")
                null
            }
        }
    }
}
