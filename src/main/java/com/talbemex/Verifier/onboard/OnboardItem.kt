/*
 * Holds resource IDs for one onboarding page; isNew defaults to false.
 */
package com.talbemex.Verifier.onboard

data class OnboardItem (
    val image: Int,
    val header: Int,
    val body: Int,
    val isNew: Boolean = false
)
