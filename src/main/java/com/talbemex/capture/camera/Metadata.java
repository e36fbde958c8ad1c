package com.talbemex.capture.camera;

import android.hardware.camera2.CaptureResult;

/**
 * The capture metadata of the last Camera2 result, with the camera it came from.
 */
public class Metadata {
    public final CaptureResult captureResult;
    public final String cameraId;
    public final int sensorOrientation;

    Metadata(CaptureResult result, CameraSelector selector) {
        captureResult = result;
        cameraId = selector.getCameraId();
        sensorOrientation = selector.getSensorOrientation();
    }
}
