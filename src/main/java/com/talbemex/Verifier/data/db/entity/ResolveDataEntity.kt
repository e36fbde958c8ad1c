/*
 * Stores resolved display data for one scanned code as a Room row in resolve_table, and exposes
 * its private columns through the IResolveData getters.
 */
package com.talbemex.Verifier.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.talbemex.Verifier.data.db.legacy.IResolveData

/**
 * Deleting a row from codes_table also deletes its resolve rows, and code_id, being non-null, must
 * match an existing code _id.
 */
@Entity(
    tableName = "resolve_table",
    foreignKeys = [ForeignKey(entity = CodeEntity::class, parentColumns = ["_id"], childColumns = ["code_id"], onDelete = ForeignKey.CASCADE)]
)
data class ResolveDataEntity(

    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") val id: Int,

    @ColumnInfo(name = "code_id", index = true) val codeId: Int,

    @ColumnInfo (name = "img_path") private val thumbnailUrl: String?,
    @ColumnInfo (name = "title") private val title: String?,
    @ColumnInfo (name = "subtitle") private val subtitle: String?,
    @ColumnInfo (name = "contentl") private val content: String?

):IResolveData {
    @Ignore
    constructor(codeId: Int, thumbnailUrl: String?, title: String?, subtitle: String?, content: String?): this(0, codeId, thumbnailUrl, title, subtitle, content)

    /**
     * Returns the value stored in the img_path column.
     */
    override fun getThumbnailUrl(): String? = thumbnailUrl

    override fun getSubtitle(): String? = subtitle

    override fun getTitle(): String? = title

    override fun getContent(): String? = content
}
