package com.talbemex.Verifier.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * Deleting a session deletes its codes. A null verify_id is not checked against verify_table.
 */
@Entity(
    tableName = "codes_table",
    foreignKeys = [ForeignKey(entity = SessionEntity::class, parentColumns = ["_id"], childColumns = ["verify_id"], onDelete = ForeignKey.CASCADE)]
)
data class CodeEntity(

    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") val id: Int,

    @ColumnInfo(name = "verify_id", index = true) val verifyId: String?,

    /**
     * Path to the CPM json
     */
    @ColumnInfo(name = "cpm_path", index = false) val cpmPath: String?,

    /**
     * Relative path to the image
     */
    @ColumnInfo(name = "img_path", index = false) val imgPath: String?,

    @ColumnInfo(name = "scale", defaultValue = "0") val scale: Double,
    @ColumnInfo(name = "rotation", defaultValue = "0") val rotation: Double
){

    /**
     * Setting id to 0 lets Room assign the key on insert. imgPath starts as an empty string, not
     * null.
     */
    @Ignore
    constructor(verifyId: String?, cpmPath: String?,  scale: Double, rotation: Double): this(0, verifyId, cpmPath, "", scale, rotation)

}
