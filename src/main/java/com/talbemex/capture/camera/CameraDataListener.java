package com.talbemex.capture.camera;

/**
 * Receives every preview frame that CameraHelper dispatches. The frame is valid only during the
 * call unless {@link ImageData#mPersistent} is true; anything kept must be copied.
 */
public interface CameraDataListener {
    void onPreviewFrame(ImageData imageData);
}
