/*
 * Turns a history session, an optional location and an optional device ID into the report context
 * object. Its text fields are derived once at construction from the session type and scan mode,
 * and toJson only writes them.
 */
package com.talbemex.Verifier.data.telemetry.json

import com.talbemex.Verifier.data.db.entity.LocationEntity
import com.talbemex.Verifier.data.db.entity.ScanMode
import com.talbemex.Verifier.data.db.entity.SessionType
import com.talbemex.Verifier.data.model.HistorySession
import org.json.JSONObject

data class ReportContext(
    val session: HistorySession,
    val locationEntity: LocationEntity?,
    val deviceId: String?,
) {
    companion object {
        private const val REPORT_ID = "reportId"
        private const val SELECTED_ANALYSES = "selectedAnalyses"
        private const val LOCATION_COORDS = "locationCoordinates"
        private const val LOCATION_ACC = "locationAccuracy"
        private const val DEVICE_ID = "deviceID"
    }

    /**
     * Only Verify sessions with a location report coordinates, so latitude 1.5 and longitude 2.5
     * give "1.5,2.5"; every other case gives an empty string.
     */
    private val location =
        if (locationEntity != null) {
            if (session.sessionType == SessionType.Verify) {
                "${locationEntity.latitude},${locationEntity.longitude}"
            } else {
                ""
            }
        } else {
            ""
        }

    /**
     * Accuracy ignores the session type, so a non-Verify session with a location still reports it.
     */
    private val accuracy =
        if (locationEntity != null) {
            "${locationEntity.accuracy}"
        } else {
            ""
        }

    private val analyses =
        if (session.sessionType == SessionType.Verify) {
            "Scan"
        } else {
            "Inspect"
        }

    /**
     * This is appended to the analyses label, so a Verify session whose scan modes include
     * SignalSight yields "Scan,SignalSight", while other sessions yield just "Scan" or "Inspect".
     */
    private val signalsight =
        if (session.sessionType == SessionType.Verify &&
            session.scanMode.contains(ScanMode.SignalSight)
        ) {
            ",SignalSight"
        } else {
            ""
        }

    fun toJson(): JSONObject =
        JSONObject().apply {
            put(REPORT_ID, session.sessionId)
            put(SELECTED_ANALYSES, "$analyses$signalsight")
            put(LOCATION_COORDS, location)
            put(LOCATION_ACC, accuracy)
            // With org.json, putting a null device ID removes the key, so the field is left out
            // rather than written as null.
            put(DEVICE_ID, deviceId)
        }
}
