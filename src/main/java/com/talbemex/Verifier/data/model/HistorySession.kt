/*
 * Maps a session row and its related rows into one Room result: the row's own columns, the codes
 * whose verify_id matches the session's _id (read as HistoryCode), and an optional location. As a
 * Session, it feeds each code's payload into the lazily built match, which is computed once, so
 * reassigning codes after match is first read does not change it.
 */
package com.talbemex.Verifier.data.model

import androidx.room.ColumnInfo
import androidx.room.Relation
import com.talbemex.Verifier.data.db.entity.CodeEntity
import com.talbemex.Verifier.data.db.entity.LocationEntity
import com.talbemex.Verifier.data.db.entity.ScanMode
import com.talbemex.Verifier.data.db.entity.SessionType
import java.util.EnumSet

/**
 * Represents a Session entity object in the DB and all its related codes
 */

data class HistorySession(

    @ColumnInfo(name = "_id") override val sessionId: String,

    val timestamp: Long?,

    @Relation(entity = CodeEntity::class, parentColumn = "_id", entityColumn = "verify_id") override var codes: List<HistoryCode>,

    @ColumnInfo(name = "scan_mode") val scanMode: EnumSet<ScanMode>,

    @Relation(parentColumn = "_id", entityColumn = "verify_id") val location: LocationEntity? = null,

    @ColumnInfo(name = "session_type") override val sessionType: SessionType = SessionType.Verify
) : Session() {

    /**
     * Scan mode is fixed to Scan alone, with no location and a Verify session type.
     */
    constructor(sessionId: String, codes: List<HistoryCode>, timestamp: Long) :
            this(sessionId, timestamp, codes, EnumSet.of(ScanMode.Scan))

    /**
     * Stamps the session with the current time in milliseconds at construction.
     */
    constructor(sessionId: String, codes: List<HistoryCode>) :
            this(sessionId, System.currentTimeMillis(), codes, EnumSet.of(ScanMode.Scan))

    /**
     * Same as above, except the caller picks the session type.
     */
    constructor(sessionId: String, codes: List<HistoryCode>, type: SessionType) :
            this(sessionId, System.currentTimeMillis(), codes, EnumSet.of(ScanMode.Scan), null, type)

}
