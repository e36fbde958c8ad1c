/*
 * Stand-in for the vendor reader SDK (com.talbemex.dms), written for this project from the
 * calls the app makes. It is not the vendor's code.
 */
package com.talbemex.dms.readers;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe store of frames by key. Null keys and frames are not stored.
 */
public class ImageFrameStorage {

    private final ConcurrentHashMap<String, ImageFrame> frames = new ConcurrentHashMap<String, ImageFrame>();

    public ImageFrameStorage() {
    }

    /** The frame under the key, or null. */
    public ImageFrame getFrame(String key) {
        return (key == null) ? null : frames.get(key);
    }

    /** Stores the frame under the key, replacing any earlier one. */
    public void storeFrame(String key, ImageFrame frame) {
        if (key != null && frame != null) {
            frames.put(key, frame);
        }
    }

    /** Takes the frame under the key out of the store and returns it, or null. */
    public ImageFrame removeFrame(String key) {
        return (key == null) ? null : frames.remove(key);
    }

    /** Removes every frame. */
    public void resetStorage() {
        frames.clear();
    }
}
