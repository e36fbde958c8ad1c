package com.talbemex.capture.camera;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the two camera backends: Camera2Wrapper and the Camera1 CameraWrapper. Only one wrapper
 * exists per process; CameraInitTask creates it.
 */
public abstract class CameraWrapperBase {
    /**
     * Focus state as reported by the camera.
     */
    enum AutoFocusState {
        Inactive,
        Focusing,
        Focused,
        Unfocused
    }

    protected static CameraWrapperBase sInstance;
    /**
     * Size of the preview frames, set when a preview starts. Null before that.
     */
    static Point previewSize;
    static int imageFormat;

    /**
     * The helper that receives frames and errors; the latest helper takes it over.
     */
    CameraHelper helper;
    /**
     * Synchronized list: iterating it requires holding its lock.
     */
    final List<CameraNotifyListener> listeners = Collections.synchronizedList(new ArrayList<CameraNotifyListener>());
    /**
     * The texture of the surface that was last offered to the camera.
     */
    SurfaceTexture surfaceTexture;
    /**
     * The texture the running preview draws into; null while the camera is not busy with one.
     */
    SurfaceTexture previewTexture;
    volatile AutoFocusState focusState = AutoFocusState.Inactive;
    Handler uiHandler;

    protected CameraWrapperBase() {
    }

    public static CameraWrapperBase get() {
        return sInstance;
    }

    static boolean isUsingCamera2() {
        return sInstance instanceof Camera2Wrapper;
    }

    public Point getPreviewSizeAsPoint() {
        return previewSize;
    }

    CameraHelper getCameraObject() {
        return helper;
    }

    void addCameraListener(CameraNotifyListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    void removeCameraListener(CameraNotifyListener listener) {
        listeners.remove(listener);
    }

    boolean isFocusing() {
        return focusState == AutoFocusState.Focusing;
    }

    boolean isCurrentTexture(SurfaceTexture texture) {
        return previewTexture == texture;
    }

    void setUIHandler(Handler handler) {
        uiHandler = handler;
    }

    public abstract int getAdjustedRotation();

    public abstract Metadata getMetadata();

    public abstract int getOrientation();

    public abstract int getSensorToDeviceRotation(int sensorOrientation);

    public abstract boolean isTorchOn();

    public abstract boolean isTorchSupported();

    public abstract void setTorch(boolean value);

    public abstract boolean startPreview();

    public abstract void stopPreview();

    public abstract void triggerAutoFocus();

    public abstract void triggerCenterFocus();

    protected abstract void onError(Throwable t, CameraHelper.CameraError error);

    protected abstract void onCameraClosed();
}
