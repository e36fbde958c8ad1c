/*
 * Returns an ID that is a random UUID, written once to a file named INSTALL in the given
 * directory, then read back and cached in memory for later calls.
 */
package com.talbemex.Verifier.data

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

/**
 * App ID
 * Unique value created once and stored in a file in the given directory
 */
object AppId {
    private const val INSTALL = "INSTALL"
    private var deviceId: String? = null
    private const val TAG = "AppId"

    fun getAppId(dir: File): String? {
        // The cached value is returned even if a later call passes another directory; after an
        // IOException it stays null, so the next call tries again.
        if (deviceId == null) {
            val file = File(dir, INSTALL)

            try {
                if (!file.exists()) {
                    createFile(file)
                }
                deviceId = readFile(file)
            } catch (e: IOException) {
                Log.e(TAG, "Could not retrieve app ID: ${e.message}")
            }
        }
        return deviceId
    }

    private fun readFile(file: File): String {
        return String(file.readBytes())
    }

    private fun createFile(file: File) {
        FileOutputStream(file).use { fos ->
            fos.write(UUID.randomUUID().toString().toByteArray())
        }
    }
}
