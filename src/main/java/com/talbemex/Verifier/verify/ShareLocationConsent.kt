/*
 * Three states for consent to share location: denied, pending, granted.
 */
package com.talbemex.Verifier.verify

enum class ShareLocationConsent {
    DENIED,
    PENDING,
    GRANTED
}
