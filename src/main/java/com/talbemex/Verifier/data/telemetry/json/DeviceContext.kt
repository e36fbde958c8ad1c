/*
 * Captures the OS name, SDK level and device model once, at construction, and writes all three as
 * string fields.
 */
package com.talbemex.Verifier.data.telemetry.json

import android.os.Build
import org.json.JSONObject

class DeviceContext {
    private val osName = "Android"
    private val osVersion = Build.VERSION.SDK_INT
    private val deviceName: String = Build.MODEL

    fun toJson(): JSONObject =
        JSONObject().apply {
            put(OS_NAME, osName)
            // The SDK level is an Int but is written as text, so 34 becomes "34".
            put(OS_VERSION, osVersion.toString())
            put(DEVICE_NAME, deviceName)
        }

    companion object {
        private const val OS_NAME = "OSName"
        private const val OS_VERSION = "OSVersion"
        private const val DEVICE_NAME = "Device"
    }
}
