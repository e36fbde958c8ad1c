/*
 * Stand-in for the vendor reader SDK (com.talbemex.dms), written for this project from the
 * calls the app makes. It is not the vendor's code.
 */
package com.talbemex.dms.readers;

/**
 * Common types of the readers: the symbologies a reader can look for, the result type and the
 * reader errors.
 */
public abstract class BaseReader {

    /**
     * A kind of code a reader can detect.
     */
    public interface Symbology {
        /** Readable name, e.g. "EAN 13" or "DataBar Expanded". */
        String getName();

        /** True when this symbology's bit is set in the mask. */
        boolean withinMask(int mask);
    }

    /**
     * Symbologies read from images. Each has one bit; the 1D barcodes use bits 4 to 13 (mask
     * 16368), the Talbemex watermark bit 0 and QR Code bit 14. Image_Unknown has no bit.
     */
    public enum ImageSymbology implements Symbology {
        Image_Unknown(0, "Unknown"),
        Image_Talbemex(0x1, "Talbemex"),
        Image_1D_UPCA(0x10, "UPC A"),
        Image_1D_UPCE(0x20, "UPC E"),
        Image_1D_EAN13(0x40, "EAN 13"),
        Image_1D_EAN8(0x80, "EAN 8"),
        Image_1D_DataBar(0x100, "DataBar"),
        Image_1D_DataBar_Expanded(0x200, "DataBar Expanded"),
        Image_1D_ITF_GTIN_14(0x400, "ITF 14"),
        Image_1D_Code39(0x800, "Code 39"),
        Image_1D_Code128(0x1000, "Code 128"),
        Image_QRCode(0x4000, "QR Code");

        private final int bit;
        private final String name;

        ImageSymbology(int bit, String name) {
            this.bit = bit;
            this.name = name;
        }

        /** The symbology's bit in a symbology mask (0 for Image_Unknown). */
        public int getBitValue() {
            return bit;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean withinMask(int mask) {
            return (bit & mask) != 0;
        }
    }

    /** Kind of input a result comes from. */
    public enum ResultType {
        Image
    }

    /** Errors a reader reports through ResultListener.onError. */
    public enum ReaderError {
        /** The frame's data could not be copied (out of memory). */
        ImageAllocFailed,
        /** The frame has no usable planes, size or format. */
        InvalidImage,
        /** Decoding failed unexpectedly. */
        Internal
    }

    protected BaseReader() {
    }

    /**
     * ORs the bits of the given symbologies into one mask.
     */
    public static int buildSymbologyMask(ImageSymbology... symbologies) {
        int mask = 0;
        if (symbologies != null) {
            for (ImageSymbology symbology : symbologies) {
                if (symbology != null) {
                    mask |= symbology.getBitValue();
                }
            }
        }
        return mask;
    }
}
