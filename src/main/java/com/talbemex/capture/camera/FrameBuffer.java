package com.talbemex.capture.camera;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A small pool of single-plane frames for RAW capture. Each plane's heap buffer is preallocated with
 * bufferSize bytes and reused by ImagePlane.copy.
 */
class FrameBuffer {
    private static final int POOL_SIZE = 2;

    private final List<ImagePlane[]> all = new ArrayList<>();
    private final ArrayDeque<ImagePlane[]> free = new ArrayDeque<>();

    FrameBuffer(int bufferSize) {
        for (int i = 0; i < POOL_SIZE; i++) {
            ImagePlane[] planes = new ImagePlane[] { new ImagePlane(ByteBuffer.allocate(bufferSize)) };
            all.add(planes);
            free.add(planes);
        }
    }

    /**
     * Returns a free set of planes, or null when every set is in use.
     */
    synchronized ImagePlane[] acquirePlanes() {
        return free.poll();
    }

    /**
     * Gives a set back to the pool. Sets that did not come from this pool, or are already free,
     * are ignored.
     */
    synchronized void releasePlanes(ImagePlane[] planes) {
        if (planes == null) {
            return;
        }
        for (ImagePlane[] owned : all) {
            if (owned == planes) {
                for (ImagePlane[] waiting : free) {
                    if (waiting == planes) {
                        return;
                    }
                }
                free.add(planes);
                return;
            }
        }
    }
}
