package com.talbemex.Verifier.data

/**
 * Network request structure
 *
 * @property query String
 * @property headers Map<String, String>
 * @property queryParams Map<String, String>
 * @property body String?
 */
data class NetworkRequest internal constructor(
    val query: String,
    val headers: Map<String, String>,
    val queryParams: Map<String, String>,
    val body: String?
)
