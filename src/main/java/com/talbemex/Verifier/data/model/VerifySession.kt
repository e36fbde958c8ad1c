/*
 * Describes a session as an id, its card codes and a set of scan modes, with Room loading the
 * codes through the sessionId-to-verify_id relation; the secondary constructors fill any omitted
 * part with a random UUID, an empty code list, Scan-only mode or the Verify type.
 */
package com.talbemex.Verifier.data.model

import androidx.room.Relation
import com.talbemex.Verifier.data.db.entity.CodeEntity
import com.talbemex.Verifier.data.db.entity.ScanMode
import com.talbemex.Verifier.data.db.entity.SessionType
import java.util.EnumSet
import java.util.UUID

data class VerifySession(
    override var sessionId: String,
    @Relation(entity = CodeEntity::class, parentColumn = "sessionId", entityColumn = "verify_id") override var codes: List<CardCode>,
    val scanMode: EnumSet<ScanMode>,
    override var sessionType: SessionType = SessionType.Verify,
) : Session() {

    /**
     * Each call generates a fresh random id, so two sessions made this way never share an id.
     */
    constructor(): this(
        UUID.randomUUID().toString(),
        emptyList(),
        EnumSet.of(ScanMode.Scan),
        SessionType.Verify
    )

    /**
     * sessionType falls back to the Verify default here.
     */
    constructor(sessionId: String, codes: List<CardCode>) : this(
        sessionId,
        codes,
        EnumSet.of(ScanMode.Scan),
    )

    constructor(sessionId: String, codes: List<CardCode>, sessionType: SessionType): this(
        sessionId,
        codes,
        EnumSet.of(ScanMode.Scan),
        sessionType,
    )

    constructor(sessionType: SessionType): this(
        UUID.randomUUID().toString(),
        emptyList(),
        EnumSet.of(ScanMode.Scan),
        sessionType
    )
}
