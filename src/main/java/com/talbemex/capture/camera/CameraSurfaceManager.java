package com.talbemex.capture.camera;

import android.view.TextureView;

import java.lang.ref.WeakReference;

/**
 * Knows the camera surface view that was created last and the region listener. Both are held
 * weakly, since a released helper does not clear them.
 */
class CameraSurfaceManager {
    private static CameraSurfaceManager instance;

    private WeakReference<CameraSurfaceView> currentSurface = new WeakReference<>(null);
    private WeakReference<CameraRegionListener> regionListener = new WeakReference<>(null);
    /**
     * A texture listener set before any surface exists; it is handed to the next surface.
     */
    private WeakReference<TextureView.SurfaceTextureListener> pendingListener = new WeakReference<>(null);

    private CameraSurfaceManager() {
    }

    /**
     * Never null.
     */
    static synchronized CameraSurfaceManager getInstance() {
        if (instance == null) {
            instance = new CameraSurfaceManager();
        }
        return instance;
    }

    synchronized CameraSurfaceView getCurrentSurface() {
        return currentSurface.get();
    }

    /**
     * A CameraSurfaceView registers itself here and becomes the current surface. Any other listener
     * becomes the current surface's delegate; never the surface itself, which would call itself.
     */
    synchronized void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        if (listener instanceof CameraSurfaceView) {
            CameraSurfaceView surface = (CameraSurfaceView) listener;
            currentSurface = new WeakReference<>(surface);
            TextureView.SurfaceTextureListener pending = pendingListener.get();
            if (pending != null) {
                surface.addSurfaceTextureListener(pending);
                pendingListener = new WeakReference<>(null);
            }
        } else {
            CameraSurfaceView surface = currentSurface.get();
            if (surface != null) {
                surface.addSurfaceTextureListener(listener);
            } else {
                pendingListener = new WeakReference<>(listener);
            }
        }
    }

    synchronized void setRegionListener(CameraRegionListener listener) {
        regionListener = new WeakReference<>(listener);
    }

    synchronized CameraRegionListener getRegionListener() {
        return regionListener.get();
    }
}
