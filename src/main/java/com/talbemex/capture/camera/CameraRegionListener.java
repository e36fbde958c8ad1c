package com.talbemex.capture.camera;

/**
 * Told on the main looper when the visible region of the preview surface has been recomputed.
 */
public interface CameraRegionListener {
    void onVisibleRegionChanged();
}
