/*
 * Builds the top-level telemetry report from a schema version, timestamp, sequence number, the
 * nested report context and an array of actors. Each nested part serializes itself through its own
 * toJson, so this class only assembles the keys.
 */
package com.talbemex.Verifier.data.telemetry.json

import org.json.JSONArray
import org.json.JSONObject

data class Report(
    val utcTime: String,
    val sequenceNumber: Int,
    val reportContext: ReportContext,
    val actors: List<Actor>,
) {
    companion object {
        /**
         * This schema version is written into every report and is separate from the client version
         * that each actor carries.
         */
        private const val VERSION = "1.1.0"
        private const val SCHEMA_VERSION = "schemaVersion"
        private const val REPORT_TIMESTAMP = "reportTimestamp"
        private const val SEQUENCE_NUMBER = "sequenceNumber"
        private const val REPORT_CONTEXT = "reportContext"
        private const val ACTORS = "actors"
    }

    /**
     * Converts this report to JSON.
     *
     * @return JSON
     */
    fun toJson(): JSONObject =
        JSONObject().apply {
            put(SCHEMA_VERSION, VERSION)
            put(REPORT_TIMESTAMP, utcTime)
            // Unlike the other top-level values, this is written as a JSON number.
            put(SEQUENCE_NUMBER, sequenceNumber)

            // ReportContext
            put(REPORT_CONTEXT, reportContext.toJson())

            // Actors
            val jsonActors = JSONArray()
            actors.forEach {
                jsonActors.put(it.toJson())
            }
            put(ACTORS, jsonActors)
        }
}
