package com.talbemex.capture.camera;

import android.graphics.Point;

/**
 * Replaces the Manager's recommended camera parameters and resolution when set on a CameraHelper.
 */
public interface CameraConfigurationListener {
    /**
     * Returns the camera settings string ("key=value;key=value"), or null for none.
     */
    Object onConfigureCamera(int displayRotation, Object characteristics);

    /**
     * Returns the largest preview resolution wanted. Must not be null.
     */
    Point onConfigureResolution(int displayRotation);
}
