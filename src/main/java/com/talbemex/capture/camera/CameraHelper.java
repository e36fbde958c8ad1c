package com.talbemex.capture.camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.TextureView;

import com.talbemex.dms.R;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.threading.ThreadManager;
import com.talbemex.dms.readers.Manager;

/**
 * A class to help manage the connection with the device camera and a preview surface. Camera data,
 * configuration requests, errors and notifications are routed to the registered listeners.
 */
public class CameraHelper {
    /**
     * Camera API level for a helper. It is chosen through the Builder and defaults to Camera2.
     */
    public static enum CameraLevel {
        Camera1,
        Camera2,
        Camera2_Raw
    }

    /**
     * Fixed when the helper is built. It cannot be changed afterwards.
     */
    final CameraLevel level;
    int flags = 0;

    private CameraDataListener dataListener;
    private CameraConfigurationListener configurationListener;
    private CameraErrorListener errorListener;
    private CameraNotifyListener notifyListener;
    private TextureView.SurfaceTextureListener surfaceTextureListener;
    private CameraRegionListener regionListener;

    /**
     * The deviceHasCamera method determines whether or not the device has a camera. A return value
     * of true indicates the device has  one or more cameras available.
     *
     * @return boolean indicating device has one or more cameras available.
     */
    public static boolean deviceHasCamera() {
        // Stays false if the package manager lookup throws a SecurityException, so a failed query
        // reports no camera.
        boolean ret = false;

        try {
            ret = SdkInitProvider.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        } catch (SecurityException e) {
        }

        return ret;
    }

    public static CameraHelper.Builder Builder() {
        return new CameraHelper.Builder();
    }

    /**
     * Maps an error code to a localized message. Not_Available and No_Cameras share one text, and
     * any unlisted value gets the unknown-error text. A null error throws NullPointerException
     * from the enum switch.
     */
    public static String getDescriptionForErrorCode(CameraError error) {
        switch (error) {
            case None:
                return SdkInitProvider.getAppContext().getString(R.string.error_success);
            case Error_IO_Exception:
                return SdkInitProvider.getAppContext().getString(R.string.error_camera_text_io_error);
            case Error_Camera_Not_Available:
            case Error_No_Cameras_Available:
                return SdkInitProvider.getAppContext().getString(R.string.error_camera_text_no_camera);
            case Error_Access_Exception:
                return SdkInitProvider.getAppContext().getString(R.string.error_camera_text_permission_error);
            case Error_Camera_Already_Open:
                return SdkInitProvider.getAppContext().getString(R.string.error_camera_text_already_open);
            case Error_Camera_Disconnected:
                return SdkInitProvider.getAppContext().getString(R.string.error_camera_text_disconnected);
            case Error_Configuration_Failed:
                return SdkInitProvider.getAppContext().getString(R.string.error_camera_text_configuration_failed);
            default:
                return SdkInitProvider.getAppContext().getString(R.string.error_camera_text_unknown);
        }
    }

    public static boolean haveCameraPermission() {
        // Below Android M, permissions are granted at install time, so only M and later need the
        // runtime check.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (SdkInitProvider.getAppContext().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The getCameraRotation method returns the current camera rotation.
     *
     * @return An Integer value indicating the current camera rotation, or 90 when no camera is available.
     */
    public int getCameraRotation() {
        CameraWrapperBase cw = CameraWrapperBase.get();
        if (cw != null) {
            return cw.getOrientation();
        }

        // Fallback used when no camera wrapper exists yet.
        return 90;
    }

    /**
     * The getMetadata method returns the Metadata associated with the current camera settings.
     *
     * @return A Metadata object associated with the current camera settings.
     */
    public Metadata getMetadata() {
        CameraWrapperBase cw = CameraWrapperBase.get();
        if (cw != null) {
            return cw.getMetadata();
        }

        // Null until a camera wrapper exists.
        return null;
    }

    /**
     * Returns the RectF for the visible surface. Values are in the range 0..1.0; the full frame is
     * returned when no surface is available.
     *
     * @return the RectF for visible surface. Values are by 0..1.0.
     */
    public RectF getRectForVisibleSurface() {
        // The full frame (0,0)-(1,1) is the default when there is no manager or current surface.
        RectF retVal = new RectF(0, 0, 1.0f, 1.0f);
        CameraSurfaceManager manager = CameraSurfaceManager.getInstance();
        if (manager != null) {
            CameraSurfaceView surface = manager.getCurrentSurface();
            if (surface != null) {
                retVal = surface.getVisibleRegion();
            }
        }

        return retVal;
    }

    /**
     * The getResolution method returns the size of the image that is currently available as a
     * preview from the device.
     *
     * @return A Point containing the height and width of the preview image.
     */
    public Point getResolution() {
        // Null until a camera wrapper exists.
        Point retVal = null;
        CameraWrapperBase cw = CameraWrapperBase.get();
        if (cw != null) {
            retVal = cw.getPreviewSizeAsPoint();
        }

        return retVal;
    }

    /**
     * The isCameraFocusing method determines whether the camera is in the process of acquiring
     * focus by returning true.
     *
     * @return boolean value indicating if the camera is focusing.
     */
    public boolean isCameraFocusing() {
        boolean retVal = false;
        CameraWrapperBase cw = CameraWrapperBase.get();
        if (cw != null) {
            retVal = cw.isFocusing();
        }

        return retVal;
    }

    /**
     * The isTorchOn method indicates whether the camera's torch is on.
     *
     * @return boolean value indicating if the torch is on.
     */
    public boolean isTorchOn() {
        boolean ret = false;
        CameraWrapperBase cw = CameraWrapperBase.get();
        if (cw != null) {
            ret = cw.isTorchOn();
        }

        return ret;
    }

    /**
     * The isTorchSupported method indicates whether the device camera supports the torch.
     *
     * @return boolean value indicating if the torch is supported.
     */
    public boolean isTorchSupported() {
        boolean ret = false;
        CameraWrapperBase cw = CameraWrapperBase.get();
        if (cw != null) {
            ret = cw.isTorchSupported();
        }

        return ret;
    }


    /**
     * Detaches all listeners from this helper. Buffers are released only for the Camera2 wrapper.
     * The surface texture listener field is left as is.
     */
    public void release() {
        CameraWrapperBase cw = CameraWrapperBase.get();
        if (cw instanceof Camera2Wrapper) {
            ((Camera2Wrapper) cw).releaseBuffers();
        }
        dataListener = null;
        errorListener = null;
        regionListener = null;
        configurationListener = null;
        // Must run before notifyListener is nulled, because setNotifyListener uses the field to
        // unregister the current listener from the camera. Reversing the order would leave it
        // registered.
        setNotifyListener(null);
        setUIHandler(null);
        notifyListener = null;
    }

    /**
     * Sets the number of image buffers used by the Camera2 implementation.
     *
     * @param count The number of image buffers.
     */
    public void setCamera2ImageBufferCount(int count) {
        // Ignored when there is no wrapper or the wrapper is not Camera2.
        CameraWrapperBase cw = CameraWrapperBase.get();
        if (cw instanceof Camera2Wrapper) {
            ((Camera2Wrapper) cw).setImageBufferCount(count);
        }
    }

    /**
     * The setConfigurationListener method registers a listener that is asked for the camera
     * parameters and resolution. Without one the Manager's recommendations are used.
     *
     * @param listener A CameraConfigurationListener object.
     */
    public void setConfigurationListener(CameraConfigurationListener listener) {
        configurationListener = listener;
    }

    /**
     * Sets a CameraDataListener so your application can be notified when a frame of image data
     * is ready.
     *
     * @param listener A CameraDataListener object that will be notified for each frame of valid image data
     */
    public void setDataListener(CameraDataListener listener) {
        this.dataListener = listener;
    }

    /**
     * The setErrorListener method registers a listener that will be notified when the camera
     * encounters a problem.
     *
     * @param listener A CameraErrorListener object.
     */
    public void setErrorListener(CameraErrorListener listener) {
        this.errorListener = listener;
    }

    /**
     * Use this setter to update what CameraNotifyListener is being used. Passing null only
     * unregisters the current listener from the camera.
     *
     * @param listener The CameraNotifyListener to use.
     */
    public void setNotifyListener(CameraNotifyListener listener) {
        // The old listener is always removed from the camera. A null argument leaves the field
        // pointing at the old listener, which is why release() nulls it afterwards. With no
        // wrapper yet, a non-null listener is only stored, and initializeCameraObjects registers
        // it later.
        CameraWrapperBase cw = CameraWrapperBase.get();
        if (notifyListener != null && cw != null) {
            cw.removeCameraListener(notifyListener);
        }

        if (listener != null) {
            notifyListener = listener;
            if (cw != null) {
                cw.addCameraListener(notifyListener);
            }
        }
    }

    /**
     * Stored in the field so initializeCameraObjects can apply it again once camera objects exist.
     * It is also forwarded now if a manager is present.
     */
    public void setRegionListener(CameraRegionListener listener) {
        this.regionListener = listener;
        CameraSurfaceManager manager = CameraSurfaceManager.getInstance();
        if (manager != null) {
            manager.setRegionListener(regionListener);
        }
    }

    /**
     * Not stored in a field, so it only takes effect if a manager exists at call time. Unlike the
     * Builder value, it is not applied again later.
     */
    public void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        CameraSurfaceManager manager = CameraSurfaceManager.getInstance();
        if (manager != null) {
            manager.setSurfaceTextureListener(listener);
        }
    }

    /**
     * The setTorch method turns the device camera torch on or off.
     *
     * @param on true to turn the torch on, false to turn it off.
     */
    public void setTorch(boolean on) {
        CameraWrapperBase cw = CameraWrapperBase.get();
        if (cw != null) {
            cw.setTorch(on);
        }
    }

    /**
     * This API sets the Handler that will be used to handle events after returning from the camera
     * thread to the UI thread
     *
     * @param handler The Handler to use to communicate across the thread boundary.
     */
    public void setUIHandler(Handler handler) {
        CameraWrapperBase cw = CameraWrapperBase.get();
        if (cw != null) {
            cw.setUIHandler(handler);
        }
    }

    /**
     * The startPreview method will make the device start emitting preview data for the camera.
     */
    public void startPreview() {
        CameraWrapperBase cw = CameraWrapperBase.get();
        if (cw != null) {
            cw.startPreview();
        }
    }

    /**
     * The stopPreview method will make the device stop emitting preview data for the camera.
     */
    public void stopPreview() {
        CameraWrapperBase cw = CameraWrapperBase.get();
        if (cw != null) {
            cw.stopPreview();
        }
    }

    /**
     * Triggers a new auto focus at the center of the image.
     */
    public void triggerCenterFocus() {
        CameraWrapperBase cw = CameraWrapperBase.get();
        if (cw != null) {
            cw.triggerCenterFocus();
        }
    }

    /**
     * Each helper starts an asynchronous init. Objects are also wired right away when a camera
     * wrapper already exists.
     */
    private CameraHelper(CameraLevel level, CameraDataListener dataListener, CameraConfigurationListener configurationListener, CameraErrorListener errorListener, CameraNotifyListener notifyListener, TextureView.SurfaceTextureListener surfaceTextureListener, CameraRegionListener regionListener) {
        this.level = level;
        // Makes sure the shared thread manager exists
        ThreadManager.getInstance();
        this.dataListener = dataListener;
        this.configurationListener = configurationListener;
        this.errorListener = errorListener;
        this.notifyListener = notifyListener;
        this.surfaceTextureListener = surfaceTextureListener;
        this.regionListener = regionListener;
        if (CameraWrapperBase.get() != null) {
            initializeCameraObjects();
        }
        // Runs after the listener fields are set, so the init task sees them.
        initializeAsync();
    }

    CameraLevel getLevel() {
        return this.level;
    }

    private void initializeAsync() {
        // Runs on the shared executor, which the constructor made sure exists before this call.
        ThreadManager.getInstance().getExecutor().execute(new CameraInitTask(this));
    }

    /**
     * Points the current wrapper back at this helper, registers the notify listener and hands the
     * stored listeners to the surface manager. Does nothing when no wrapper exists.
     */
    final void initializeCameraObjects() {
        Log.i("CameraHelper", "Camera: initializeCameraObjects");
        CameraWrapperBase cw = CameraWrapperBase.get();
        if (cw != null) {
            cw.helper = this;

            if (notifyListener != null) {
                cw.addCameraListener(notifyListener);
            }
            CameraSurfaceManager manager = CameraSurfaceManager.getInstance();
            if (manager != null) {
                CameraSurfaceView surfaceView = manager.getCurrentSurface();
                // Initializes the surface only once. An already initialized surface is left alone.
                if (surfaceView != null && !surfaceView.isSurfaceInitialized()) {
                    surfaceView.initializeSurface();
                }
                if (surfaceTextureListener != null) {
                    manager.setSurfaceTextureListener(surfaceTextureListener);
                }
                if (regionListener != null) {
                    manager.setRegionListener(regionListener);
                }
            }
        }
    }

    /**
     * A configuration listener fully replaces the Manager's recommended parameters. Its result is
     * returned unchecked.
     */
    Object configureCamera(int displayRotation, Object characteristics) {
        Object retVal;
        if (configurationListener != null) {
            retVal = configurationListener.onConfigureCamera(displayRotation, characteristics);
        } else {
            retVal = Manager.getInstance().getRecommendedCameraParameters(displayRotation, characteristics);
        }

        return retVal;
    }

    /**
     * Without an error listener, the error is shown by starting AlertDialogActivity.
     */
    void notifyError(CameraError error) {
        if (errorListener != null) {
            errorListener.onError(error);
        } else {
            Intent displayErrorIntent = new Intent(SdkInitProvider.getAppContext(),
                    AlertDialogActivity.class);
            displayErrorIntent.putExtra(
                    AlertDialogActivity.EXTRA_ERROR_CODE, error.ordinal());

            // Required when starting an activity from a non-activity context.
            displayErrorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            SdkInitProvider.getAppContext().startActivity(displayErrorIntent);
        }
    }

    /**
     * Passes a preview frame to the data listener, if one is set.
     */
    void dispatchPreviewFrame(ImageData imageData) {
        // Read once into a local so that release() nulling the field between the check and the
        // call cannot cause a NullPointerException.
        CameraDataListener listener = dataListener;
        if (listener != null) {
            listener.onPreviewFrame(imageData);
        }
    }

    /**
     * A configuration listener overrides the Manager's recommended resolution for the given
     * display rotation.
     */
    Point configureResolution(int displayRotation) {
        Point retVal;
        if (configurationListener != null) {
            retVal = configurationListener.onConfigureResolution(displayRotation);
        } else {
            retVal = Manager.getInstance().getRecommendedResolution(displayRotation);
        }

        return retVal;
    }

    /**
     * Enumeration of the different camera connection error codes.
     */
    public enum CameraError {
        /**
         * The order matters: ordinals are passed to the error activity.
         */
        None,
        Error_IO_Exception,
        Error_Camera_Not_Available,
        Error_Access_Exception,
        Error_No_Cameras_Available,
        Error_Camera_Already_Open,
        Error_Camera_Disconnected,
        Error_Configuration_Failed
    }

    /**
     * Collects the level and listeners for a helper. Get one through CameraHelper.Builder().
     * Listeners that are not set stay null.
     */
    public static class Builder {
        private CameraLevel level = CameraLevel.Camera2;
        private CameraDataListener dataListener;
        private CameraConfigurationListener configurationListener;
        private CameraErrorListener errorListener;
        private CameraNotifyListener notifyListener;
        private TextureView.SurfaceTextureListener surfaceTextureListener;
        private CameraRegionListener regionListener;

        private Builder() {
        }

        /**
         * Each call creates a new helper, and each new helper starts its own asynchronous camera
         * init.
         */
        public CameraHelper build() {
            return new CameraHelper(this.level, this.dataListener, this.configurationListener, this.errorListener, this.notifyListener, this.surfaceTextureListener, this.regionListener);
        }

        public CameraHelper.Builder setCameraLevel(CameraLevel level) {
            this.level = level;
            return this;
        }

        public CameraHelper.Builder setConfigurationListener(CameraConfigurationListener configurationListener) {
            this.configurationListener = configurationListener;
            return this;
        }

        public CameraHelper.Builder setDataListener(CameraDataListener dataListener) {
            this.dataListener = dataListener;
            return this;
        }

        public CameraHelper.Builder setErrorListener(CameraErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public CameraHelper.Builder setNotifyListener(CameraNotifyListener notifyListener) {
            this.notifyListener = notifyListener;
            return this;
        }

        public CameraHelper.Builder setRegionListener(CameraRegionListener regionListener) {
            this.regionListener = regionListener;
            return this;
        }

        public CameraHelper.Builder setSurfaceTextureListener(TextureView.SurfaceTextureListener surfaceTextureListener) {
            this.surfaceTextureListener = surfaceTextureListener;
            return this;
        }
    }
}
