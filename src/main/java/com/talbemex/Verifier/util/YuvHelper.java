/*
 * Converts NV21 camera frames into rotated, downscaled ARGB bitmaps using RenderScript. The
 * constructor creates the RenderScript context and the YUV-to-RGB intrinsic once. yuvFrameToBitmap
 * rebuilds the input and output allocations and the scale factor only when the frame size changes,
 * so frames of the same size reuse them. Any failure, including running out of memory, is logged
 * and makes the method return null.
 */
package com.talbemex.Verifier.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicYuvToRGB;
import androidx.renderscript.Type;

import com.talbemex.capture.camera.ImagePlane;
import com.talbemex.dms.readers.ImageFrame;

public class YuvHelper {
    private static final String TAG = "YuvUtils";
    /**
     * Target size in pixels for the longer side of the output; getScaleFactor divides by it to
     * pick a shrink factor.
     */
    private static final int MAX_DIMENSION = 550;
    private Allocation mIn;
    private Allocation mOut;
    private RenderScript mRs;
    private ScriptIntrinsicYuvToRGB mConvert;
    /**
     * Starts at 0,0, so the first frame with a nonzero size always allocates buffers.
     */
    private Point mSize;
    /**
     * Cached together with mSize and recomputed only when the frame size changes.
     */
    private float mScaleFactor;


    public YuvHelper(final Context context) {
        mRs = RenderScript.create(context);
        mConvert = ScriptIntrinsicYuvToRGB.create(mRs, Element.U8_4(mRs));
        mSize = new Point();
    }

    public Bitmap yuvFrameToBitmap(final ImageFrame frame, final int rotationValue) {
        Log.v(TAG, "YUV: enter");
        Bitmap loadedBitmap = null;

        try {
            // The size test guards the allocations, because mIn and mOut must match the frame
            // dimensions exactly for copyFrom and copyTo to succeed.
            if (mSize.x != frame.getImageWidth() || mSize.y != frame.getImageHeight()) {
                Log.v(TAG, "YUV: first time in, allocating RS buffers");

                //allocate YUV input buffer
                Type.Builder yuvTypeBuilder = new Type.Builder(mRs, Element.createPixel(mRs, Element.DataType.UNSIGNED_8, Element.DataKind.PIXEL_YUV));
                yuvTypeBuilder.setX(frame.getImageWidth());
                yuvTypeBuilder.setY(frame.getImageHeight());
                yuvTypeBuilder.setYuvFormat(ImageFormat.NV21);
                mIn = Allocation.createTyped(mRs, yuvTypeBuilder.create(), Allocation.USAGE_SCRIPT);

                //allocate RGBA output buffer
                Type.Builder rgbaTypeBuilder = new Type.Builder(mRs, Element.RGBA_8888(mRs))
                        .setX(frame.getImageWidth())
                        .setY(frame.getImageHeight());
                mOut = Allocation.createTyped(mRs, rgbaTypeBuilder.create(), Allocation.USAGE_SCRIPT);
                mSize = new Point(frame.getImageWidth(), frame.getImageHeight());
                mScaleFactor = getScaleFactor(mSize);
            }

            // Only the first plane is read, so it must hold the whole interleaved NV21 frame that
            // mIn was typed for.
            ImagePlane[] planes = frame.getImageBuffer();

            byte[] yuvArray = null;
            if (planes[0].mPlane != null)
                yuvArray = planes[0].mPlane.array();

            if (yuvArray == null) {
                return null;
            }

            mIn.copyFrom(yuvArray);
            mConvert.setInput(mIn);
            mConvert.forEach(mOut);

            Log.v(TAG, "YUV: creating target bitmap");
            Bitmap pic = Bitmap
                    .createBitmap(mSize.x, mSize.y,
                            Bitmap.Config.ARGB_8888);
            this.mOut.copyTo(pic);

            Log.v(TAG, "YUV: creating rotated bitmap");
            Matrix matrix = new Matrix();
            matrix.preRotate(rotationValue);
            // Pre-concatenation makes the scale apply to points before the rotation. createBitmap
            // then fits the output to the transformed bounds, so a 1920x1080 frame with factor
            // 0.25 rotated 90 degrees comes out about 270x480.
            matrix.preScale(mScaleFactor, mScaleFactor, mSize.x >> 1, mSize.y >> 1);

            loadedBitmap = Bitmap.createBitmap(pic, 0, 0, mSize.x, mSize.y, matrix, true);
        } catch (OutOfMemoryError oom) {
            Log.e(TAG, "YUV: caught OOM in yuvFrameToBitmap");
        } catch (Exception e) {
            Log.e(TAG, "YUV: " + e.getMessage());
        }
        Log.v(TAG, "YUV: complete");
        return loadedBitmap;
    }


    /**
     * Returns 1/(n+1), where n is how many whole multiples of MAX_DIMENSION fit in the longer side
     * plus one. For example, 1920 gives 1921/550 = 3, then 4, so the factor is 0.25.
     */
    private float getScaleFactor(Point size) {
        int largest = Math.max(size.x, size.y);

        // Integer division truncates, which is why one is added afterwards to get a ceiling-like
        // divisor.
        int ratio = (largest + 1) / MAX_DIMENSION;
        int ceil = ratio + 1;
        float factor = 1 / (float) ceil;

        return factor;
    }

}
