package com.talbemex.capture.camera;

import android.hardware.camera2.CaptureResult;
import android.media.Image;

/**
 * A frame handed to the CameraDataListener. mImageData holds the ImagePlane[] of the frame.
 */
public class ImageData {
    /**
     * The frame's planes, as ImagePlane[].
     */
    public Object mImageData;
    public final int mWidth;
    public final int mHeight;
    /**
     * Row stride of the first plane.
     */
    public final int mRowStride;
    public final HelperCaptureFormat mFormat;
    /**
     * True when the planes belong to this frame alone and stay valid after the listener returns.
     * False for pooled planes, which are recycled once the frame has been processed.
     */
    public final boolean mPersistent;
    /**
     * The capture result of the frame, when the Camera2 path has one; otherwise null.
     */
    public CaptureResult mCaptureMeta;

    public ImageData(ImagePlane[] planes, int width, int height, int rowStride, HelperCaptureFormat format, boolean persistent) {
        mImageData = planes;
        mWidth = width;
        mHeight = height;
        mRowStride = rowStride;
        mFormat = format;
        mPersistent = persistent;
    }

    /**
     * Builds a YUV420P frame from a camera Image. The planes are heap copies, so the frame stays
     * usable after the Image is closed.
     */
    static ImageData attachToImage(Image image) {
        Image.Plane[] planes = image.getPlanes();
        ImagePlane[] imagePlanes = new ImagePlane[planes.length];
        for (int i = 0; i < planes.length; i++) {
            imagePlanes[i] = new ImagePlane(planes[i]);
        }

        return new ImageData(imagePlanes, image.getWidth(), image.getHeight(),
                planes.length > 0 ? planes[0].getRowStride() : image.getWidth(),
                HelperCaptureFormat.YUV420P, true);
    }
}
