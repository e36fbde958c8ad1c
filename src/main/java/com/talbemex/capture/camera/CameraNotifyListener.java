package com.talbemex.capture.camera;

/**
 * Told when the camera is open and its capture session is configured. Called on the camera thread,
 * so implementations that touch views must post to the UI thread.
 */
public interface CameraNotifyListener {
    void onCameraAvailable();
}
