package com.talbemex.capture.camera;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Shared session for RAW frames. A frame handed to process() is done with when it returns, so its
 * pooled planes can go back to the FrameBuffer; frames queued in pendingFrames are recycled too.
 */
class CameraSession {
    private static CameraSession instance;

    final Queue<ImageData> pendingFrames = new ConcurrentLinkedQueue<>();

    private CameraSession() {
    }

    static synchronized CameraSession getInstance() {
        if (instance == null) {
            instance = new CameraSession();
        }
        return instance;
    }

    /**
     * Returns the frame to recycle, which is the frame itself: nothing keeps RAW frames.
     */
    ImageData process(ImageData imageData) {
        return imageData;
    }

    void clear() {
        pendingFrames.clear();
    }

    void reset() {
        pendingFrames.clear();
    }
}
