package com.talbemex.Verifier.data.model

import androidx.room.ColumnInfo
import androidx.room.Relation
import com.talbemex.Verifier.data.db.entity.ResolveDataEntity

/**
 * Represents a code stored in the history DB.
 */
data class HistoryCode(

    /**
     * The code ID.
     */
    @ColumnInfo(name = "_id") var id: Int,

    /**
     * Material Identifier for the code in CPM format.
     */
    @ColumnInfo(name = "cpm_path") override var cpmPath: String?,

    /**
     * Path to the cropped code image captured during the scan.
     */
    @ColumnInfo(name = "img_path") val imgPath: String?,

    /**
     * Scale of the code image.
     */
    val scale: Double,

    /**
     * Rotation of the code image.
     */
    val rotation: Double,

    /**
     * List of resolves from the last resolve call
     */
    @Relation(parentColumn = "_id", entityColumn = "code_id") val resolves: List<ResolveDataEntity>

) : BaseCode() {

    /**
     * Constructor without resolves.
     */
    constructor(id: Int, cpmPath: String?, imgPath: String?) : this(id, cpmPath, imgPath, emptyList())

    /**
     * Callers without image geometry get a scale and rotation of 0.0; the resolve-free constructor
     * above ends here too, with an empty resolve list.
     */
    constructor(id: Int, cpmPath: String?, imgPath: String?, resolves: List<ResolveDataEntity>) :
            this(id, cpmPath, imgPath, 0.0, 0.0, resolves)
}
