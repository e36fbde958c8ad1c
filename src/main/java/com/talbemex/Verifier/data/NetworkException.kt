/*
 * Failure categories that NetworkResponse.Failure picks from an HTTP status code.
 */
package com.talbemex.Verifier.data

enum class NetworkException {
    BAD_REQUEST,
    UNAUTHORIZED,
    FORBIDDEN,
    SERVER_ERROR,
    UNKNOWN
}
