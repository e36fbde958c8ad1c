// Stand-in for androidx.renderscript, written for this project (Verifier): androidx.renderscript is
// not served by any registry. Only the members Verifier/util/YuvHelper calls exist, and the work is
// done in plain Java on the calling thread.
package androidx.renderscript;

import android.graphics.Bitmap;

/**
 * Memory of a Type. A YUV (NV21) allocation keeps the frame bytes; an RGBA allocation keeps one
 * packed ARGB int per pixel.
 */
public class Allocation {
    public static final int USAGE_SCRIPT = 0x0001;

    final Type type;
    /**
     * NV21 bytes of a YUV allocation: width*height luma, then interleaved V,U per 2x2 block.
     */
    final byte[] yuv;
    /**
     * ARGB pixels of an RGBA allocation, row by row.
     */
    final int[] argb;

    private Allocation(Type type) {
        this.type = type;
        if (type.element.dataKind == Element.DataKind.PIXEL_YUV) {
            yuv = new byte[nv21Size(type.x, type.y)];
            argb = null;
        } else {
            yuv = null;
            argb = new int[type.x * type.y];
        }
    }

    public static Allocation createTyped(RenderScript rs, Type type, int usage) {
        return new Allocation(type);
    }

    /**
     * Copies a whole NV21 frame in. The array must hold at least the frame size; extra bytes are
     * ignored.
     */
    public void copyFrom(byte[] data) {
        if (yuv == null) {
            throw new IllegalArgumentException("copyFrom(byte[]) needs a YUV allocation in this stand-in.");
        }
        if (data == null || data.length < yuv.length) {
            throw new IllegalArgumentException("Array too small for allocation type: "
                    + (data == null ? 0 : data.length) + " < " + yuv.length);
        }
        System.arraycopy(data, 0, yuv, 0, yuv.length);
    }

    /**
     * Copies the RGBA pixels into an ARGB_8888 bitmap of the same size.
     */
    public void copyTo(Bitmap bitmap) {
        if (argb == null) {
            throw new IllegalArgumentException("copyTo(Bitmap) needs an RGBA allocation.");
        }
        if (bitmap.getWidth() != type.x || bitmap.getHeight() != type.y) {
            throw new IllegalArgumentException("Cannot update allocation from bitmap, sizes mismatch");
        }
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Bitmap config must be ARGB_8888");
        }
        bitmap.setPixels(argb, 0, type.x, 0, 0, type.x, type.y);
    }

    /**
     * NV21 size: the chroma rows hold one V,U pair per two pixels, rounded up for odd sizes.
     */
    static int nv21Size(int width, int height) {
        return width * height + ((height + 1) / 2) * chromaStride(width);
    }

    static int chromaStride(int width) {
        return (width + 1) & ~1;
    }
}
