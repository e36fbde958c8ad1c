// Stand-in for androidx.renderscript, written for this project (Verifier): androidx.renderscript is
// not served by any registry. Only the members Verifier/util/YuvHelper calls exist, and the work is
// done in plain Java on the calling thread.
package androidx.renderscript;

/**
 * The shape of an allocation: element, width, height and, for YUV, the android.graphics.ImageFormat.
 */
public class Type {
    final Element element;
    final int x;
    final int y;
    final int yuvFormat;

    private Type(Element element, int x, int y, int yuvFormat) {
        this.element = element;
        this.x = x;
        this.y = y;
        this.yuvFormat = yuvFormat;
    }

    public static class Builder {
        private final Element element;
        private int x = 1;
        private int y = 1;
        private int yuvFormat = 0;

        public Builder(RenderScript rs, Element element) {
            this.element = element;
        }

        public Builder setX(int value) {
            if (value < 1) {
                throw new IllegalArgumentException("Values of less than 1 for Dimension X are not valid.");
            }
            x = value;
            return this;
        }

        public Builder setY(int value) {
            if (value < 1) {
                throw new IllegalArgumentException("Values of less than 1 for Dimension Y are not valid.");
            }
            y = value;
            return this;
        }

        /**
         * Only android.graphics.ImageFormat.NV21 is supported.
         */
        public Builder setYuvFormat(int format) {
            if (format != android.graphics.ImageFormat.NV21) {
                throw new IllegalArgumentException("Only NV21 is supported by this stand-in.");
            }
            yuvFormat = format;
            return this;
        }

        public Type create() {
            return new Type(element, x, y, yuvFormat);
        }
    }
}
