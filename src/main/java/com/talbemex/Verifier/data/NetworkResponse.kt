/*
 * Wraps a request result: Success carries the parsed content, while Failure carries none and maps
 * its HTTP status to a NetworkException.
 */
package com.talbemex.Verifier.data

sealed class NetworkResponse<out T>(val content: T?) {

    /**
     * SUCCESS SEALED CLASS
     * @property successContent T?
     */
    data class Success<out T>(val successContent: T): NetworkResponse<T>(successContent)

    /**
     * FAILURE SEALED CLASS
     * @property responseCode Int
     * @property networkException NetworkException
     */
    data class Failure<out T>(private val responseCode: Int): NetworkResponse<T>(null) {
        /**
         * Only 400, 401, 403 and 500 have their own category; any other code, such as 404 or 503,
         * becomes UNKNOWN.
         */
        val networkException: NetworkException = when(responseCode){
            400->{
                NetworkException.BAD_REQUEST
            }
            401->{
                NetworkException.UNAUTHORIZED
            }
            403->{
                NetworkException.FORBIDDEN
            }
            500->{
                NetworkException.SERVER_ERROR
            }
            else->{
                NetworkException.UNKNOWN
            }
        }
    }
}
