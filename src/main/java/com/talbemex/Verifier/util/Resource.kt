/*
 * Wraps a result as Success, Loading or Error; only Error carries a message, while any may hold
 * data.
 */
package com.talbemex.Verifier.util

sealed class Resource<T>(
    val data: T? = null,
    val message: String? = null
) {

    class Success<T>(data: T): Resource<T>(data)
    class Loading<T>(data: T? = null): Resource<T>(data)
    class Error<T>(message: String, data: T? = null): Resource<T>(data, message)
}
