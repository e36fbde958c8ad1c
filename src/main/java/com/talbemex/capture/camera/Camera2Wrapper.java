/*
 * Drives a camera2 device as a process-wide singleton that feeds YUV frames, and optionally RAW
 * frames, to listeners. startPreview reads per-camera settings, creates the ImageReaders and a
 * camera handler thread, then posts an OpenCameraTask. notifyCameraAvailable starts the repeating
 * preview request once listeners have been told the camera is open. Each capture result records
 * sensor sensitivity and focus state and applies at most one queued torch or focus setting. close
 * tears the session down and parks the readers and surfaces for releaseBuffers to free.
 */
package com.talbemex.capture.camera;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.talbemex.capture.camera.blacklist.Camera2Blacklist;
import com.talbemex.capture.camera.blacklist.CameraApiOverride;
import com.talbemex.dms.internal.SdkInitProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Camera2Wrapper extends CameraWrapperBase {
    /**
     * Replaced by the sensitivityThreshold camera setting in startPreview. While it is zero or
     * negative, capture results stop updating sensitivity.
     */
    static int sensitivityThreshold = 70;
    /**
     * Shared by every instance. It selects the camera, sizes and rotation, and receives the latest
     * sensitivity.
     */
    final static CameraSelector cameraParameters = new CameraSelector(ImageFormat.YUV_420_888);
    FrameListener frameListener;
    FrameListener secondaryListener;
    private boolean noiseReduction;
    private MediaScannerConnection mediaScanner;
    private CaptureRequest.Builder requestBuilder;
    /**
     * Holds the raw CONTROL_AF_STATE value from the latest result, alongside the mapped
     * focusState.
     */
    private int afState;
    CaptureResult lastResult;
    private ImageReader imageReader;
    private boolean torchOn = false;
    private Surface previewSurface;
    /**
     * Default 3, changed by setImageBufferCount. It is separate from the 4 images the YUV reader
     * is created with.
     */
    int imageBufferCount = 3;
    /**
     * Readers and surfaces from a closed session wait here until releaseBuffers closes them.
     */
    private final List<ImageReader> pendingReaders = new ArrayList<>();
    private final List<Surface> pendingSurfaces = new ArrayList<>();
    private ImageReader secondaryReader = null;
    int sensitivity = 0;

    private boolean rawFormat = false;
    /**
     * Concurrent, so setTorch and triggerCenterFocus can add entries from any thread while the
     * capture callback removes them on the camera handler thread.
     */
    private final ConcurrentLinkedQueue<RequestSetting> pendingRequests = new ConcurrentLinkedQueue<>();
    /**
     * One key and value to write into requestBuilder the next time a capture result arrives.
     */
    private static class RequestSetting {
        final CaptureRequest.Key<Integer> key;
        final int value;

        RequestSetting(CaptureRequest.Key<Integer> key, int value) {
            this.key = key;
            this.value = value;
        }
    }
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        // Maps the camera2 AF state onto focusState. A result without an AF state leaves
        // focusState unchanged and drains nothing from the queue.
        private void updateAfState(CaptureResult result) {
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            if (afState == null) {
                return;
            }

            switch (afState) {
                case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                    focusState = AutoFocusState.Inactive;
                    break;
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN:
                    focusState = AutoFocusState.Focusing;
                    break;
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                    focusState = AutoFocusState.Focused;
                    break;
                case CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN:
                    focusState = AutoFocusState.Focusing;
                    break;
                case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                    focusState = AutoFocusState.Focused;
                    break;
                case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                    focusState = AutoFocusState.Unfocused;
                    break;
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED:
                    focusState = AutoFocusState.Unfocused;
                    break;
            }
            Camera2Wrapper.this.afState = afState;

            // Only one queued setting is applied per result. The two entries from
            // triggerCenterFocus therefore take effect on two successive results, first AUTO and
            // then CONTINUOUS_PICTURE.
            if (!pendingRequests.isEmpty()) {
                RequestSetting setting = pendingRequests.remove();
                // The setting stays in the long-lived requestBuilder, so later repeating requests
                // keep it until startRepeatingRequest builds a fresh builder.
                requestBuilder.set(setting.key, setting.value);

                try {
                    // The setting has already been removed from the queue, so a failed submit is
                    // not retried.
                    captureSession.setRepeatingRequest(requestBuilder.build(),
                            captureCallback,
                            cameraHandler);
                } catch (
                     CameraAccessException | IllegalStateException | NullPointerException e) {
                    // ignore
                }

            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request,
                                       TotalCaptureResult result) {
            Integer sensitivityVal = result.get(CaptureResult.SENSOR_SENSITIVITY);
            // Passes each new sensitivity to cameraParameters so its consumers see the latest
            // value.
            if (sensitivityVal != null && Camera2Wrapper.sensitivityThreshold > 0) {
                Camera2Wrapper.this.sensitivity = sensitivityVal;
                cameraParameters.setSensitivity(Camera2Wrapper.this.sensitivity);
            }
            // Kept for getMetadata, which returns null until the first result arrives.
            Camera2Wrapper.this.lastResult = result;
            updateAfState(result);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session,
                                        CaptureRequest request,
                                        CaptureResult partialResult) {
        }
    };
    private HandlerThread cameraThread = null;
    Handler cameraHandler = null;
    CameraDevice cameraDevice = null;
    CameraCaptureSession captureSession = null;

    private Camera2Wrapper() {
    }

    /**
     * Returns the existing singleton if there is one, so repeated calls share all state.
     */
    public static Camera2Wrapper create() {
        if (sInstance == null) {
            sInstance = new Camera2Wrapper();
        }

        return (Camera2Wrapper) sInstance;
    }

    public static Camera2Wrapper get() {
        return (Camera2Wrapper) sInstance;
    }

    /**
     * Can be called again safely: each resource is null-checked and set to null after it is
     * released.
     */
    public void close() {

        final Handler handler = cameraHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        handler.removeCallbacks(this);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            });
        }

        // The session is aborted and closed before the device is closed. A session that cannot
        // abort (one already closed) is still closed; if any other step throws, the remaining
        // steps are skipped silently.
        try {
            if (captureSession != null) {
                try {
                    captureSession.abortCaptures();
                } catch (Exception e) {
                    // ignore
                }
                captureSession.close();
                captureSession = null;
            }

            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }

            if (imageReader != null) {
                // Readers are not closed here but queued for releaseBuffers.
                pendingReaders.add(imageReader);
                imageReader = null;
            }

            if (secondaryReader != null) {
                pendingReaders.add(secondaryReader);
                secondaryReader = null;
            }

            if (previewSurface != null) {
                pendingSurfaces.add(previewSurface);
                previewSurface = null;
            }

            frameListener = null;
            secondaryListener = null;
            // Drops queued torch and focus settings, so they do not carry over into the next
            // session, whose requests start with the torch off.
            pendingRequests.clear();
            torchOn = false;

            // Quitting the thread and setting the handler to null makes the next startPreview or
            // startCapture create a new camera thread.
            if (cameraThread != null)
                cameraThread.quit();

            cameraThread = null;
            cameraHandler = null;

        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public int getAdjustedRotation() {
        return cameraParameters.getDisplayRotation();
    }

    public String getCameraId() {
        return cameraParameters.getCameraId();
    }

    @Override
    public Metadata getMetadata() {
        // Returns null until a capture result exists and a camera is selected.
        if (lastResult == null || cameraParameters == null || cameraParameters.getCameraId() == null) {
            return null;
        }

        return new Metadata(lastResult, cameraParameters);
    }

    public boolean getNoiseReduction() {
        return noiseReduction;
    }

    @Override
    public int getOrientation() {
        return cameraParameters.getSensorOrientation();
    }

    @Override
    public int getSensorToDeviceRotation(int sensorOrientation) {
        return cameraParameters.getImageRotation(sensorOrientation);
    }

    public boolean isCameraReady() {
        return captureSession != null;
    }

    public boolean isPreviewing() {
        return (cameraDevice != null && captureSession != null);
    }

    @Override
    public boolean isTorchOn() {
        return torchOn;
    }

    @Override
    public boolean isTorchSupported() {
        return cameraParameters.hasFlash();
    }

    @Override
    protected void onError(Throwable t, CameraHelper.CameraError error) {
        if (t != null) {
            Log.e("com.talbemex.capture.camera.Camera2Wrapper", "Camera Error", t);
        }
        if (helper != null) {
            helper.notifyError(error);
        }

    }

    @Override
    protected void onCameraClosed() {
    }

    /**
     * Rebuilds the repeating request only when the value changes. It does nothing more when there
     * is no open device or session, and startPreview resets the value to false.
     */
    public void setNoiseReduction(boolean value) {
        if (value != noiseReduction) {
            noiseReduction = value;
            startRepeatingRequest(cameraDevice, captureSession);
        }
    }

    public void setPreviewSize(Point value) {
        previewSize = value;
    }

    public void setSurface(Surface surface) {
        previewSurface = surface;
    }

    /**
     * Queues FLASH_MODE TORCH or OFF for the capture callback to apply.
     */
    @Override
    public void setTorch(boolean value) {
        // torchOn changes immediately, but the flash changes only after a later capture result
        // drains the queue.
        pendingRequests.add(new RequestSetting(CaptureRequest.FLASH_MODE, value ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF));
        torchOn = value;
    }

    /**
     * Returns false if there is no camera helper, the selector rejects the surface, or no camera
     * id is available. Camera ids must be numeric for Integer.decode.
     * Otherwise the result is that of startCapture().
     */
    @Override
    public boolean startPreview() {
        CameraWrapperBase cW = Camera2Wrapper.get();
        CameraHelper cameraHelper = cW != null ? cW.getCameraObject() : null;
        if (cameraHelper == null) {
            return false;
        }

        if (previewSurface == null) {
            previewSurface = new Surface(surfaceTexture);
        }

        if (!cameraParameters.startWithSurface(previewSurface)) {
            return false;
        }

        String cameraId = cameraParameters.getCameraId();
        if (cameraId == null) {
            return false;
        }

        // Integer.decode throws NumberFormatException for an id that is not numeric, and this
        // method does not catch it.
        Point maxSize = cameraHelper.configureResolution(Integer.decode(cameraId));

        Size selectedSize = cameraParameters.getPreviewSize(maxSize);

        if (selectedSize == null) {
            // Falls back to the size reported by configureResolution when the selector offers no
            // preview size.
            CameraWrapperBase.previewSize = maxSize;
        } else {
            CameraWrapperBase.previewSize = new Point(selectedSize.getWidth(),
                    selectedSize.getHeight());
        }
        CameraWrapperBase.imageFormat = ImageFormat.YUV_420_888;

        String configCameraId = cameraParameters.getCameraId();

        if (configCameraId != null) {
            // The settings text is a list of key=value pairs separated by semicolons, for example
            // sensitivityThreshold=120;imageFormat=raw. Unknown keys, and entries without a value,
            // are skipped.
            String camera2Settings = (String) cameraHelper.configureCamera(Integer.decode(
                    configCameraId), "");
            if (camera2Settings != null) {
                final String subStrings[] = camera2Settings.split(";");
                for (String value : subStrings) {
                    final String keypair[] = value.split("=");
                    if (keypair[0] != null
                            && keypair.length > 1
                            && keypair[1] != null) {
                        if (keypair[0].contentEquals("sensitivityThreshold")) {
                            try {
                                sensitivityThreshold = Integer.parseInt(keypair[1]);
                                // Seeds sensitivity with the threshold until the first capture
                                // result reports a real value.
                                sensitivity = sensitivityThreshold;
                            } catch (Exception e) {
                                Log.e("com.talbemex.capture.camera.Camera2Wrapper",
                                        "Failed to parse camera2 settings");
                            }
                        } else if (keypair[0].contentEquals("imageFormat")) {
                            try {
                                rawFormat = keypair[1].contentEquals("raw");
                                // Raw capture stays on only when the helper reports the
                                // Camera2_Raw level; any other imageFormat value turns it off.
                                rawFormat = rawFormat
                                        & (helper.getLevel() == CameraHelper.CameraLevel.Camera2_Raw);
                            } catch (Exception e) {
                                Log.e("com.talbemex.capture.camera.Camera2Wrapper",
                                        "Failed to parse camera2 settings");

                            }
                        }
                    }
                }
            }
        }

        // create an ImageReader to collect frames from camera
        imageReader = ImageReader.newInstance(previewSize.x,
                previewSize.y,
                Camera2Wrapper.imageFormat,
                4);

        // Each preview starts with noise reduction off, and startRepeatingRequest reads this flag.
        noiseReduction = false;
        // The readers deliver frames on the camera thread, so it is started before they get
        // their listeners.
        if (cameraThread == null) {
            cameraThread = new HandlerThread("com.talbemex.capture.camera.Camera2Wrapper");
            cameraThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());
        }
        imageReader.setOnImageAvailableListener(new ImageReaderListener(this), cameraHandler);

        if (rawFormat) {
            Size newSize = cameraParameters.getPictureSize();
            // If no picture size is available, no raw reader is created. With rawFormat still set,
            // startCapture then reports a configuration error and returns false.
            if (newSize != null) {
                secondaryReader = ImageReader.newInstance(newSize.getWidth(),
                        newSize.getHeight(),
                        ImageFormat.RAW_SENSOR,
                        2);
                secondaryReader.setOnImageAvailableListener(new RawImageReaderListener(this), cameraHandler);
            }
        }

        // Connects a media scanner for this preview session; stopPreview disconnects it.
        mediaScanner = new MediaScannerConnection(SdkInitProvider.getAppContext(), new MediaScannerClient(this));
        mediaScanner.connect();

        // Opens the camera on the camera thread with the readers created above.
        return startCapture();
    }

    @Override
    public void stopPreview() {
        // close runs before reset so the session is shut down while the selector still holds its
        // camera state.
        close();
        cameraParameters.reset();

        if (mediaScanner != null) {
            mediaScanner.disconnect();
            mediaScanner = null;
        }
    }

    @Override
    public void triggerAutoFocus() {
        try {
            triggerCenterFocus();
        } catch (SecurityException e) {
            // ignore
        }
    }

    @Override
    public void triggerCenterFocus() {
        // Both entries are queued, so focus runs one AUTO pass before returning to continuous
        // picture mode.
        pendingRequests.add(new RequestSetting(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_AUTO));
        pendingRequests.add(new RequestSetting(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE));
    }

    /**
     * Returns false when camera1 is forced or the model and SDK are not supported. loadCameras is
     * called only when both of those checks pass.
     */
    static boolean isCamera2Usable() {
        boolean camera2Allowed;
        if (cameraParameters != null) {
            camera2Allowed = !CameraApiOverride.getInstance().isForcedCamera1Api();
        } else {
            camera2Allowed = false;
        }
        return !camera2Allowed
                ? false
                : (Camera2Blacklist.isSupported(Build.MODEL, Build.VERSION.SDK_INT)
                        && cameraParameters.loadCameras());
    }

    boolean startCapture() {
        // A raw session needs both readers; a YUV session needs only imageReader.
        if (imageReader == null || (rawFormat && secondaryReader == null)) {
            onError(null, CameraHelper.CameraError.Error_Configuration_Failed);
            return false;
        }

        // In raw mode the selector is given the raw reader's surface instead of the YUV one.
        Surface receiver = rawFormat
                ? secondaryReader.getSurface()
                : imageReader.getSurface();
        cameraParameters.startWithSurface(receiver);
        String camera2Id = cameraParameters.getCameraId();

        if (camera2Id == null) {
            onError(null, CameraHelper.CameraError.Error_Camera_Not_Available);
            return false;
        }

        List<Surface> targets;
        if (secondaryReader == null) {
            // The surface order is preview, YUV and then RAW. This list is handed to
            // OpenCameraTask as the session outputs.
            targets = Arrays.asList(previewSurface, imageReader.getSurface());
        } else {
            targets = Arrays.asList(previewSurface,
                    imageReader.getSurface(),
                    secondaryReader.getSurface());
        }

        if (cameraThread == null) {
            cameraThread = new HandlerThread("com.talbemex.capture.camera.Camera2Wrapper");
            cameraThread.start();
            // camera work runs on this thread
            cameraHandler = new Handler(cameraThread.getLooper());
        }

        // The camera opens later on the camera thread, so true means only that the open task was
        // queued. Later failures go through onError.
        cameraHandler.post(new OpenCameraTask(this, targets, camera2Id));

        return true;
    }

    int getImageBufferCount() {
        return imageBufferCount;
    }

    // closes readers and surfaces left over from earlier sessions
    void releaseBuffers() {
        // Must run only when the closed session no longer writes to these readers and surfaces.
        for (ImageReader reader : pendingReaders) {
            reader.close();
        }
        pendingReaders.clear();

        for (Surface surface : pendingSurfaces) {
            surface.release();
        }
        pendingSurfaces.clear();
    }

    // tells the listeners that the camera is open, then starts the preview request
    static void notifyCameraAvailable(Camera2Wrapper wrapper) {
        // Holds the listener list's lock while iterating so concurrent changes cannot disturb the
        // loop. An exception from one listener is swallowed so the rest are still notified.
        synchronized (wrapper.listeners) {
            for (CameraNotifyListener listener : wrapper.listeners) {
                try {
                    listener.onCameraAvailable();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        Surface surface = wrapper.previewSurface;
        // Without a valid preview surface no repeating request is started, because the request
        // always targets that surface.
        if (surface != null && surface.isValid()) {
            wrapper.startRepeatingRequest(wrapper.cameraDevice, wrapper.captureSession);
        }
    }

    void setFrameListeners(FrameListener frameHandler, FrameListener rawHandler) {
        frameListener = frameHandler;
        secondaryListener = rawHandler;
    }

    // the number of image buffers a frame listener may have in progress
    void setImageBufferCount(int count) {
        imageBufferCount = count;
    }

    private void startRepeatingRequest(CameraDevice device, CameraCaptureSession session) {
        if (device == null || session == null) {
            return;
        }
        try {
            // Create request using parameters previously selected
            requestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(previewSurface);

            if (imageReader != null) {
                requestBuilder.addTarget(imageReader.getSurface());
            }
            if (secondaryReader != null) {
                requestBuilder.addTarget(secondaryReader.getSurface());
            }
            if (noiseReduction) {
                requestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE,
                        CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);
            } else {
                requestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE,
                        CaptureRequest.NOISE_REDUCTION_MODE_OFF);
            }

            // Edge enhancement is turned off only on cameras that report edge modes.
            if (cameraParameters.hasEdgeModes()) {
                requestBuilder.set(CaptureRequest.EDGE_MODE,
                        CaptureRequest.EDGE_MODE_OFF);

            }

            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON);
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            // Results for this request arrive on the camera handler thread, where captureCallback
            // drains the pending settings.
            session.setRepeatingRequest(requestBuilder.build(), captureCallback, cameraHandler);
        } catch (CameraAccessException | IllegalStateException exception) {
            // Access and state errors are reported as access failures, and the camera is closed.
            onError(exception, CameraHelper.CameraError.Error_Access_Exception);
            close();
        } catch (IllegalArgumentException argumentException) {
            // Argument errors are reported as configuration failures, and the camera is closed.
            onError(argumentException, CameraHelper.CameraError.Error_Configuration_Failed);
            close();
        }
    }

}
