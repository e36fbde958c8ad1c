/*
 * Stand-in for the vendor reader SDK (com.talbemex.dms), written for this project from the
 * calls the app makes. It is not the vendor's code.
 */
package com.talbemex.dms.readers;

import com.talbemex.capture.camera.ImagePlane;

/**
 * A frame as the reader saw it. The reader's frames hold one plane: a heap buffer with the whole
 * NV21 frame (width x height luma, then interleaved V/U).
 */
public class ImageFrame {

    private final int width;
    private final int height;
    private final ImagePlane[] planes;

    public ImageFrame(int width, int height, ImagePlane[] planes) {
        this.width = width;
        this.height = height;
        this.planes = planes;
    }

    public int getImageWidth() {
        return width;
    }

    public int getImageHeight() {
        return height;
    }

    public ImagePlane[] getImageBuffer() {
        return planes;
    }
}
