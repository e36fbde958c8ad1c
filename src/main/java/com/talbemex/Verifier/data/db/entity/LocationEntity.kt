package com.talbemex.Verifier.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "location_table",
    foreignKeys = [ForeignKey(entity = SessionEntity::class, parentColumns = ["_id"], childColumns = ["verify_id"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["verify_id"], unique = true)]
)
/**
 * These rows are removed when their session is deleted. A null verify_id skips the foreign key
 * check. The unique index keeps at most one row per session.
 */
data class LocationEntity(

    @PrimaryKey (autoGenerate = true) @ColumnInfo(name = "_id") val id: Int,

    @ColumnInfo(name = "verify_id") val verifyId: String?,

    @ColumnInfo(name = "latitude") val latitude: Double?,
    @ColumnInfo(name = "longitude") val longitude: Double?,
    @ColumnInfo(name = "accuracy") val accuracy: Float?

){
    /**
     * Setting id to 0 lets Room assign the key on insert.
     */
    @Ignore constructor(verifyId: String?, latitude: Double?, longitude: Double?, accuracy: Float?): this(0, verifyId, latitude, longitude, accuracy)
}
