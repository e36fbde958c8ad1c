/*
 * Header row data carrying the attribute diff status for a session.
 */
package com.talbemex.Verifier.sessiondetail

import com.talbemex.Verifier.detailcommon.AttributeDiffStatus

data class SessionDetailHeader(val diffStatus: AttributeDiffStatus) : Header()
