/*
 * Stand-in for the vendor reader SDK (com.talbemex.dms), written for this project from the
 * calls the app makes. It is not the vendor's code.
 */
package com.talbemex.dms.readers.image;

import com.talbemex.capture.camera.CameraDataListener;
import com.talbemex.capture.camera.CameraHelper;
import com.talbemex.capture.camera.HelperCaptureFormat;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.capture.camera.ImagePlane;
import com.talbemex.dms.internal.threading.ThreadManager;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ImageFrame;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ResultListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads codes from a CameraHelper's preview frames. build() makes the reader the helper's data
 * listener. Each preview frame is copied into an NV21 ImageFrame and searched for the 1D barcodes
 * of the symbology mask (ZXing); frames that arrive while one is being decoded are skipped.
 * Frames with at least one code are reported to the ResultListener, from a background thread.
 * The Talbemex digital watermark cannot be decoded from pixels by this stand-in: none is found.
 * The reader holds no resource of its own; it stops receiving frames when the helper is
 * released.
 */
public class VideoCaptureReader extends BaseReader implements CameraDataListener {

    static final String KEY_SCALE = "ImageTalbemex_Scale";
    static final String KEY_ROTATION = "ImageTalbemex_Rotation";
    static final String KEY_FINE_X = "ImageTalbemex_FineLocationX";
    static final String KEY_FINE_Y = "ImageTalbemex_FineLocationY";
    /** Option that adds each detection's fine location to its metadata when "1". */
    static final String OPTION_FINE_LOCATION = "OptionEntry11";

    public static class Builder {
        private CameraHelper cameraHelper;
        private ReaderOptions readerOptions;
        private ResultListener resultListener;
        private int symbologies;

        public Builder() {
        }

        public Builder setCameraHelper(CameraHelper cameraHelper) {
            this.cameraHelper = cameraHelper;
            return this;
        }

        /** The options are copied when the reader is built. */
        public Builder setReaderOptions(ReaderOptions readerOptions) {
            this.readerOptions = readerOptions;
            return this;
        }

        public Builder setResultListener(ResultListener resultListener) {
            this.resultListener = resultListener;
            return this;
        }

        /** Mask from BaseReader.buildSymbologyMask. */
        public Builder setSymbologies(int symbologies) {
            this.symbologies = symbologies;
            return this;
        }

        public VideoCaptureReader build() {
            VideoCaptureReader reader = new VideoCaptureReader(resultListener, symbologies, readerOptions);
            if (cameraHelper != null) {
                cameraHelper.setDataListener(reader);
            }
            return reader;
        }
    }

    private final ResultListener listener;
    private final int symbologies;
    private final FrameDecoder decoder;
    private volatile ReaderOptions options;
    private final AtomicBoolean busy = new AtomicBoolean();
    private final AtomicInteger frameCounter = new AtomicInteger();
    private final Set<String> reported = Collections.synchronizedSet(new HashSet<String>());
    private final Set<ReaderError> errorsReported = Collections.synchronizedSet(EnumSet.noneOf(ReaderError.class));

    private VideoCaptureReader(ResultListener listener, int symbologies, ReaderOptions options) {
        this.listener = listener;
        this.symbologies = symbologies;
        this.decoder = new FrameDecoder(symbologies);
        this.options = new ReaderOptions(options);
    }

    /** Copies the options; later changes to them apply only when they are passed again. */
    public void setReaderOptions(ReaderOptions readerOptions) {
        this.options = new ReaderOptions(readerOptions);
    }

    /** Forgets the payloads reported so far, so they count as new again. */
    public void clearCache() {
        reported.clear();
    }

    /**
     * Called by the CameraHelper on its camera thread. The frame is copied before this returns.
     */
    @Override
    public void onPreviewFrame(ImageData imageData) {
        final int frameNumber = frameCounter.incrementAndGet();
        if (imageData == null || listener == null || !decoder.canDecode()) {
            return;
        }
        if (!busy.compareAndSet(false, true)) {
            return; // still decoding an earlier frame
        }
        boolean submitted = false;
        try {
            final byte[] nv21 = toNv21(imageData);
            if (nv21 == null) {
                reportErrorOnce(ReaderError.InvalidImage);
                return;
            }
            final int width = imageData.mWidth;
            final int height = imageData.mHeight;
            ThreadManager.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        process(frameNumber, nv21, width, height);
                    } catch (OutOfMemoryError e) {
                        reportErrorOnce(ReaderError.ImageAllocFailed);
                    } catch (RuntimeException e) {
                        reportErrorOnce(ReaderError.Internal);
                    } finally {
                        busy.set(false);
                    }
                }
            });
            submitted = true;
        } catch (OutOfMemoryError e) {
            reportErrorOnce(ReaderError.ImageAllocFailed);
        } catch (RuntimeException e) {
            reportErrorOnce(ReaderError.InvalidImage);
        } finally {
            if (!submitted) {
                busy.set(false);
            }
        }
    }

    private void process(int frameNumber, byte[] nv21, int width, int height) {
        List<FrameDecoder.Detection> detections = decoder.decode(nv21, width, height);
        if (detections.isEmpty()) {
            return;
        }
        boolean fineLocation = "1".equals(options.getValue(OPTION_FINE_LOCATION));
        Map<Payload, List<DataDictionary>> metadata = new LinkedHashMap<Payload, List<DataDictionary>>();
        for (FrameDecoder.Detection detection : detections) {
            Payload payload = new Payload(detection.payloadString);
            DataDictionary dictionary = new DataDictionary();
            dictionary.setValue(KEY_SCALE, Double.valueOf(1.0));
            dictionary.setValue(KEY_ROTATION, Double.valueOf(detection.rotation));
            if (fineLocation) {
                dictionary.setValue(KEY_FINE_X, Integer.valueOf(Math.round(detection.centerX)));
                dictionary.setValue(KEY_FINE_Y, Integer.valueOf(Math.round(detection.centerY)));
            }
            List<DataDictionary> list = metadata.get(payload);
            if (list == null) {
                list = new ArrayList<DataDictionary>();
                metadata.put(payload, list);
            }
            list.add(dictionary);
        }
        List<Payload> newPayloads = new ArrayList<Payload>();
        for (Payload payload : metadata.keySet()) {
            if (reported.add(payload.getPayloadString())) {
                newPayloads.add(payload);
            }
        }
        ImagePlane plane = new ImagePlane(ByteBuffer.wrap(nv21), width, 1);
        ImageFrame frame = new ImageFrame(width, height, new ImagePlane[] {plane});
        listener.onReaderResult(new FrameResult(frameNumber, frame, symbologies, metadata, newPayloads), ResultType.Image);
    }

    private void reportErrorOnce(ReaderError error) {
        if (listener != null && errorsReported.add(error)) {
            try {
                listener.onError(error, ResultType.Image);
            } catch (RuntimeException ignored) {
                // the listener's failure must not stop the camera thread
            }
        }
    }

    /**
     * A new NV21 copy (width x height luma, then interleaved V/U) of a YUV420P frame, or null
     * when the frame cannot be read.
     */
    static byte[] toNv21(ImageData imageData) {
        if (!(imageData.mImageData instanceof ImagePlane[])) {
            return null;
        }
        if (imageData.mFormat != null && imageData.mFormat != HelperCaptureFormat.YUV420P) {
            return null;
        }
        ImagePlane[] planes = (ImagePlane[]) imageData.mImageData;
        int width = imageData.mWidth;
        int height = imageData.mHeight;
        if (width <= 0 || height <= 0 || planes.length == 0 || planes[0] == null || planes[0].mPlane == null) {
            return null;
        }
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int lumaSize = width * height;
        byte[] out = new byte[lumaSize + 2 * chromaWidth * chromaHeight];
        int lumaRowStride = stride(planes[0].mRowStride, imageData.mRowStride > 0 ? imageData.mRowStride : width);

        if (planes.length >= 3 && planes[1] != null && planes[2] != null
                && planes[1].mPlane != null && planes[2].mPlane != null) {
            // Y, U, V planes with their own strides.
            if (!copyPlane(planes[0], lumaRowStride, width, height, out, 0, width, 1)) {
                return null;
            }
            int vuRow = 2 * chromaWidth;
            ImagePlane u = planes[1];
            ImagePlane v = planes[2];
            int uPixel = stride(u.mPixelStride, 1);
            int vPixel = stride(v.mPixelStride, 1);
            if (!copyPlane(v, stride(v.mRowStride, chromaWidth * vPixel), chromaWidth, chromaHeight, out, lumaSize, vuRow, 2)
                    || !copyPlane(u, stride(u.mRowStride, chromaWidth * uPixel), chromaWidth, chromaHeight, out, lumaSize + 1, vuRow, 2)) {
                return null;
            }
        } else {
            // One plane holding a whole NV21 frame.
            if (!copyPlane(planes[0], lumaRowStride, width, height + chromaHeight, out, 0, width, 1)
                    && !copyPlane(planes[0], lumaRowStride, width, height, out, 0, width, 1)) {
                return null;
            }
        }
        return out;
    }

    private static int stride(int value, int fallback) {
        return (value > 0) ? value : fallback;
    }

    /**
     * Copies width x height samples of a plane (row stride given, pixel stride from the plane)
     * into out at outOffset, with the given output row and pixel strides. False when the plane is
     * too small.
     */
    private static boolean copyPlane(ImagePlane plane, int rowStride, int width, int height,
                                     byte[] out, int outOffset, int outRowStride, int outPixelStride) {
        int pixelStride = stride(plane.mPixelStride, 1);
        ByteBuffer src = plane.mPlane.duplicate();
        int base = src.position();
        int limit = src.limit();
        int rowLength = (width - 1) * pixelStride + 1;
        if (height > 0 && base + (height - 1) * rowStride + rowLength > limit) {
            return false;
        }
        byte[] row = (pixelStride == 1 && outPixelStride == 1) ? null : new byte[rowLength];
        for (int y = 0; y < height; y++) {
            src.position(base + y * rowStride);
            int dest = outOffset + y * outRowStride;
            if (row == null) {
                src.get(out, dest, width);
            } else {
                src.get(row, 0, rowLength);
                for (int x = 0, s = 0, d = dest; x < width; x++, s += pixelStride, d += outPixelStride) {
                    out[d] = row[s];
                }
            }
        }
        return true;
    }
}
