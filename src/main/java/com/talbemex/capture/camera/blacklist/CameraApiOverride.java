package com.talbemex.capture.camera.blacklist;

import android.content.Context;
import android.content.SharedPreferences;

import com.talbemex.dms.internal.SdkInitProvider;

/**
 * Remembers that this device must use the Camera1 API. Stored in shared preferences because it is
 * set just before the process is killed and relaunched.
 */
public class CameraApiOverride {
    private static final String PREFS = "com.talbemex.capture.camera.CameraApiOverride";
    private static final String KEY_FORCE_CAMERA1 = "forceCamera1";
    private static CameraApiOverride instance;

    private CameraApiOverride() {
    }

    public static synchronized CameraApiOverride getInstance() {
        if (instance == null) {
            instance = new CameraApiOverride();
        }
        return instance;
    }

    public boolean isForcedCamera1Api() {
        return prefs().getBoolean(KEY_FORCE_CAMERA1, false);
    }

    /**
     * Written synchronously, so the value is on disk before the caller kills the process.
     */
    public void setForceCamera1(boolean force) {
        prefs().edit().putBoolean(KEY_FORCE_CAMERA1, force).commit();
    }

    private SharedPreferences prefs() {
        return SdkInitProvider.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
