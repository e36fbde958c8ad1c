/*
 * Holds the state the inspect card shows: whether reset is enabled, signal sight readiness, the
 * header and the text rows.
 */
package com.talbemex.Verifier.inspect

import com.talbemex.Verifier.detailcommon.TextAttribute
import com.talbemex.Verifier.scancommon.CardHeader

data class InspectCardSession(val isResetEnabled: Boolean,
                              val isReadyForSignalSight: Boolean,
                              val cardHeader: CardHeader,
                              val data: List<TextAttribute>)
