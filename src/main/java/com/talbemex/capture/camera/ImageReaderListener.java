package com.talbemex.capture.camera;

import android.media.Image;
import android.media.ImageReader;

class ImageReaderListener implements ImageReader.OnImageAvailableListener {
    final Camera2Wrapper wrapper;

    ImageReaderListener(Camera2Wrapper camera) {
        wrapper = camera;
    }

    /**
     * Frames are dropped when no listener is set or it has no free buffer. acquireLatestImage
     * discards older queued images.
     */
    public void onImageAvailable(ImageReader reader) {
        final Image alteredImage;

        if (wrapper.frameListener == null) return;
        if (wrapper.frameListener.hasFreeBuffer()) {
            try {
                alteredImage = reader.acquireLatestImage();
                if (alteredImage != null) {
                    // Empty images and frames with a disallowed sensitivity are closed at once to
                    // release the reader buffer.
                    if (alteredImage.getHeight() <= 0 || alteredImage.getWidth() <= 0) {
                        alteredImage.close();
                    } else if (!Camera2Wrapper.cameraParameters.isSensitivityAllowed(wrapper.sensitivity)) {
                        alteredImage.close();
                    } else {
                        wrapper.frameListener.onFrame(alteredImage, HelperCaptureFormat.YUV420P, wrapper.lastResult);
                    }
                }
            } catch (IllegalStateException e) {
                // ignored
            }
        }
    }
}
