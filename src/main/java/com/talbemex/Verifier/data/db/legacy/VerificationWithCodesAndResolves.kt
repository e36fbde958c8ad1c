package com.talbemex.Verifier.data.db.legacy

import androidx.room.Embedded
import androidx.room.Relation
import com.talbemex.Verifier.data.db.entity.CodeEntity
import com.talbemex.Verifier.data.db.entity.SessionEntity

/**
 * Intermediate object for loading session + codes (+ resolve(s)) from the DB
 */
data class VerificationWithCodesAndResolves(
    @Embedded
    val session: SessionEntity,

    @Relation(entity = CodeEntity::class, parentColumn = "_id", entityColumn = "verify_id")
    val codesWithResolves: List<CodeWithResolves>
)
