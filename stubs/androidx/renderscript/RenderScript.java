// Stand-in for androidx.renderscript, written for this project (Verifier): androidx.renderscript is
// not served by any registry. Only the members Verifier/util/YuvHelper calls exist, and the work is
// done in plain Java on the calling thread.
package androidx.renderscript;

import android.content.Context;

/**
 * The context that elements, types, allocations and scripts are created in. Holds nothing.
 */
public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
