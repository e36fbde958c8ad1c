/*
 * Stand-in for the vendor reader SDK (com.talbemex.dms), written for this project from the
 * calls the app makes. It is not the vendor's code.
 */
package com.talbemex.dms.imported;

import com.talbemex.dms.internal.CpmPath;
import com.talbemex.dms.readers.BaseReader;

/**
 * The parsed parts of a payload string. Never throws.
 */
public class CpmBase {

    /** Mask covering the 1D barcode symbologies. */
    private static final int MASK_1D = 16368;

    private final CpmPath path;

    public CpmBase(String cpmPath) {
        this.path = CpmPath.parse(cpmPath);
    }

    /** "v" + version of a watermark as written, e.g. "v5" or "v9"; "" for other payloads. */
    public String getVersion() {
        return path.getVersion();
    }

    /** Subtype of a watermark; -1 for other payloads. */
    public int getSubType() {
        return path.getSubType();
    }

    /** The fields of a watermark or the data of a barcode; "" for unknown text. */
    public String getValue() {
        return path.getValue();
    }

    public boolean is1DBarCode() {
        return path.getSymbology().withinMask(MASK_1D);
    }

    public boolean isImageWatermark() {
        return path.getSymbology() == BaseReader.ImageSymbology.Image_Talbemex;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof CpmBase) && path.getPayloadString().equals(((CpmBase) o).path.getPayloadString());
    }

    @Override
    public int hashCode() {
        return path.getPayloadString().hashCode();
    }
}
