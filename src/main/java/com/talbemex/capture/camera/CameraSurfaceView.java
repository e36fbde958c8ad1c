package com.talbemex.capture.camera;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

import com.talbemex.dms.internal.threading.ThreadManager;

/**
 * The camera surface view can be used in your activity or fragment, and it will provide a view into
 * the camera. It can be added via the layout xml or programmatically.
 */
public class CameraSurfaceView extends CameraTextureView implements TextureView.SurfaceTextureListener {

    /**
     * Only one delegate is kept. Each addSurfaceTextureListener call replaces the previous one.
     */
    private TextureView.SurfaceTextureListener delegateListener;

    public CameraSurfaceView(Context context) {
        super(context);

        initialize();
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public CameraSurfaceView(Context context, AttributeSet attrs, boolean useMaxResolution) {
        super(context, attrs);

        initialize();
    }

    /**
     * The view listens to its own texture events and registers itself with the manager, but only
     * when a manager exists.
     */
    private void initialize() {

        // Makes sure the shared thread manager exists
        ThreadManager.getInstance();

        CameraSurfaceManager manager = CameraSurfaceManager.getInstance();
        if (manager != null) {
            manager.setSurfaceTextureListener(this);
            this.setSurfaceTextureListener(this);
        }
    }

    public void addSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        delegateListener = listener;
    }

    /**
     * The getVisibleRegion method returns the visible region of the camera image as a RectF
     * with values in the range 0..1.0.
     *
     * @return RectF object containing the coordinates of the view.
     */
    @Override
    public RectF getVisibleRegion() {
        return super.getVisibleRegion();
    }

    /**
     * Gets whether the camera texture view is running the camera.
     *
     * @return boolean indicating the camera is running
     */
    @Override
    public boolean isCameraRunning() {
        return super.isCameraRunning();
    }

    /**
     * If the SurfaceTexture is already available, posts a call to onSurfaceTextureAvailable.
     * <p>
     * Returns false if the texture is not yet available.
     */
    public boolean notifySurfaceTextureAvailable() {
        // Posted to the handler instead of called directly, so the callback runs on the handler's
        // thread. The return value is re-read after posting.
        if (isAvailable()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onSurfaceTextureAvailable(getSurfaceTexture(), getWidth(), getHeight());
                }
            });

        }
        return isAvailable();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i("CameraSurfaceView", "Surf: onSurfaceTextureAvailable");
        boolean valid = true;
        // When canDeliverTexture refuses this texture, the event is queued for later instead of
        // being dropped.
        if (!canDeliverTexture(surface)) {
            valid = false;
            Log.i("CameraSurfaceView", "Surf: onSurfaceTextureAvailable - a texture is already open, delaying");
        }
        if (valid) {
            CameraWrapperBase cw = CameraWrapperBase.get();
            if (cw != null) {
                // The wrapper is given this texture before activate() attaches the camera to this
                // view.
                cw.surfaceTexture = surface;
            }
            super.onSurfaceTextureAvailable(surface, width, height);
            CameraSurfaceRepository.getInstance().activate(this);
            if (delegateListener != null) {
                delegateListener.onSurfaceTextureAvailable(surface, width, height);
            }
        } else {
            Log.e("CameraSurfaceView", "Surf: Surface available but camera not ready yet");
            queueTextureAvailable(this, surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i("CameraSurfaceView", "Surf: onSurfaceTextureDestroyed - texture: " + surface);
        boolean retVal;
        // Deactivated first, so the camera is detached before the base class handles the destroyed
        // texture.
        CameraSurfaceRepository.getInstance().deactivate(this);
        retVal = super.onSurfaceTextureDestroyed(surface);
        if (delegateListener != null) {
            // The result is true if either the base class or the delegate returns true.
            retVal |= delegateListener.onSurfaceTextureDestroyed(surface);
        }

        return retVal;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.i("CameraSurfaceView", "Surf: onSurfaceTextureSizeChanged");
        super.onSurfaceTextureSizeChanged(surface, width, height);
        if (delegateListener != null) {
            delegateListener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        super.onSurfaceTextureUpdated(surface);
        if (delegateListener != null) {
            delegateListener.onSurfaceTextureUpdated(surface);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        Log.i("CameraSurfaceView", "Surf: onVisibilityChanged");

        // Acts only while preparing. Becoming visible restarts a stopped camera on a cleared
        // surface, and being hidden stops a running camera.
        if (preparing) {
            if (visibility == View.VISIBLE) {
                if (!cameraRunning) {
                    clearSurface();
                    startCamera();
                }
            } else {
                if (cameraRunning) {
                    stopCamera();
                }
            }
        }
    }

    @Override
    public synchronized boolean startCamera() {
        return super.startCamera();
    }

    @Override
    public synchronized void stopCamera() {
        super.stopCamera();
    }
}
