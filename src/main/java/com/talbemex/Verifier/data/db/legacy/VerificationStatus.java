/*
 * Verification outcomes, each with a fixed integer code. A table filled once from values() maps
 * codes back to constants, so valueOf(int) is a lookup that yields null for an unknown code.
 */
package com.talbemex.Verifier.data.db.legacy;

import androidx.collection.SparseArrayCompat;

/**
 * Verification status of two codes that represent a verification result.
 */
public enum VerificationStatus {
    MATCH(100),
    NO_MATCH(-100),
    NO_MATCH_EXTRA_DATA(-101),
    WARNING_EXTRA_DATA(-201),
    WAITING_FOR_BARCODE(-102),
    WAITING_FOR_DWM(-103),
    WAITING_FOR_ANYTHING(-104),
    DISCOVER(5),
    BARCODE(0),
    GIAI(802),
    SERIALIZED_DATA(900),
    CUSTOM_DATA(901),
    EXPANDED_FRESH_DATA(902);

    private static SparseArrayCompat<VerificationStatus> verificationStatusMap;
    int mStatus;

    VerificationStatus(int status) {
        mStatus = status;
    }

    public int getStatusCode() {
        return mStatus;
    }

    static {
        verificationStatusMap = new SparseArrayCompat<>();

        // Every code is distinct, so no constant overwrites another in the table.
        for (VerificationStatus e : values()) {
            verificationStatusMap.put(e.getStatusCode(), e);
        }
    }

    /**
     * Looks up by numeric code: 100 gives MATCH, an unlisted code such as 1 gives null.
     */
    public static VerificationStatus valueOf(int code) {
        return verificationStatusMap.get(code);
    }
}
