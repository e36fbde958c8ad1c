package com.talbemex.Verifier.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(
    tableName = "location_table",
    foreignKeys = [ForeignKey(entity = SessionEntity::class, parentColumns = ["id"], childColumns = ["session_id"], onDelete = ForeignKey.CASCADE)]
)
/**
 * These rows are removed when their session is deleted. A null session_id skips the foreign key
 * check.
 */
data class LocationEntity(

    @PrimaryKey (autoGenerate = true) val id: Int,

    @ColumnInfo(name = "session_id", index = true) val verifyId: String?,

    @ColumnInfo(name = "latitude") val latitude: Double?,
    @ColumnInfo(name = "longitude") val longitude: Double?,
    @ColumnInfo(name = "accuracy") val accuracy: Float?

){
    /**
     * Setting id to 0 lets Room assign the key on insert.
     */
    @Ignore constructor(verifyId: String?, latitude: Double?, longitude: Double?, accuracy: Float?): this(0, verifyId, latitude, longitude, accuracy)
}
