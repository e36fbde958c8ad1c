/*
 * Immutable snapshot of a card verification: reset and red-X flags, card header, and rows of code
 * type and value.
 */
package com.talbemex.Verifier.verify

import com.talbemex.Verifier.scancommon.CardHeader

data class VerifyCardSession(val isResetEnabled: Boolean,
                        val isReadyForSignalSight: Boolean,
                        val shouldShowTheRedX: Boolean,
                        val cardHeader: CardHeader,
                        val data: List<CodeTypeAndValue>)
