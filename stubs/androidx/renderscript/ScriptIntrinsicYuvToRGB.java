// Stand-in for androidx.renderscript, written for this project (Verifier): androidx.renderscript is
// not served by any registry. Only the members Verifier/util/YuvHelper calls exist, and the work is
// done in plain Java on the calling thread.
package androidx.renderscript;

/**
 * Converts an NV21 allocation to RGBA with alpha 255, using the BT.601 video-range integer
 * formula (Y 16..235, U and V 16..240):
 * R = (298(Y-16) + 409(V-128) + 128) >> 8, G = (298(Y-16) - 100(U-128) - 208(V-128) + 128) >> 8,
 * B = (298(Y-16) + 516(U-128) + 128) >> 8, each clamped to 0..255.
 */
public class ScriptIntrinsicYuvToRGB {
    private Allocation input;

    private ScriptIntrinsicYuvToRGB() {
    }

    public static ScriptIntrinsicYuvToRGB create(RenderScript rs, Element e) {
        return new ScriptIntrinsicYuvToRGB();
    }

    public void setInput(Allocation ain) {
        if (ain == null || ain.yuv == null) {
            throw new IllegalArgumentException("Input must be a YUV allocation.");
        }
        input = ain;
    }

    /**
     * Converts every pixel of the input into aout, which must have the input's size.
     */
    public void forEach(Allocation aout) {
        if (input == null) {
            throw new IllegalStateException("setInput must be called first.");
        }
        if (aout == null || aout.argb == null || aout.type.x != input.type.x || aout.type.y != input.type.y) {
            throw new IllegalArgumentException("Output must be an RGBA allocation of the input's size.");
        }

        final int width = input.type.x;
        final int height = input.type.y;
        final int chromaStride = Allocation.chromaStride(width);
        final byte[] yuv = input.yuv;
        final int[] out = aout.argb;
        final int chromaStart = width * height;

        for (int row = 0; row < height; row++) {
            final int chromaRow = chromaStart + (row >> 1) * chromaStride;
            for (int col = 0; col < width; col++) {
                final int chroma = chromaRow + (col & ~1);
                final int y = (yuv[row * width + col] & 0xff) - 16;
                final int v = (yuv[chroma] & 0xff) - 128;
                final int u = (yuv[chroma + 1] & 0xff) - 128;

                final int r = clamp((298 * y + 409 * v + 128) >> 8);
                final int g = clamp((298 * y - 100 * u - 208 * v + 128) >> 8);
                final int b = clamp((298 * y + 516 * u + 128) >> 8);
                out[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
