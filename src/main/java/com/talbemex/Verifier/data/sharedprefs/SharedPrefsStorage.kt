/*
 * Stores app settings in one private SharedPreferences file: telemetry and location consent flags,
 * a token, an onboarding version and a consent prompt time. getInstance creates one shared
 * instance lazily, so all callers read and write the same preferences. Every write uses apply,
 * directly or through the edit extension, so memory updates at once and disk is written
 * asynchronously.
 */
package com.talbemex.Verifier.data.sharedprefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

open class SharedPrefsStorage private constructor(context: Context) {
    private val prefs =
        context.getSharedPreferences(INTERNAL_PREFS_NAME, Context.MODE_PRIVATE)

    open fun setTelemetryConsent(consent: Boolean) {
        with(prefs.edit()) {
            putBoolean(PREFS_TELEMETRY_CONSENT, consent)
            apply()
        }
    }

    // Telemetry is reported as consented only when the stored value says so
    open fun getTelemetryConsent() = prefs.getBoolean(PREFS_TELEMETRY_CONSENT, false)

    /**
     * Null means the key was never written, which callers can tell apart from an explicit false.
     */
    open fun getShareLocationConsent() =
        if (!prefs.contains(PREFS_SHARE_LOCATION_CONSENT)) null
        else prefs.getBoolean(PREFS_SHARE_LOCATION_CONSENT, false)

    open fun setShareLocationConsent(shareLocation: Boolean) {
        with(prefs.edit()) {
            putBoolean(PREFS_SHARE_LOCATION_CONSENT, shareLocation)
            apply()
        }
    }

    /**
     * SharedPreferences holds listeners weakly, so callers must keep their own reference or
     * callbacks may stop.
     */
    open fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    open fun getToken() = prefs.getString(PREFS_TOKEN, null)

    /**
     * Putting null removes the key, so getToken then returns null.
     */
    open fun setToken(token: String?) {
        with(prefs.edit()) {
            putString(PREFS_TOKEN, token)
            apply()
        }
    }

    fun getOnboardVersion() = prefs.getString(PREFS_VERSION, "")

    fun setOnboardVersion(version : String) {
        prefs.edit {
            putString(PREFS_VERSION, version)
        }
    }

    /**
     * 0 is returned until a time has been stored.
     */
    fun getLastConsentTime() = prefs.getLong(PREFS_PROMPT_TIME, 0L)

    fun setLastConsentTime(time : Long) {
        prefs.edit {
            putLong(PREFS_PROMPT_TIME, time)
        }
    }

    companion object {
        private const val INTERNAL_PREFS_NAME = "internal_prefs"
        const val PREFS_TELEMETRY_CONSENT = "key_telemetry_consent"
        const val PREFS_SHARE_LOCATION_CONSENT = "key_share_location_consent"
        const val PREFS_TOKEN = "key_token"
        const val PREFS_VERSION = "key_version"
        const val PREFS_PROMPT_TIME = "key_prompt_time"


        @Volatile private var instance: SharedPrefsStorage? = null
        /**
         * The volatile read skips locking once set, and the second check inside synchronized stops
         * two threads from both constructing; only the first context passed is used.
         */
        fun getInstance(context: Context) = instance ?: synchronized(this) {
            instance ?: SharedPrefsStorage(context).also { instance = it }
        }
    }
}
