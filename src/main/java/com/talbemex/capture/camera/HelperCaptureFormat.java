package com.talbemex.capture.camera;

/**
 * Pixel layout of the planes in an ImageData.
 */
public enum HelperCaptureFormat {
    /**
     * Three planes Y, U, V as in ImageFormat.YUV_420_888; each plane carries its row and pixel
     * stride. Camera1 NV21 frames are also delivered in this form (U and V with pixel stride 2).
     */
    YUV420P,
    /**
     * One plane of 16-bit sensor values (ImageFormat.RAW_SENSOR).
     */
    SENSOR_RAW
}
