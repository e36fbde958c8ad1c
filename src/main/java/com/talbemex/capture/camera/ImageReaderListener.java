/*
 * Hands the newest image from an ImageReader to the wrapper's frame listener as a YUV420P frame,
 * together with the wrapper's last capture result. Nothing is taken when no listener is set or it
 * has no free buffer, and an acquired image is closed when its size is empty or the wrapper's
 * current sensitivity isn't allowed.
 */
package com.talbemex.capture.camera;

import android.media.Image;
import android.media.ImageReader;

class ImageReaderListener implements ImageReader.OnImageAvailableListener {
    final Camera2Wrapper wrapper;

    ImageReaderListener(Camera2Wrapper camera) {
        wrapper = camera;
    }

    public void onImageAvailable(ImageReader reader) {
        final Image image;

        if (wrapper.frameListener == null) return;
        if (wrapper.frameListener.hasFreeBuffer()) {
            try {
                // acquireLatestImage discards older queued images, so a slow listener sees only
                // the newest frame.
                image = reader.acquireLatestImage();
                if (image != null) {
                    if (image.getHeight() <= 0 || image.getWidth() <= 0) {
                        image.close();
                    } else if (!Camera2Wrapper.cameraParameters.isSensitivityAllowed(wrapper.sensitivity)) {
                        image.close();
                    } else {
                        wrapper.frameListener.onFrame(image, HelperCaptureFormat.YUV420P, wrapper.lastResult);
                    }
                }
            } catch (IllegalStateException e) {
                // ignored
            }
        }
    }
}
