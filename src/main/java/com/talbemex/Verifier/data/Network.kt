/*
 * One request call, optionally parsing the reply body, returning a nullable response.
 */
package com.talbemex.Verifier.data

import java.io.InputStream

interface Network {
    fun <T> request(networkRequest: NetworkRequest, parse: ((InputStream) -> T)? = null): NetworkResponse<T?>?
}
