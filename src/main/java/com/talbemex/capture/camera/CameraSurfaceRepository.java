/*
 * Keeps a stack of camera surface views whose head is the one attached to the camera. activate
 * moves a surface to the head, detaching the previous head, while deactivate detaches and removes
 * a surface, releasing it if it was the head, then reattaches whichever surface heads the stack
 * afterwards. Both are synchronized on the singleton, so stack order and attach/detach calls
 * change together.
 */
package com.talbemex.capture.camera;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;

public class CameraSurfaceRepository {
    private static CameraSurfaceRepository instance;

    /**
     * The head, read by peek and set by push, is the active surface, with earlier ones queued
     * behind it.
     */
    private final Deque<CameraSurfaceView> surfaces = new ArrayDeque<>();

    private CameraSurfaceRepository() {
    }

    static CameraSurfaceRepository getInstance() {
        if (null == instance) {
            instance = new CameraSurfaceRepository();
        }

        return instance;
    }

    synchronized void activate(CameraSurfaceView surface) {
        Log.i("CameraSurfaceRepository", "Surf: activate");
        logActiveSurfaces();
        if (surfaces.isEmpty()) {
            surfaces.push(surface);
        } else {
            CameraSurfaceView activeSurface = surfaces.peek();
            // Re-activating the current head changes no order, but attachCamera below still runs.
            if (activeSurface != null && !surface.equals(activeSurface)) {
                activeSurface.detachCamera();
                // Removing before pushing keeps each surface once; with [A, B], activating B
                // detaches A and gives [B, A].
                surfaces.remove(surface);
                surfaces.push(surface);
            }
        }
        surface.attachCamera();
        Log.i("CameraSurfaceRepository", "Surf: leaving activate");
        logActiveSurfaces();
    }

    synchronized void deactivate(CameraSurfaceView surface) {
        Log.i("CameraSurfaceRepository", "Surf: deactivate");
        logActiveSurfaces();
        surface.detachCamera();
        CameraSurfaceView activeSurface = surfaces.peek();
        if (activeSurface != null && activeSurface.equals(surface)) {
            Log.i("CameraSurfaceRepository", "Surf: deactivated surface is first in the list - " + activeSurface);
            activeSurface.release();
        }
        surfaces.remove(surface);
        // Peeking again after removal hands the camera to the next queued surface, and an empty
        // stack leaves none attached.
        activeSurface = surfaces.peek();
        if (null != activeSurface) {
            Log.i("CameraSurfaceRepository", "Surf: attaching first surface in active list - " + activeSurface);
            activeSurface.attachCamera();
        }
        Log.i("CameraSurfaceRepository", "Surf: leaving deactivate");
        logActiveSurfaces();
    }

    private void logActiveSurfaces() {
        StringBuilder sb = new StringBuilder();

        sb.append("Surf: active surfaces: ");
        if (surfaces.isEmpty()) {
            sb.append("none");
        } else {
            for (CameraSurfaceView surface : surfaces) {
                sb.append("\n\t").append(surface);
            }
        }
        Log.i("CameraSurfaceRepository", "Surf: " + sb.toString());
    }
}
