/*
 * Serializes the reporting client as a telemetry actor: a fixed name, the client version from
 * TelemetryApi, and an array built from each dependency's toJson in list order.
 */
package com.talbemex.Verifier.data.telemetry.json

import com.talbemex.Verifier.data.telemetry.TelemetryApi
import org.json.JSONArray
import org.json.JSONObject

data class Actor(
    val dependencies: List<Dependency>,
) {
    companion object {
        private const val NAME = "name"
        private const val VERSION = "version"
        private const val DEPENDENCIES = "dependencies"
    }

    fun toJson(): JSONObject =
        JSONObject().apply {
            put(NAME, "Mobile Verify Android")
            put(VERSION, TelemetryApi.CLIENT_VERSION)
            // An empty dependency list still writes an empty array under the dependencies key.
            val jsonDeps = JSONArray()
            dependencies.forEach {
                jsonDeps.put(it.toJson())
            }
            put(DEPENDENCIES, jsonDeps)
        }
}
