package com.talbemex.Verifier.data.db.entity

/**
 * An enumerated type to hold the two types of Session which can be created
 */
enum class SessionType{
    Verify,
    Inspect;

    /**
     * Verify displays as "Scan", so typeName differs from the enum name and cannot be passed back
     * to valueOf.
     */
    val typeName: String
        get() {
        return when(this){
            Verify -> "Scan"
            Inspect -> "Inspect"
        }
    }
}
