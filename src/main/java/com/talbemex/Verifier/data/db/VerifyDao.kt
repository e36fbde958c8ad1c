package com.talbemex.Verifier.data.db

import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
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
     * Gives one row per code and resolve pair, newest first. The inner join on location_table
     * means a session with no location row returns nothing. Codes without resolves still appear
     * through the LEFT JOIN.
     */
    @Query(
        "SELECT s._id AS sessionId, s.session_type AS sessionType, s.timestamp AS timestamp, " +
            "g.latitude AS latitude, g.longitude AS longitude, g.accuracy AS accuracy, " +
            "c._id AS codeId, c.scale AS scale, c.rotation AS rotation, c.img_path AS imgPath, " +
            "c.cpm_path AS cpmPath, r._id AS resolveId, r.title AS title, r.subtitle AS subtitle, " +
            "r.contentl AS contentl, r.img_path as resolveImgPath FROM (SELECT * " +
            "FROM verify_table WHERE :verifyId = _id) as s JOIN location_table AS g ON " +
            "g.verify_id = s._id JOIN codes_table AS c ON c.verify_id = s._id LEFT JOIN " +
            "resolve_table AS r ON r.code_id = c._id ORDER BY s.timestamp DESC, s._id DESC, " +
            "c._id DESC, r._id DESC"
    )
    /**
     * Null when no row matches, which includes a session that has no codes or no location.
     */
    abstract suspend fun getHistorySession(verifyId: String): HistorySession?

    @get:Query(
        "SELECT * FROM verify_table"
    )
    abstract val verifications: Publisher<List<VerificationWithCodesAndResolves>>
    
    /**
     * With REPLACE, saving an existing session id overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertSession(session: SessionEntity): Long
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertLocation(locationEntity: LocationEntity): Long
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertCode(code: CodeEntity)
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertResolves(resolves: List<ResolveDataEntity>)

    @Query(
        "UPDATE resolve_table SET img_path=:imgPath WHERE code_id=:codeId"
    )
    /**
     * Sets the path on every resolve of the code and returns how many rows changed; 0 if the code
     * has none.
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
                sessionId = this.sessionId, 
                timestamp = timestamp, 
                sessionType = sessionType
            )
        })
        session.codes.forEach { code ->
            insertCode(with(code) { 
                // Keeps each code's original id so the resolves inserted next still point at it.
                CodeEntity(
                    id = id, 
                    sessionId = session.sessionId, 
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
     * Removes locations only; sessions stay, but getHistorySession no longer finds them because of
     * its inner join.
     */
    @Query("DELETE FROM location_table")
    abstract suspend fun deleteAllLocations()

    @Query(
        "SELECT _id AS sessionId, scan_mode AS scanMode, timestamp AS timestamp FROM verify_table WHERE _id = :verifyId"
    )
    /**
     * Null when no verification has this id.
     */
    abstract suspend fun getVerifySession(verifyId: String): VerifySession?

    @Query("SELECT * FROM location_table WHERE verify_id = :sessionId")
    abstract suspend fun getLocation(sessionId: String): LocationEntity?
}
