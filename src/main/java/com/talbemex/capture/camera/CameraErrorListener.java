package com.talbemex.capture.camera;

/**
 * Told when the camera cannot be opened or fails while running. Without one, CameraHelper shows
 * the error in AlertDialogActivity. May be called on any thread.
 */
public interface CameraErrorListener {
    void onError(CameraHelper.CameraError error);
}
