/*
 * Sends every request as an HTTPS POST: the base URL, the request's query and its query parameters
 * form the URL, then headers and any body are written. A 200 or 201 reply is passed to the
 * optional parse function and wrapped as Success, while any other status becomes Failure. The
 * connection is disconnected afterwards, and a non-HTTPS URL yields null.
 */
package com.talbemex.Verifier.data

import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class HttpClient(private val baseUrl: String) : Network {

    companion object {
        private const val TIMEOUT = 2500
    }

    @Throws(IOException::class)
    override fun <T> request(networkRequest: NetworkRequest, parse: ((InputStream) -> T)?): NetworkResponse<T?>? {
        val url = StringBuilder()
            .append(baseUrl)
            .append(networkRequest.query)
            .apply {
                // Parameters are appended as given, with no encoding; for example {a=1, b=2} adds
                // ?a=1&b=2.
                networkRequest.queryParams.keys.forEachIndexed { index, key ->
                    val value = networkRequest.queryParams[key]
                    if (index == 0) {
                        append('?')
                    } else {
                        append('&')
                    }
                    append(key)
                    append('=')
                    append(value)
                }
            }
            .toString()

        // The as? cast gives null for a connection that is not HTTPS, so the method then falls
        // through to return null.
        val connection = (URL(url).openConnection() as? HttpsURLConnection)

        connection?.run {
            try {
                readTimeout = TIMEOUT
                connectTimeout = TIMEOUT
                doInput = true
                doOutput = true
                useCaches = false
                requestMethod = "POST"

                networkRequest.headers.forEach {
                    setRequestProperty(it.key, it.value)
                }
                networkRequest.body?.let {
                    val wr = DataOutputStream(outputStream)
                    wr.write(it.toByteArray())
                    wr.close()
                }

                connect()

                // -1 means the reply was not valid HTTP; it is thrown as an IOException rather
                // than returned as Failure.
                if (responseCode == -1) {
                    throw IOException("Response code not available.")
                }

                // With no parse function, Success carries null data.
                return@request if (responseCode == 200 || responseCode == 201) {
                    var data: T? = null
                    inputStream.use { inputStream ->
                        if (parse != null) {
                            data = parse(inputStream)
                        }
                    }
                    NetworkResponse.Success(data)
                } else {
                    NetworkResponse.Failure(responseCode)
                }
            } finally {
                disconnect()
            }
        }

        return null
    }
}
