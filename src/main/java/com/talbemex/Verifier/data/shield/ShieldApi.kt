/*
 * Requests an access token with a client-credentials form post, run on an injected dispatcher that
 * defaults to IO. The body is built from the companion constants and sent through the shared
 * Network, and the response stream goes to TokenJsonParser. Any exception is logged and the method
 * returns null.
 */
package com.talbemex.Verifier.data.shield

import android.util.Log

import com.talbemex.Verifier.data.Network
import com.talbemex.Verifier.data.NetworkRequest

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

open class ShieldApi(
        private val network: Network,
        private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    open suspend fun refreshToken(): String? = coroutineScope {
        withContext(dispatcher) {
            try {
                val headers = mapOf(HEADER_CONTENT_TYPE to "application/x-www-form-urlencoded")
                val queries = emptyMap<String, String>()
                val body =
                        "grant_type=client_credentials&client_id=$CLIENT_ID&client_secret=$CLIENT_SECRET&scope=track"

                val request =
                        NetworkRequest(
                                query = "core/connect/token",
                                headers = headers,
                                queryParams = queries,
                                body = body
                        )

                // The safe call yields null when Network returns no response, so a null result can
                // mean no response as well as a missing access_token.
                network.request(request, TokenJsonParser::parseToken)?.content
            } catch (e: Exception) {
                Log.e(TAG, "Error refreshing token: ${e.message}")
                null
            }
        }
    }

    companion object {
        private const val TAG = "ShieldApi"
        private const val HEADER_CONTENT_TYPE = "Content-Type"
        private const val CLIENT_ID = "mobile-verify-android"
        private const val CLIENT_SECRET = "YOUR_CLIENT_SECRET"
    }
}
