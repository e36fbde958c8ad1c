/*
 * Hands out a token, using the one cached in shared preferences and calling ShieldApi for a new
 * one only when none is cached, then storing the result. Revoking clears the cache, so the next
 * getToken fetches again.
 */
package com.talbemex.Verifier.telemetry

import com.talbemex.Verifier.data.sharedprefs.SharedPrefsStorage
import com.talbemex.Verifier.data.shield.ShieldApi

import kotlinx.coroutines.coroutineScope

open class ShieldRepository(
    private val shieldApi: ShieldApi,
    private val sharedPrefsStorage: SharedPrefsStorage
) {

    open suspend fun getToken(): String? {
        return coroutineScope {
            sharedPrefsStorage.getToken() ?: shieldApi.refreshToken().also {
                sharedPrefsStorage.setToken(it)
            }
        }
    }

    open suspend fun revokeToken() {
        coroutineScope {
            sharedPrefsStorage.setToken(null)
        }
    }
}
