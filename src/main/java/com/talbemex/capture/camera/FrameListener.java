package com.talbemex.capture.camera;

import android.hardware.camera2.CaptureResult;
import android.media.Image;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives camera Images from an ImageReader listener. Counts the frames in progress so that the
 * reader can skip frames while all buffers are busy.
 */
abstract class FrameListener {
    private final int maxInFlight;
    private final AtomicInteger inFlight = new AtomicInteger();

    FrameListener(int maxInFlight) {
        this.maxInFlight = maxInFlight;
    }

    /**
     * Asked before a frame is taken from the reader. False skips the frame.
     */
    public abstract boolean wantsFrame();

    /**
     * Takes ownership of the image and must close it.
     */
    public abstract void onFrame(Image image, HelperCaptureFormat format, CaptureResult captureMetadata);

    boolean hasFreeBuffer() {
        return inFlight.get() < maxInFlight;
    }

    void frameStarted() {
        inFlight.incrementAndGet();
    }

    void frameFinished() {
        // Never drops below zero, even if a finish arrives without a start.
        inFlight.updateAndGet(count -> count > 0 ? count - 1 : 0);
    }
}
