/*
 * Opens a Camera1 device, configures it and streams its NV21 preview frames to the helper as
 * ImageData. open() picks a camera, configures parameters (which sets the shared static
 * previewSize), attaches the texture and notifies listeners. configureCameraBuffers() must come
 * after open(), since it needs previewSize. It starts the frame thread and queues callback
 * buffers. onPreviewFrame() then posts each frame to that thread, where toImageData() copies it,
 * the helper receives it and the buffer is re-queued. The camera field is guarded by this object's
 * monitor, and close() releases both the camera and the frame thread.
 */
package com.talbemex.capture.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.talbemex.dms.internal.SdkInitProvider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Camera1 backend, used when Camera2 is not usable or is forced off. Opens the back camera (or the
 * first camera), previews into the view's texture and hands NV21 preview frames to the helper from
 * a background thread.
 */
@SuppressWarnings("deprecation")
class CameraWrapper extends CameraWrapperBase implements Camera.PreviewCallback {
    /**
     * Also used as the name of the frame HandlerThread.
     */
    private static final String TAG = "com.talbemex.capture.camera.CameraWrapper";
    /**
     * Preview callback buffers; a frame is dropped while all of them are being processed.
     */
    private static final int BUFFER_COUNT = 3;

    /**
     * Null while closed; onPreviewFrame compares against it to tell whether a frame's camera is
     * still the open one.
     */
    private Camera camera;
    /**
     * Stays -1 until findCamera succeeds, so getOrientation returns 0 before any open.
     */
    private int cameraId = -1;
    /**
     * Filled on open and read by the rotation and orientation methods.
     */
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    /**
     * Remembers the requested torch state while the camera is closed, so configureParameters can
     * apply it on the next open.
     */
    private boolean torchOn = false;
    private boolean torchSupported = false;
    /**
     * Created lazily in configureCameraBuffers and quit in close.
     */
    private HandlerThread frameThread;
    private Handler frameHandler;

    private CameraWrapper() {
    }

    /**
     * Only the first call constructs; later calls return the process-wide sInstance held by the
     * base class.
     */
    static CameraWrapper create() {
        if (sInstance == null) {
            sInstance = new CameraWrapper();
        }
        return (CameraWrapper) sInstance;
    }

    public static CameraWrapper get() {
        // Returns null when the active backend is a different wrapper.
        return sInstance instanceof CameraWrapper ? (CameraWrapper) sInstance : null;
    }

    /**
     * True when the Camera1 API reports at least one camera.
     */
    static boolean hasCamera() {
        try {
            // A runtime exception from the camera service counts as having no camera.
            return Camera.getNumberOfCameras() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Opens the camera and sets it up to preview into texture. Listeners are told the camera is
     * available once the preview size is known. Failures go to the helper's error path.
     */
    synchronized boolean open(SurfaceTexture texture, ViewGroup parent, Handler handler) {
        // A null handler keeps the previously set UI handler.
        if (handler != null) {
            setUIHandler(handler);
        }
        // A camera that is already open is kept; only configuration and the texture are redone.
        if (camera == null) {
            cameraId = findCamera();
            if (cameraId < 0) {
                onError(null, CameraHelper.CameraError.Error_No_Cameras_Available);
                return false;
            }
            try {
                // Camera.open throws when the device is busy or disabled; that is reported as
                // Camera_Not_Available.
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                camera = null;
            }
            if (camera == null) {
                onError(null, CameraHelper.CameraError.Error_Camera_Not_Available);
                return false;
            }
            // Must be filled before configureParameters, because getAdjustedRotation reads the
            // facing.
            Camera.getCameraInfo(cameraId, cameraInfo);
            camera.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(int error, Camera cam) {
                    // A dead or evicted camera service is reported as a disconnect; every other
                    // code is treated as an IO error.
                    CameraWrapper.this.onError(null, error == Camera.CAMERA_ERROR_SERVER_DIED || error == Camera.CAMERA_ERROR_EVICTED
                            ? CameraHelper.CameraError.Error_Camera_Disconnected
                            : CameraHelper.CameraError.Error_IO_Exception);
                }
            });
        }

        try {
            configureParameters();
            // Front cameras mirror, so their orientation is inverted: orientation 270 gives (360 -
            // 270) % 360 = 90, while a back camera at 90 stays 90.
            camera.setDisplayOrientation(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - cameraInfo.orientation) % 360
                    : cameraInfo.orientation);
            // An IOException here becomes Error_IO_Exception; a RuntimeException from the
            // parameters becomes Error_Configuration_Failed.
            camera.setPreviewTexture(texture);
        } catch (IOException e) {
            onError(e, CameraHelper.CameraError.Error_IO_Exception);
            return false;
        } catch (RuntimeException e) {
            onError(e, CameraHelper.CameraError.Error_Configuration_Failed);
            return false;
        }
        // Both fields are set only after configuration succeeds, so isCurrentTexture never matches
        // a texture that failed to attach.
        surfaceTexture = texture;
        previewTexture = texture;

        // The synchronized list must be locked while it is iterated. A throwing listener is
        // skipped so that the remaining listeners are still told.
        synchronized (listeners) {
            for (CameraNotifyListener listener : listeners) {
                try {
                    listener.onCameraAvailable();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return true;
    }

    /**
     * Adds the callback buffers and starts delivering preview frames.
     */
    synchronized void configureCameraBuffers() {
        // previewSize comes from configureParameters, so this does nothing before a successful
        // open.
        if (camera == null || previewSize == null) {
            return;
        }
        if (frameThread == null) {
            frameThread = new HandlerThread(TAG);
            frameThread.start();
            frameHandler = new Handler(frameThread.getLooper());
        }
        // NV21 uses 12 bits per pixel; for 1920x1080 that is 2073600 * 12 / 8 = 3110400 bytes.
        // Every call queues BUFFER_COUNT more buffers.
        final int size = previewSize.x * previewSize.y * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
        for (int i = 0; i < BUFFER_COUNT; i++) {
            camera.addCallbackBuffer(new byte[size]);
        }
        // In buffered mode a frame is delivered only while a queued buffer is free, which limits
        // frames in flight to the buffers queued.
        camera.setPreviewCallbackWithBuffer(this);
    }

    /**
     * Runs on the thread that opened the camera. The frame is handed on to the frame thread; its
     * buffer goes back to the camera once the helper has seen it.
     */
    @Override
    public void onPreviewFrame(final byte[] data, final Camera cam) {
        // Local copies keep this frame consistent even if close clears the fields meanwhile.
        final Handler handler = frameHandler;
        final Point size = previewSize;
        if (data == null || handler == null || size == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The helper is read once, so a swap during dispatch cannot null it between the
                // check and the call.
                final CameraHelper cameraHelper = helper;
                if (cameraHelper != null) {
                    cameraHelper.dispatchPreviewFrame(toImageData(data, size.x, size.y));
                }
                // The lock serializes this with close. The identity check keeps an old buffer away
                // from a released or newly reopened camera.
                synchronized (CameraWrapper.this) {
                    if (camera == cam) {
                        try {
                            cam.addCallbackBuffer(data);
                        } catch (RuntimeException e) {
                            // the camera was released meanwhile
                        }
                    }
                }
            }
        });
    }

    /**
     * Splits an NV21 frame into YUV_420_888-style planes: Y, then U and V read from the interleaved
     * VU bytes with pixel stride 2. The planes are copies, so the camera buffer can be reused.
     */
    static ImageData toImageData(byte[] nv21, int width, int height) {
        final int ySize = width * height;
        // Clamped so that a short buffer cannot make copyOfRange read past the array.
        final int chromaEnd = Math.min(nv21.length, ySize + ySize / 2);
        // For width 4 and height 2: ySize = 8 and chromaEnd = 12, and bytes 8..11 are V,U,V,U. The
        // U plane copies 9..11 (U samples at offsets 0 and 2), and the V plane copies 8..10 (V at
        // offsets 0 and 2).
        ImagePlane[] planes = new ImagePlane[] {
                new ImagePlane(ByteBuffer.wrap(Arrays.copyOfRange(nv21, 0, ySize)), width, 1),
                new ImagePlane(ByteBuffer.wrap(Arrays.copyOfRange(nv21, ySize + 1, chromaEnd)), width, 2),
                new ImagePlane(ByteBuffer.wrap(Arrays.copyOfRange(nv21, ySize, chromaEnd - 1)), width, 2)
        };
        // The row stride equals the width because NV21 rows are unpadded. The frame is persistent
        // because every plane is a copy.
        return new ImageData(planes, width, height, width, HelperCaptureFormat.YUV420P, true);
    }

    @Override
    public synchronized boolean startPreview() {
        if (camera == null) {
            return false;
        }
        try {
            camera.startPreview();
            return true;
        } catch (RuntimeException e) {
            onError(e, CameraHelper.CameraError.Error_Configuration_Failed);
            return false;
        }
    }

    @Override
    public synchronized void stopPreview() {
        if (camera == null) {
            return;
        }
        try {
            // The callback is cleared first, so no further frames are posted once the preview
            // stops.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
        } catch (RuntimeException e) {
            // ignore
        }
        // Any focus scan in progress ends with the preview.
        focusState = AutoFocusState.Inactive;
    }

    /**
     * Releases the camera and the frame thread. The wrapper stays and can be opened again.
     */
    synchronized void close() {
        if (camera != null) {
            try {
                camera.setPreviewCallbackWithBuffer(null);
                camera.release();
            } catch (RuntimeException e) {
                // ignore
            }
            camera = null;
        }
        if (frameThread != null) {
            // quitSafely lets frame runnables already posted finish. They then see camera != cam
            // and do not re-queue their buffers.
            frameThread.quitSafely();
            frameThread = null;
            frameHandler = null;
        }
        // surfaceTexture is kept, so only previewTexture shows that the camera is no longer busy
        // with a texture.
        previewTexture = null;
        onCameraClosed();
    }

    @Override
    public int getAdjustedRotation() {
        // Display rotation 90 gives 270 for a back camera and 90 for a front camera.
        int degrees = getDisplayRotationDegrees();
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 + degrees) % 360;
        }
        return (360 - degrees) % 360;
    }

    /**
     * Camera1 has no capture results.
     */
    @Override
    public Metadata getMetadata() {
        return null;
    }

    @Override
    public int getOrientation() {
        return cameraId >= 0 ? cameraInfo.orientation : 0;
    }

    @Override
    public int getSensorToDeviceRotation(int surfaceRotation) {
        // surfaceRotation is a Surface.ROTATION_* index. A back sensor at 90 with ROTATION_90
        // gives (90 + 90 + 360) % 360 = 180; a front sensor at 270 gives (270 - 90 + 360) % 360 =
        // 180.
        int degrees = surfaceRotation * 90;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            degrees *= -1;
        }
        return (getOrientation() + degrees + 360) % 360;
    }

    @Override
    public boolean isTorchOn() {
        return torchOn;
    }

    @Override
    public boolean isTorchSupported() {
        return torchSupported;
    }

    /**
     * Applied at once while the camera is open, otherwise when it is next opened.
     */
    @Override
    public synchronized void setTorch(boolean value) {
        // Stored before the check, so the value survives until configureParameters runs.
        torchOn = value;
        // torchSupported is known only after configureParameters has run once.
        if (camera != null && torchSupported) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(value ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            } catch (RuntimeException e) {
                // ignore
            }
        }
    }

    /**
     * Runs one focus scan, then hands focus back to continuous mode.
     */
    @Override
    public synchronized void triggerAutoFocus() {
        if (camera == null) {
            return;
        }
        try {
            // Set before the call, so isFocusing is true at once.
            focusState = AutoFocusState.Focusing;
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera cam) {
                    // Runs on the camera callback thread; focusState is volatile so other threads
                    // see the result.
                    focusState = success ? AutoFocusState.Focused : AutoFocusState.Unfocused;
                    try {
                        // Cancelling ends this scan and lets the continuous focus mode resume.
                        cam.cancelAutoFocus();
                    } catch (RuntimeException e) {
                        // ignore
                    }
                }
            });
        } catch (RuntimeException e) {
            // A scan that cannot start is reported as Unfocused rather than left as Focusing.
            focusState = AutoFocusState.Unfocused;
        }
    }

    @Override
    public synchronized void triggerCenterFocus() {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            // Devices without focus areas still get the plain autofocus below.
            if (parameters.getMaxNumFocusAreas() > 0) {
                // Camera1 focus areas use -1000..1000; this is the middle fifth of the frame.
                List<Camera.Area> center = Collections.singletonList(new Camera.Area(new Rect(-200, -200, 200, 200), 1000));
                // The Rect spans -200..200 of the -1000..1000 range on each axis, one fifth of the
                // width and of the height.
                parameters.setFocusAreas(center);
                camera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            // ignore
        }
        // Runs even if setting the area failed.
        triggerAutoFocus();
    }

    @Override
    protected void onError(Throwable t, CameraHelper.CameraError error) {
        if (t != null) {
            Log.e(TAG, "Camera Error", t);
        }
        // Without a helper the error is only logged, and only when a throwable came with it.
        if (helper != null) {
            helper.notifyError(error);
        }
    }

    @Override
    protected void onCameraClosed() {
        focusState = AutoFocusState.Inactive;
    }

    /**
     * The back camera if there is one, else the first camera, else -1.
     */
    private static int findCamera() {
        // If the service throws, count stays 0 and the method returns -1.
        int count = 0;
        try {
            count = Camera.getNumberOfCameras();
        } catch (RuntimeException e) {
            // no camera service
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        // Reached only when no camera faces back.
        return count > 0 ? 0 : -1;
    }

    /**
     * NV21 preview at the supported size closest to the helper's resolution, continuous focus
     * where supported, and the torch as last set.
     */
    private void configureParameters() {
        Camera.Parameters parameters = camera.getParameters();

        // The helper picks a resolution for the adjusted rotation; 1920x1080 is used when it gives
        // none.
        Point wanted = helper != null ? helper.configureResolution(getAdjustedRotation()) : null;
        if (wanted == null) {
            wanted = new Point(1920, 1080);
        }
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Ties keep the earlier size. Wanted 1920x1080: 1280x720 scores 640 + 360 = 1000,
                // and 1920x1088 scores 8, which wins.
                if (best == null || distance(size, wanted) < distance(best, wanted)) {
                    best = size;
                }
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
            previewSize = new Point(best.width, best.height);
        } else {
            // Without a supported-size list, the camera's current preview size is kept.
            Camera.Size current = parameters.getPreviewSize();
            previewSize = new Point(current.width, current.height);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        // Shared static, read through the base class.
        imageFormat = ImageFormat.NV21;

        List<String> focusModes = parameters.getSupportedFocusModes();
        // Only the continuous-picture mode is set; otherwise the device default stays.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        List<String> flashModes = parameters.getSupportedFlashModes();
        // Recomputed on each configure, so it reflects the camera that is open now.
        torchSupported = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        if (torchSupported) {
            parameters.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        }
        camera.setParameters(parameters);
    }

    private static int distance(Camera.Size size, Point wanted) {
        // Sum of the width and height differences.
        return Math.abs(size.width - wanted.x) + Math.abs(size.height - wanted.y);
    }

    private static int getDisplayRotationDegrees() {
        WindowManager wm = (WindowManager) SdkInitProvider.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        // A missing WindowManager is treated as ROTATION_0; ROTATION_270 (3) gives 270.
        int rotation = wm != null ? wm.getDefaultDisplay().getRotation() : Surface.ROTATION_0;
        return rotation * 90;
    }
}
