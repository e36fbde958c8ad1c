// Stand-in for androidx.renderscript, written for this project (Verifier): androidx.renderscript is
// not served by any registry. Only the members Verifier/util/YuvHelper calls exist, and the work is
// done in plain Java on the calling thread.
package androidx.renderscript;

/**
 * The type of one cell of an allocation: its data type, kind and vector size.
 */
public class Element {
    public enum DataType {
        UNSIGNED_8
    }

    public enum DataKind {
        USER,
        PIXEL_RGBA,
        PIXEL_YUV
    }

    final DataType dataType;
    final DataKind dataKind;
    final int vectorSize;

    private Element(DataType dataType, DataKind dataKind, int vectorSize) {
        this.dataType = dataType;
        this.dataKind = dataKind;
        this.vectorSize = vectorSize;
    }

    /**
     * Four unsigned bytes per cell.
     */
    public static Element U8_4(RenderScript rs) {
        return new Element(DataType.UNSIGNED_8, DataKind.USER, 4);
    }

    /**
     * An RGBA pixel of four unsigned bytes.
     */
    public static Element RGBA_8888(RenderScript rs) {
        return new Element(DataType.UNSIGNED_8, DataKind.PIXEL_RGBA, 4);
    }

    public static Element createPixel(RenderScript rs, DataType dataType, DataKind dataKind) {
        return new Element(dataType, dataKind, 1);
    }
}
