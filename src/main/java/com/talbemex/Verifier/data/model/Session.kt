package com.talbemex.Verifier.data.model

import com.talbemex.Verifier.data.db.entity.SessionType
import com.talbemex.matchlogic.Match

abstract class Session() {

    abstract val codes: List<BaseCode>

    abstract val sessionId: String

    abstract val sessionType: SessionType

    /**
     * Use the [codes] in this session to create and return a publicly accessible [Match] object.
     */
    @delegate:Transient val match: Match by lazy {
        // Built once on first access from codes with a payload; later reassignment of codes is not
        // reflected.
        Match().apply {
            codes.forEach {
                it.payload?.let { payload -> addPayload(payload) }
            }
        }
    }

}
