package com.talbemex.Verifier.data.db.legacy

import androidx.room.Embedded
import androidx.room.Relation
import com.talbemex.Verifier.data.db.entity.CodeEntity
import com.talbemex.Verifier.data.db.entity.ResolveDataEntity

/**
 * Intermediate object for loading a code with resolves from the DB.
 * Code and resolve are separate tables in the DB; this object loads a code
 * and all of its resolves together.
 */
data class CodeWithResolves(

    @Embedded
    val code: CodeEntity,

    @Relation(
        parentColumn = "_id", entityColumn = "code_id"
    )
    val resolves: List<ResolveDataEntity>
) {

    /**
     * The [ResolveDataEntity] objects exposed directly as [IResolveData].
     */
    val resolveData: List<IResolveData>
        get() = resolves
}
