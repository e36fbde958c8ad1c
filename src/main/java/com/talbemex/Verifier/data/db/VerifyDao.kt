package com.talbemex.Verifier.data.db

import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RoomWarnings
import androidx.room.Transaction
import com.talbemex.Verifier.data.db.entity.CodeEntity
import com.talbemex.Verifier.data.db.entity.LocationEntity
import com.talbemex.Verifier.data.db.entity.ResolveDataEntity
import com.talbemex.Verifier.data.db.entity.ScanMode
import com.talbemex.Verifier.data.db.entity.SessionEntity
import com.talbemex.Verifier.data.db.legacy.VerificationWithCodesAndResolves
import com.talbemex.Verifier.data.model.HistorySession
import com.talbemex.Verifier.data.model.VerifySession
import org.reactivestreams.Publisher
import java.util.EnumSet

/**
 * The Data Access Object for the verifications table.
 */
@Dao
abstract class VerifyDao {
    
    /**
     * Gives one row per code and resolve pair, newest first. The LEFT JOIN on location_table
     * keeps a session with no location row (its location is then null), as the LEFT JOIN on
     * resolve_table keeps codes without resolves. Room reads the session from the first row's
     * _id, scan_mode, timestamp and session_type and loads codes, resolves and location through
     * HistorySession's relations.
     */
    @Query(
        "SELECT s._id, s.scan_mode, s.session_type, s._id AS sessionId, s.session_type AS sessionType, s.timestamp AS timestamp, " +
            "g.latitude AS latitude, g.longitude AS longitude, g.accuracy AS accuracy, " +
            "c._id AS codeId, c.scale AS scale, c.rotation AS rotation, c.img_path AS imgPath, " +
            "c.cpm_path AS cpmPath, r._id AS resolveId, r.title AS title, r.subtitle AS subtitle, " +
            "r.contentl AS contentl, r.img_path as resolveImgPath FROM (SELECT * " +
            "FROM verify_table WHERE :verifyId = _id) as s LEFT JOIN location_table AS g ON " +
            "g.verify_id = s._id JOIN codes_table AS c ON c.verify_id = s._id LEFT JOIN " +
            "resolve_table AS r ON r.code_id = c._id ORDER BY s.timestamp DESC, s._id DESC, " +
            "c._id DESC, r._id DESC"
    )
    /**
     * Null when no row matches, which includes a session that has no codes.
     */
    @Transaction
    @SuppressWarnings(RoomWarnings.QUERY_MISMATCH)
    abstract suspend fun getHistorySession(verifyId: String): HistorySession?

    @get:Query(
        "SELECT * FROM verify_table"
    )
    abstract val verifications: Publisher<List<VerificationWithCodesAndResolves>>
    
    /**
     * With IGNORE, saving an existing session id keeps that row (and its scan mode): REPLACE would
     * delete it and, through ON DELETE CASCADE, the session's codes, resolves and location.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertSession(session: SessionEntity): Long
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertLocation(locationEntity: LocationEntity): Long
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertCode(code: CodeEntity)
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertResolves(resolves: List<ResolveDataEntity>)

    @Query(
        "UPDATE codes_table SET img_path=:imgPath WHERE _id=:codeId"
    )
    /**
     * Sets the captured image path of the code and returns how many rows changed; 0 if no code
     * has this id.
     */
    abstract suspend fun updateImagePath(codeId: Int, imgPath: String?): Int

    @Query(
        "UPDATE verify_table SET scan_mode=:scanMode WHERE _id=:sessionId"
    )
    /**
     * scanMode is written as a bit mask by EnumSetConverter.
     */
    abstract suspend fun updateScanMode(sessionId: String, scanMode: EnumSet<ScanMode>)
    
    /**
     * The session is inserted first so the codes and location refer to an existing verify row.
     * Everything runs in one transaction, so a failed restore leaves nothing half-written.
     */
    @Transaction
    open suspend fun restoreSession(session: HistorySession) {
        insertSession(with(session) {
            SessionEntity(
                id = this.sessionId,
                scanMode = scanMode,
                timestamp = timestamp, 
                sessionType = sessionType
            )
        })
        session.codes.forEach { code ->
            insertCode(with(code) { 
                // Keeps each code's original id so the resolves inserted next still point at it.
                CodeEntity(
                    id = id, 
                    verifyId = session.sessionId,
                    cpmPath = cpmPath, 
                    imgPath = imgPath, 
                    scale = scale, 
                    rotation = rotation
                )
            })
            insertResolves(code.resolves)
        }
        session.location?.let {
            insertLocation(it)
        }
    }
    
    /**
     * Same parent-first order as restoreSession; the location is optional.
     */
    @Transaction
    open suspend fun upsertSession(
        session: SessionEntity,
        code: CodeEntity,
        location: LocationEntity? = null
    ) {
        insertSession(session)
        insertCode(code)
        location?.let {
            insertLocation(it)
        }
    }
    
    @get:Query("SELECT * FROM verify_table ORDER BY timestamp DESC")
    abstract val sessions: DataSource.Factory<Int, HistorySession>
    
    @Transaction
    @Query("SELECT * FROM verify_table WHERE _id IN (:ids) ORDER BY timestamp DESC")
    abstract suspend fun getSessions(ids: Array<out String>): List<HistorySession>
    
    /**
     * codes_table and location_table declare ON DELETE CASCADE to verify_table, and resolve_table
     * cascades from codes_table.
     */
    @Query("DELETE FROM verify_table WHERE _id IN (:ids)")
    abstract suspend fun delete(vararg ids: String)
    
    @Query("DELETE FROM verify_table")
    abstract suspend fun deleteAll()

    /**
     * Removes locations only; sessions stay, and getHistorySession returns them with a null
     * location.
     */
    @Query("DELETE FROM location_table")
    abstract suspend fun deleteAllLocations()

    @Query(
        "SELECT _id AS sessionId, scan_mode AS scanMode, session_type AS sessionType, timestamp AS timestamp FROM verify_table WHERE _id = :verifyId"
    )
    /**
     * Null when no verification has this id.
     */
    @Transaction
    @SuppressWarnings(RoomWarnings.QUERY_MISMATCH)
    abstract suspend fun getVerifySession(verifyId: String): VerifySession?

    @Query("SELECT * FROM location_table WHERE verify_id = :sessionId")
    abstract suspend fun getLocation(sessionId: String): LocationEntity?
}
