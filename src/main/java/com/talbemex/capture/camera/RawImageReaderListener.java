package com.talbemex.capture.camera;

import android.media.Image;
import android.media.ImageReader;

/**
 * Takes RAW images from the secondary reader and hands the wanted ones to the RAW frame listener.
 */
class RawImageReaderListener implements ImageReader.OnImageAvailableListener {
    final Camera2Wrapper wrapper;

    RawImageReaderListener(Camera2Wrapper camera) {
        wrapper = camera;
    }

    /**
     * Unwanted frames and frames while all buffers are busy are still acquired and closed, so the
     * reader does not run out of images.
     */
    public void onImageAvailable(ImageReader reader) {
        final FrameListener listener = wrapper.secondaryListener;
        try {
            final Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            if (listener == null || !listener.hasFreeBuffer() || !listener.wantsFrame()) {
                image.close();
            } else {
                listener.onFrame(image, HelperCaptureFormat.SENSOR_RAW, wrapper.lastResult);
            }
        } catch (IllegalStateException e) {
            // ignored
        }
    }
}
