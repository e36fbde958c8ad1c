/*
 * Builds a telemetry report for one stored session and posts it through the telemetry API.
 * sendReport loads the session from the DAO and adds its location if allowed. It wraps both in a
 * report with a UTC timestamp and a fixed dependency list. It then combines that report JSON with
 * the session's match JSON through mergeJson before sending. DAO and network calls run on the
 * injected dispatcher, which is IO by default.
 */
package com.talbemex.Verifier.telemetry

import android.text.format.DateFormat
import android.util.Log

import com.talbemex.Verifier.data.NetworkResponse
import com.talbemex.Verifier.data.db.VerifyDao
import com.talbemex.Verifier.data.db.entity.SessionType
import com.talbemex.Verifier.data.sharedprefs.SharedPrefsStorage
import com.talbemex.Verifier.data.telemetry.TelemetryApi
import com.talbemex.Verifier.data.telemetry.json.Actor
import com.talbemex.Verifier.data.telemetry.json.Dependency
import com.talbemex.Verifier.data.telemetry.json.DeviceContext
import com.talbemex.Verifier.data.telemetry.json.Report
import com.talbemex.Verifier.data.telemetry.json.ReportContext
import com.talbemex.Verifier.history.sequenceNumber
import com.talbemex.dms.readers.Manager

import java.util.Calendar
import java.util.TimeZone

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

open class TelemetryRepository(
    private val telemetryApi: TelemetryApi,
    private val sharedPrefsStorage: SharedPrefsStorage,
    private val verifyDao: VerifyDao,
    private val dispatcher: CoroutineContext = Dispatchers.IO
) {

    /**
     * Returns null when no session exists or JSON building throws, and otherwise returns whatever
     * the API call yields; the formatted timestamp goes both into the report and to the API.
     */
    open suspend fun sendReport(token: String, sessionId: String, deviceId: String?, timestamp: Long = System.currentTimeMillis()): NetworkResponse<Unit?>? = coroutineScope {
        withContext(dispatcher) {
            // Load the HistorySession instance corresponding to this sessionId.
            val session = verifyDao.getHistorySession(sessionId)
            if (session == null) {
                Log.e(TAG, "No record found for $sessionId")
                return@withContext null
            }

            try {
                // The location is read only when consent is exactly true; a false or null consent
                // leaves it null.
                val location = if (sharedPrefsStorage.getShareLocationConsent() == true) verifyDao.getLocation(sessionId) else null

                // Formats in a UTC calendar so the literal trailing Z holds whatever the device
                // time zone is.
                val timestampStr: String = with(Calendar.getInstance(TimeZone.getTimeZone("UTC"))) {
                    this.timeInMillis = timestamp
                    DateFormat.format("yyyy-MM-dd'T'HH:mm:ss'Z'", this).toString()
                }
                val context = ReportContext(session, location, deviceId)
                val report = Report(timestampStr, session.sequenceNumber, context, listOf(Actor(DEPENDENCIES)))

                Log.v(TAG, "Report: type: ${session.sessionType}, id: $sessionId")

                val reportJson: JSONObject = report.toJson()
                // The boolean tells the match serializer whether this is a Verify session.
                val matchJson: JSONObject = session.match.toJson(session.sessionType == SessionType.Verify)

                val dms2report = mergeJson(reportJson, matchJson)

                telemetryApi.sendReport(
                    sessionId,
                    dms2report,
                    token,
                    timestampStr
                )
            } catch (e: JSONException) {
                Log.e(TAG, "No record found for $sessionId")
                null
            }
        }
    }

    /**
     * Copies keys from each object in argument order into a new object, so later objects win on
     * clashes: merging {"a":1} with {"a":2,"b":3} gives {"a":2,"b":3}.
     */
    internal fun mergeJson(vararg original: JSONObject): JSONObject {
        val result = JSONObject()
        for (json in original) {
            copyKeys(json, result)
        }
        return result
    }

    private fun copyKeys(from: JSONObject, to: JSONObject) {
        for (key in from.keys()) {
            to.put(key, from.get(key))
        }
    }

    companion object {
        private const val TAG = "TelemetryRepository"
        /**
         * Built once when the companion is first initialized, so the SDK version is read from
         * Manager at that moment.
         */
        val DEPENDENCIES = listOf(Dependency.Environment(DeviceContext()), Dependency.Library("DMSDK", Manager.getInstance().sdkVersion))
    }
}
