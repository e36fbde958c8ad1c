/*
 * Stand-in for the vendor reader SDK (com.talbemex.dms), written for this project from the
 * calls the app makes. It is not the vendor's code.
 */
package com.talbemex.dms.payload;

import com.talbemex.dms.internal.CpmPath;

/**
 * The raw fields of a payload: its base value and its watermark version and subtype.
 */
public class RawPayload {

    private final CpmPath path;

    public RawPayload(String payloadString) {
        this.path = CpmPath.parse(payloadString);
    }

    public RawPayload(Payload payload) {
        this(payload == null ? "" : payload.getPayloadString());
    }

    /**
     * First field of a watermark (for print watermarks, v5, the payload id in hex); "" for other
     * payloads. Never null.
     */
    public String getBaseValue() {
        return path.getBaseValue();
    }

    /**
     * The base value when the payload is a watermark of this version and subtype, else null.
     */
    public Object getValueForVersionAndSubType(int version, int subType) {
        if (path.isWatermark() && path.getVersionNumber() == version && path.getSubType() == subType) {
            return path.getBaseValue();
        }
        return null;
    }
}
