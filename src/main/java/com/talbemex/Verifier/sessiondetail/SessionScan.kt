/*
 * Wraps a HistoryCode so it can serve as a scan row type in the session detail list.
 */
package com.talbemex.Verifier.sessiondetail

import com.talbemex.Verifier.data.model.HistoryCode

data class SessionScan(val historyCode: HistoryCode)
