package com.talbemex.capture.camera;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * One plane of a frame, held in a heap ByteBuffer so that mPlane.array() works and the data stays
 * valid after the camera Image is closed. The buffer's position is 0 and its limit is the plane
 * size.
 */
public class ImagePlane {
    /**
     * The plane data. A heap buffer; array() may be longer than the limit when the buffer is reused.
     */
    public ByteBuffer mPlane;
    /**
     * Bytes between the starts of two rows; 0 when not known (tightly packed).
     */
    public int mRowStride;
    /**
     * Bytes between two samples of the same row; 1 for packed planes, 2 for interleaved chroma.
     */
    public int mPixelStride = 1;

    /**
     * Copies the plane into a new heap buffer.
     */
    public ImagePlane(Image.Plane plane) {
        copy(plane);
    }

    /**
     * Wraps a buffer as it is, for frames that are already in memory (e.g. a full NV21 frame).
     */
    public ImagePlane(ByteBuffer plane) {
        this(plane, 0, 1);
    }

    public ImagePlane(ByteBuffer plane, int rowStride, int pixelStride) {
        mPlane = plane;
        mRowStride = rowStride;
        mPixelStride = pixelStride;
    }

    /**
     * Copies the plane's data and strides into this plane. The heap buffer is reused when it is
     * large enough, otherwise a new one is allocated.
     */
    void copy(Image.Plane plane) {
        ByteBuffer source = plane.getBuffer().duplicate();
        source.rewind();
        int size = source.remaining();

        if (mPlane == null || !mPlane.hasArray() || mPlane.capacity() < size) {
            mPlane = ByteBuffer.allocate(size);
        }
        mPlane.clear();
        mPlane.put(source);
        mPlane.flip();

        mRowStride = plane.getRowStride();
        mPixelStride = plane.getPixelStride();
    }
}
