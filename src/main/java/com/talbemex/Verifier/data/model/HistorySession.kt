package com.talbemex.Verifier.data.model

import com.talbemex.Verifier.data.db.entity.LocationEntity
import com.talbemex.Verifier.data.db.entity.ScanMode
import com.talbemex.Verifier.data.db.entity.SessionType
import java.util.EnumSet

/**
 * Represents a Session entity object in the DB and all its related codes
 */

data class HistorySession(

    override val sessionId: String,

    val timestamp: Long?,

    override var codes: List<HistoryCode>,

    val scanMode: EnumSet<ScanMode>,

    val location: LocationEntity? = null,

    override val sessionType: SessionType = SessionType.Verify
) : Session() {

    /**
     * Uses the given timestamp, a Scan-only scan mode, no location and the Verify session type.
     */
    constructor(sessionId: String, codes: List<HistoryCode>, timestamp: Long) :
            this(sessionId, timestamp, codes, EnumSet.of(ScanMode.Scan))

    /**
     * Stamps the session with the current wall-clock time in milliseconds when it is constructed.
     */
    constructor(sessionId: String, codes: List<HistoryCode>) :
            this(sessionId, System.currentTimeMillis(), codes, EnumSet.of(ScanMode.Scan))

    /**
     * Same as above but with an explicit session type; location stays null.
     */
    constructor(sessionId: String, codes: List<HistoryCode>, type: SessionType) :
            this(sessionId, System.currentTimeMillis(), codes, EnumSet.of(ScanMode.Scan), null, type)

}
