/*
 * Reads one JSON object from the stream and returns its access_token string, skipping other
 * fields; null if the key is absent, and the last value wins when repeated.
 */
package com.talbemex.Verifier.data.shield

import android.util.JsonReader

import java.io.IOException
import java.io.InputStream

import org.json.JSONException

object TokenJsonParser {
    @Throws(JSONException::class, IOException::class)
    fun parseToken(inputStream: InputStream): String? {
        return JsonReader(inputStream.reader()).use { reader ->
            var token: String? = null
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "access_token" -> token = reader.nextString()
                    else -> reader.skipValue()
                }
            }
            token
        }
    }
}
