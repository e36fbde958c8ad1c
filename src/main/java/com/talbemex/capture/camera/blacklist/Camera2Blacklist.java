package com.talbemex.capture.camera.blacklist;

import android.os.Build;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Device models whose Camera2 implementation must not be used. Camera2 needs API 21.
 */
public class Camera2Blacklist {
    /**
     * Build.MODEL values to keep on Camera1. Empty: no model is known to need it.
     */
    private static final Set<String> BLACKLIST = Collections.unmodifiableSet(new HashSet<>(Arrays.<String>asList()));

    private Camera2Blacklist() {
    }

    public static boolean isSupported(String model, int sdkInt) {
        return sdkInt >= Build.VERSION_CODES.LOLLIPOP && !BLACKLIST.contains(model);
    }
}
