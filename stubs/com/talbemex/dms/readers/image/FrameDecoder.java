/*
 * Stand-in for the vendor reader SDK (com.talbemex.dms), written for this project from the
 * calls the app makes. It is not the vendor's code.
 */
package com.talbemex.dms.readers.image;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.talbemex.dms.internal.CpmPath;
import com.talbemex.dms.readers.BaseReader.ImageSymbology;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the 1D barcodes of a symbology mask in the luma of an NV21 frame, with ZXing. The frame
 * is searched as it is and turned a quarter, so bars running either way are found. The digital
 * watermark cannot be decoded from pixels by this stand-in: it finds none. Not thread-safe; one
 * frame at a time.
 */
final class FrameDecoder {

    /** One barcode found in a frame. Points are in frame pixels. */
    static final class Detection {
        final String payloadString;
        final float centerX;
        final float centerY;
        /** Direction of reading in degrees, 0 to 360, clockwise from the frame's x axis. */
        final double rotation;

        Detection(String payloadString, float centerX, float centerY, double rotation) {
            this.payloadString = payloadString;
            this.centerX = centerX;
            this.centerY = centerY;
            this.rotation = rotation;
        }
    }

    private final int mask;
    private final List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
    private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    private final MultiFormatReader reader = new MultiFormatReader();
    private final GenericMultipleBarcodeReader multiReader = new GenericMultipleBarcodeReader(reader);
    private byte[] rotated;

    FrameDecoder(int mask) {
        this.mask = mask;
        addFormat(ImageSymbology.Image_1D_UPCA, BarcodeFormat.UPC_A);
        addFormat(ImageSymbology.Image_1D_UPCE, BarcodeFormat.UPC_E);
        addFormat(ImageSymbology.Image_1D_EAN13, BarcodeFormat.EAN_13);
        addFormat(ImageSymbology.Image_1D_EAN8, BarcodeFormat.EAN_8);
        addFormat(ImageSymbology.Image_1D_ITF_GTIN_14, BarcodeFormat.ITF);
        addFormat(ImageSymbology.Image_1D_DataBar, BarcodeFormat.RSS_14);
        addFormat(ImageSymbology.Image_1D_DataBar_Expanded, BarcodeFormat.RSS_EXPANDED);
        addFormat(ImageSymbology.Image_1D_Code39, BarcodeFormat.CODE_39);
        addFormat(ImageSymbology.Image_1D_Code128, BarcodeFormat.CODE_128);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        // ITF is only wanted as ITF-14.
        hints.put(DecodeHintType.ALLOWED_LENGTHS, new int[] {14});
        reader.setHints(hints);
    }

    private void addFormat(ImageSymbology symbology, BarcodeFormat format) {
        if (symbology.withinMask(mask)) {
            formats.add(format);
        }
    }

    /** True when the mask holds at least one symbology this decoder can find. */
    boolean canDecode() {
        return !formats.isEmpty();
    }

    /** The barcodes in the frame; the NV21 array is only read. */
    List<Detection> decode(byte[] nv21, int width, int height) {
        List<Detection> found = new ArrayList<Detection>();
        if (!canDecode()) {
            return found;
        }
        PlanarYUVLuminanceSource upright =
                new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
        collect(upright, false, width, height, found);

        // Quarter turn: rotated(xr, yr) = frame(x = yr, y = height - 1 - xr), size height x width.
        int size = width * height;
        if (rotated == null || rotated.length != size) {
            rotated = new byte[size];
        }
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int xr = height - 1 - y;
            for (int x = 0; x < width; x++) {
                rotated[x * height + xr] = nv21[row + x];
            }
        }
        PlanarYUVLuminanceSource turned =
                new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false);
        collect(turned, true, width, height, found);
        return found;
    }

    private void collect(PlanarYUVLuminanceSource source, boolean turned, int width, int height, List<Detection> found) {
        Result[] results;
        try {
            results = multiReader.decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            return;
        } finally {
            reader.reset();
        }
        for (Result result : results) {
            String payloadString = toPayloadString(result);
            if (payloadString == null) {
                continue;
            }
            ResultPoint[] points = result.getResultPoints();
            float cx = width / 2f;
            float cy = height / 2f;
            double rotation = 0.0;
            if (points != null && points.length > 0) {
                float[] first = null;
                float[] last = null;
                float sumX = 0;
                float sumY = 0;
                int n = 0;
                for (ResultPoint p : points) {
                    if (p == null) {
                        continue;
                    }
                    float[] xy = turned ? new float[] {p.getY(), height - 1 - p.getX()} : new float[] {p.getX(), p.getY()};
                    if (first == null) {
                        first = xy;
                    }
                    last = xy;
                    sumX += xy[0];
                    sumY += xy[1];
                    n++;
                }
                if (n > 0) {
                    cx = sumX / n;
                    cy = sumY / n;
                }
                if (first != null && last != first) {
                    double degrees = Math.toDegrees(Math.atan2(last[1] - first[1], last[0] - first[0]));
                    rotation = (degrees % 360.0 + 360.0) % 360.0;
                }
            }
            if (!isDuplicate(found, payloadString, cx, cy, width, height)) {
                found.add(new Detection(payloadString, cx, cy, rotation));
            }
        }
    }

    /** The same code found again near the same place (e.g. by both passes). */
    private static boolean isDuplicate(List<Detection> found, String payloadString, float cx, float cy, int width, int height) {
        float near = Math.min(width, height) / 10f;
        for (Detection d : found) {
            if (d.payloadString.equals(payloadString) && Math.abs(d.centerX - cx) < near && Math.abs(d.centerY - cy) < near) {
                return true;
            }
        }
        return false;
    }

    /** The stand-in's payload string for a ZXing result, or null when the mask does not want it. */
    private String toPayloadString(Result result) {
        String text = result.getText();
        if (text == null || text.isEmpty()) {
            return null;
        }
        ImageSymbology symbology;
        switch (result.getBarcodeFormat()) {
            case UPC_A:
                symbology = ImageSymbology.Image_1D_UPCA;
                break;
            case UPC_E:
                symbology = ImageSymbology.Image_1D_UPCE;
                break;
            case EAN_13:
                symbology = ImageSymbology.Image_1D_EAN13;
                if (!symbology.withinMask(mask) && text.startsWith("0")) {
                    symbology = ImageSymbology.Image_1D_UPCA;
                    text = text.substring(1);
                }
                break;
            case EAN_8:
                symbology = ImageSymbology.Image_1D_EAN8;
                break;
            case ITF:
                if (text.length() != 14 || !CpmPath.hasValidCheckDigit(text)) {
                    return null;
                }
                symbology = ImageSymbology.Image_1D_ITF_GTIN_14;
                break;
            case RSS_14:
                if (text.startsWith("(01)")) {
                    text = text.substring(4);
                }
                symbology = ImageSymbology.Image_1D_DataBar;
                break;
            case RSS_EXPANDED:
                symbology = ImageSymbology.Image_1D_DataBar_Expanded;
                break;
            case CODE_39:
                symbology = ImageSymbology.Image_1D_Code39;
                break;
            case CODE_128:
                symbology = ImageSymbology.Image_1D_Code128;
                break;
            default:
                return null;
        }
        if (!symbology.withinMask(mask)) {
            return null;
        }
        return CpmPath.prefixFor(symbology) + ":" + text;
    }
}
