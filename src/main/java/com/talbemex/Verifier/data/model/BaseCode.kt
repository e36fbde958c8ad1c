package com.talbemex.Verifier.data.model

import com.talbemex.dms.payload.Payload

/**
 * Abstract class that represents a detected barcode, or VM payload.
 */
abstract class BaseCode {

    /**
     * Material Identifier for the code in CPM format.
     */
    abstract val cpmPath: String?

    /**
     * The [Payload] object that should be used for matching and accessing data fields.
     * This is null when [cpmPath] is null.
     * @see [Payload]
     */
    @delegate:Transient val payload: Payload? by lazy {
        // Built once on first access, so later changes to a subclass's mutable cpmPath do not
        // rebuild it.
        cpmPath?.let { Payload(it) }
    }
}
