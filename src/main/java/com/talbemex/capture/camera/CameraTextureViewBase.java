/*
 * Shows a Camera1 preview in a TextureView and keeps it aligned with the screen. setupCamera picks
 * up the shared camera wrapper and session only when the Camera2 path is off, and
 * startCamera/stopCamera then open or close that camera and run a PreviewThread. The
 * SurfaceTextureListener callbacks store the texture, register a screen on/off receiver, and
 * settle any texture delivery still waiting. A SurfaceHandler on the main looper runs camera
 * start/stop, transform retries, the 100 ms delivery retries and region-change notices.
 * updateTransform builds the rotate/scale/translate matrix and the normalized visibleRegion, and
 * clearSurface paints the stored texture black through a temporary EGL context.
 */
package com.talbemex.capture.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.SdkState;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * This view provides a camera preview using Android's
 * {@link TextureView}.
 */

class CameraTextureViewBase extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * PendingTexture represents a texture that has been offered to the surface view but can't be
     * delivered to the camera immediately, either because the camera is not yet open or because a
     * different texture is already delivered.
     */
    private static class PendingTexture {
        /**
         * The view that gets onSurfaceTextureAvailable, with the stored width and height, once the
         * handler can deliver this texture.
         */
        CameraSurfaceView view;
        SurfaceTexture texture;
        int             width;
        int             height;

        PendingTexture(final CameraSurfaceView inView, final SurfaceTexture inTexture,
                              final int inWidth, final int inHeight) {
            view = inView;
            texture = inTexture;
            width = inWidth;
            height = inHeight;
        }
    }

    /**
     * Starts true and is cleared only when setupCamera wires up Camera1, so it stays true in edit
     * mode, under Camera2, or when no wrapper exists.
     */
    protected boolean mUsingCamera2 = true;
    /**
     * Non-null exactly while registered: set in onSurfaceTextureAvailable and cleared in
     * onSurfaceTextureDestroyed, which prevents a double registration.
     */
    private BroadcastReceiver screenReceiver;

    /**
     * Added to the camera in startCamera and removed in stopCamera. It posts a TransformTask
     * instead of computing inline, so the transform is always calculated on the main looper.
     */
    final CameraNotifyListener cameraListener = new CameraNotifyListener() {

        @Override
        public void onCameraAvailable() {
            Log.i("CameraSurfaceView", "Surf: onCameraAvailable - scheduling surface transform");
            handler.post(new TransformTask(CameraTextureViewBase.this));
        }
    };

    /**
     * Holds what camera.startPreview returned, and stopCamera resets it to false.
     */
    boolean               cameraRunning      = false;
    /**
     * True only after setupCamera has bound a Camera1 wrapper; initializeSurface uses it to decide
     * whether to try again.
     */
    boolean               surfaceInitialized = false;
    private PreviewThread previewThread      = null;
    private CameraSession session            = null;
    private CameraWrapper camera             = null;
    int visibility = VISIBLE;
    SurfaceTexture         surfaceTexture = null;
    /**
     * The queued handler message holds the PendingTexture strongly. This weak copy lets the
     * callbacks find it and cancel its messages by object identity.
     */
    private WeakReference<PendingTexture> pendingTexture = null;
    private final Matrix transformMatrix     = new Matrix();
    /**
     * Fractions of the preview frame, full frame by default; updateTransform replaces it with a
     * new RectF on every transform.
     */
    private RectF visibleRegion = new RectF(0f, 0f, 1f, 1f);

    volatile boolean preparing = false;

    /**
     * Keeps only a weak reference to this view, so queued messages do not keep it alive.
     */
    final SurfaceHandler handler = new SurfaceHandler(this);

    public CameraTextureViewBase(final Context context) {
        super(context);
        setupCamera();
    }

    public CameraTextureViewBase(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setupCamera();
    }

    /**
     * Returns early in edit mode, when Camera2 is in use, or when no wrapper exists; in those
     * cases camera stays null and startCamera returns false.
     */
    private void setupCamera() {
        if (isInEditMode() || CameraWrapperBase.isUsingCamera2() || CameraWrapperBase.get() == null) {
            return;
        }

        cameraRunning = false;
        camera = CameraWrapper.get();
        session = CameraSession.getInstance();
        surfaceInitialized = true;
        mUsingCamera2 = false;
    }

    private void stopPreviewThread() {
        if (previewThread != null) {
            previewThread.requestStop();
            try {
                // Waits at most 500 ms. The field is cleared in finally even on timeout or
                // interrupt, so the next startCamera always creates a fresh thread.
                previewThread.join(500);
            } catch (InterruptedException e) {
                // We can't join the thread, so just assume it is eventually going to terminate.
            } finally {
                previewThread = null;
            }
        }
    }

    /**
     * Returns the region of the preview surface that contains pixels that are visible to the user(the crop region).
     * This region is created after the preview is scaled and transformed.
     */
    public RectF getVisibleRegion() {
        return visibleRegion;
    }

    /**
     * A no-op once setupCamera has succeeded, so it is safe to call repeatedly.
     */
    void initializeSurface() {
        if (!surfaceInitialized) {
            setupCamera();
        }
    }

    public boolean isCameraRunning() {
        return cameraRunning;
    }

    public boolean isSurfaceInitialized() {
        return surfaceInitialized;
    }

    /**
     * Called by CameraSurfaceRepository when this surface gets or loses the camera. Subclasses
     * override attach, detach and release.
     */
    void attachCamera() {
        attach();
    }

    void detachCamera() {
        detach();
    }

    /**
     * Base behaviour: attach starts the camera, detach stops it, and release does nothing.
     */
    void attach() {
        startCamera();
    }

    void detach() {
        stopCamera();
    }

    void release() {
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surfTexture, final int width, final int height) {
        // The app context is used for both register and unregister, so the receiver does not
        // depend on this view's own context.
        Context ctx = SdkInitProvider.getAppContext();

        if (!isInEditMode() && screenReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);

            screenReceiver = new ScreenStateReceiver(this);
            ctx.registerReceiver(screenReceiver, filter);
        }

        // A texture queued for delivery is overtaken by this callback. Its retry messages are
        // cancelled, and it is released if it is a different object from the new texture, because
        // it will no longer be delivered.
        final PendingTexture pending = pendingTexture != null ? pendingTexture.get() : null;

        if (pending != null) {
            Log.i("CameraSurfaceView", "Surf: onSurfaceTextureAvailable - delivered, removing any existing callbacks");
            handler.removeMessages(SurfaceHandler.Msg_Deliver_Surface_Available, pending);

            if (surfTexture != pending.texture) {
                Log.i("CameraSurfaceView", "Surf: onSurfaceTextureAvailable - texture doesn't match queued texture, releasing queued");
                pending.texture.release();
            }

            pendingTexture = null;
        }

        // When the window is GONE, surfaceTexture keeps whatever it held before, and startCamera
        // opens the camera with that value.
        if (visibility != GONE) {
            Log.i("CameraSurfaceView", "Surf: Storing surface texture, visibility: " + visibility);
            this.surfaceTexture = surfTexture;
        } else {
            Log.i("CameraSurfaceView", "Surf: ***** Not storing surface texture - visibility is GONE");
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        final PendingTexture pending = pendingTexture != null ? pendingTexture.get() : null;

        // Cancels the pending delivery only when the destroyed texture is the one queued.
        if (pending != null && pending.texture.equals(surfaceTexture)) {
            handler.removeMessages(SurfaceHandler.Msg_Deliver_Surface_Available, pending);
            pendingTexture = null;
        }

        Context ctx = SdkInitProvider.getAppContext();

        if (screenReceiver != null) {
            ctx.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        // Returning true tells TextureView to release the SurfaceTexture itself after this
        // callback.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        // Uses the same monitor as the synchronized startCamera and stopCamera, so the visibility
        // write cannot interleave with them.
        synchronized (this) {
            this.visibility = visibility;
        }
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Returns false only when there is no Camera1 wrapper; otherwise it returns true even if
     * startPreview failed or threw, so callers must check cameraRunning for the real state.
     */
    public synchronized boolean startCamera() {
        if (camera == null) {
            return false;
        }

        final ViewGroup parent = (ViewGroup) getParent();
        // The old preview thread is stopped and the session reset before the camera reopens, and
        // the listener is added before open so any availability notice raised by open reaches it.
        stopPreviewThread();
        session.reset();
        camera.addCameraListener(cameraListener);

        camera.open(surfaceTexture, parent, handler);

        try {
            cameraRunning = camera.startPreview();
            camera.configureCameraBuffers();

            // Reached only if startPreview and configureCameraBuffers both succeed; if either
            // throws, the exception is printed and no new preview thread starts.
            previewThread = new PreviewThread();
            previewThread.start();

            Log.i("CameraSurfaceView", "Surf: Using Camera1 API");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    public synchronized void stopCamera() {
        if (camera == null) {
            return;
        }

        // Shuts down in the reverse order of startCamera. An exception skips the remaining steps,
        // but cameraRunning is still cleared afterwards.
        try {
            stopPreviewThread();
            if (session != null) {
                session.reset();
            }
            camera.stopPreview();
            camera.removeCameraListener(cameraListener);
            camera.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        cameraRunning = false;
    }

    /*
     Utility methods
     */

    boolean isCameraBusy() {
        // With no wrapper the camera counts as idle; otherwise it is busy whenever
        // isCurrentTexture(null) returns false.
        final CameraWrapperBase camera = CameraWrapperBase.get();
        return camera != null ? !camera.isCurrentTexture(null) : false;
    }

    /**
     * Maps the preview into the view. It counter-rotates by the display rotation, scales so the
     * larger of the two view/preview ratios fills both axes, offsets the result, then publishes
     * the visible crop. Example: display rotation 0, sensor 90, preview 640x480 in a 1080x1920
     * view gives inWidth 480, inHeight 640, scaleX 2.25, scaleY 3, aspect scales 1.333 and 1.
     */
    static void updateTransform(final CameraTextureViewBase surface, final int previewWidth, final int previewHeight) {
        Log.i("CameraSurfaceView", "Surf: newTransform. surface: " + surface);
        // The identity transform is applied first, so the view shows the preview untransformed
        // until the final setTransform.
        surface.transformMatrix.reset();
        surface.setTransform(surface.transformMatrix);

        int rotation      = 0;
        final WindowManager wm = (WindowManager) SdkInitProvider.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            rotation = wm.getDefaultDisplay().getRotation();
        }
        // getRotation returns quarter turns 0 to 3, and this converts them to degrees.
        rotation *= 90;


        final CameraWrapperBase camera = CameraWrapperBase.get();
        int sensorOrientation = camera != null ? camera.getOrientation() : 0;
        int viewWidth         = surface.getWidth();
        int viewHeight        = surface.getHeight();

        // Converts display rotation to the opposite turn, for example 90 becomes 270 and 0 stays
        // 0.
        rotation = 360 - rotation;
        rotation %= 360;

        // Sensor orientation plus the counter-rotation, mod 360. Example: sensor 90 with display
        // at 90 gives 90 + 270 = 0, so no transpose.
        sensorOrientation += rotation;
        sensorOrientation %= 360;

        boolean transposePreviewDimensions = false;
        boolean flipPreviewDimensions      = false;

        if (sensorOrientation == 90 || sensorOrientation == 270) {
            // The preview is rotated, invert X and Y.
            transposePreviewDimensions = true;
        }

        if (rotation == 90 || rotation == 270) {
            // The display is rotated
            flipPreviewDimensions = true;
        }

        final float inWidth        = transposePreviewDimensions ? previewHeight : previewWidth;
        final float inHeight       = transposePreviewDimensions ? previewWidth : previewHeight;
        final float outWidth       = viewWidth;
        final float outHeight      = viewHeight;
        final float scaleX         = outWidth / inWidth;
        final float scaleY         = outHeight / inHeight;
        float       maxScale       = Math.max(scaleX, scaleY);
        final float scaleToMaintainAspectX = maxScale / scaleX;
        final float scaleToMaintainAspectY = maxScale / scaleY;
        float maskingScaleX  = 1.0f;
        float maskingScaleY  = 1.0f;

        // With a 90 or 270 display turn, the rotation swaps the axes. Example: a 1920x1080 view
        // gives maskingScaleX 1.778 and maskingScaleY 0.5625 to compensate.
        if (flipPreviewDimensions) {
            maskingScaleX = outWidth / outHeight;
            maskingScaleY = outHeight / outWidth;
        }

        float transformScaleX = scaleToMaintainAspectX * maskingScaleX;
        float transformScaleY = scaleToMaintainAspectY * maskingScaleY;
        // Calculate drawing offset necessary to center the preview

        final float offsetX = (viewWidth - (int) (outWidth * scaleToMaintainAspectX)) / 2.0f;
        // Offsets come from the view size minus the view size times the aspect scale, truncated to
        // int. In the example, offsetX = (1080 - 1440) / 2 = -180 and offsetY = 0.
        final float offsetY = (viewHeight - (int) (outHeight * scaleToMaintainAspectY)) / 2.0f;

        // Rotate the preview around the center of the view
        surface.transformMatrix.setRotate(rotation, outWidth / 2.0f, outHeight / 2.0f);
        // Stretch the preview to fill the whole viewport
        surface.transformMatrix.postScale(transformScaleX, transformScaleY, outWidth / 2.0f, outHeight / 2.0f);
        // Translate the preview to center it since the view and preview might have different aspect ratios
        surface.transformMatrix.postTranslate(offsetX, offsetY);

        // The visible share of each axis equals 1 / aspect scale. In the example, 480 / 1.333 =
        // 360, so marginX = (1 - 360/480) / 2 = 0.125, marginY = 0, and the region is (0.125, 0,
        // 0.875, 1).
        float scaledPreviewWidth = inWidth / scaleToMaintainAspectX;
        float scaledPreviewHeight = inHeight / scaleToMaintainAspectY;

        float marginX =  (1 - scaledPreviewWidth / inWidth) / 2f;
        float marginY =  (1 - scaledPreviewHeight / inHeight) / 2f;

        // If less than 15% of an axis would remain visible, the margin is pinned to 0.425, which
        // leaves a centred 0.15-wide band.
        if (1 - 2 * marginX < .15f) {
            marginX = .425f;
        }

        if (1 - 2 * marginY < .15f) {
            marginY = .425f;
        }

        surface.visibleRegion = new RectF(
                marginX, marginY,
                1 - marginX, 1 - marginY
        );

        surface.setTransform(surface.transformMatrix);
        // The region change is posted through the handler, so listeners hear of it on a later
        // main-looper pass.
        surface.handler.obtainMessage(SurfaceHandler.MsgCameraRegionChanged).sendToTarget();
    }

    /**
     * True only when a wrapper exists and its previewTexture is the same object as texture.
     * This is a reference comparison.
     */
    boolean matchesCameraTexture(SurfaceTexture texture) {
        final CameraWrapperBase camera = CameraWrapperBase.get();
        boolean matches = camera != null && camera.previewTexture == texture;

        if (matches) {
            Log.i("CameraSurfaceView", "SURF: New surface texture matches existing one");
        }

        return matches;
    }

    void queueTextureAvailable(final CameraSurfaceView view, final SurfaceTexture texture, final int width, final int height) {
        // Removes every queued delivery whatever its texture, so at most one delivery is pending
        // and it is always the newest texture; it is first tried after 100 ms.
        handler.removeMessages(SurfaceHandler.Msg_Deliver_Surface_Available);
        Log.i("CameraSurfaceView", "Surf: queueTextureAvailable - a texture is already open or a camera hasn't been created, delaying");
        final PendingTexture pending = new PendingTexture(view, texture, width, height);
        handler.sendMessageDelayed(handler.obtainMessage(SurfaceHandler.Msg_Deliver_Surface_Available, pending), 100);
        pendingTexture = new WeakReference<>(pending);
    }

    boolean canDeliverTexture(SurfaceTexture texture) {
        // Delivery needs a wrapper, an enabled SDK, and a camera that is either idle or already
        // using this exact texture object.
        return CameraWrapperBase.get() != null && SdkState.Manager.getInstance().isEnabled() &&
                (!isCameraBusy() || matchesCameraTexture(texture));
    }

    /**
     * Clears the stored surface texture to black using a temporary EGL context.
     */
    void clearSurface() {
        // Does nothing until onSurfaceTextureAvailable has stored a texture.
        if (surfaceTexture == null)
            return;

        final EGL10 egl10 = (EGL10) EGLContext.getEGL();
        final EGLDisplay display = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl10.eglInitialize(display, null);
        // Requests an 8-bit RGBA config that can render OpenGL ES 2.
        int[] configAttrib = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE, 0,
                EGL14.EGL_NONE
        };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfig = new int[1];
        // Asks for a single config and uses the first match.
        egl10.eglChooseConfig(display, configAttrib, configs, 1, numConfig);
        EGLConfig config = configs[0];
        int[] attribList = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        EGLContext context = egl10.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribList);
        // The texture becomes the EGL window surface. Clearing to opaque black and swapping pushes
        // one black frame to it.
        EGLSurface eglSurface = egl10.eglCreateWindowSurface(display, config, surfaceTexture, new int[] {EGL10.EGL_NONE});
        egl10.eglMakeCurrent(display, eglSurface, eglSurface, context);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        egl10.eglSwapBuffers(display, eglSurface);
        // Tears down in reverse order: the surface, then unbinding, then the context and display.
        // Destroying the EGL surface ends it as the texture's producer.
        egl10.eglDestroySurface(display, eglSurface);
        egl10.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl10.eglDestroyContext(display, context);
        egl10.eglTerminate(display);
    }

    /**
     * Runs on the main looper and silently drops every message once its owner view has been
     * garbage-collected.
     */
    static class SurfaceHandler extends Handler {
        public static final int Msg_Start_Camera = 1000;
        public static final int Msg_Stop_Camera = 1001;
        protected static final int Msg_Set_Transform = 1002;
        public static final int Msg_Deliver_Surface_Available = 1003;
        public static final int MsgCameraRegionChanged = 1004;

        private final WeakReference<CameraTextureViewBase> owner;

        SurfaceHandler(final CameraTextureViewBase inOwner) {
            super(Looper.getMainLooper());
            owner = new WeakReference<>(inOwner);
        }

        @Override
        public void handleMessage(final Message msg) {
            final CameraTextureViewBase self = owner.get();

            if (self != null) {
                switch (msg.what) {

                    case Msg_Start_Camera:
                        self.startCamera();
                        break;

                    case Msg_Stop_Camera:
                        self.stopCamera();
                        break;

                    // Posts a TransformTask rather than running it inline. TransformTask sends
                    // this message again while the camera has no preview size, which makes a retry
                    // loop on the main looper.
                    case Msg_Set_Transform:
                        Log.i("CameraSurfaceView", "Surf: MsgSetTransform - scheduling surface transform");
                        self.handler.post(new TransformTask(self));
                        break;

                    case Msg_Deliver_Surface_Available:
                        Log.i("CameraSurfaceView", "Surf: Msg_Deliver_Surface_Available");
                        final PendingTexture pending = (PendingTexture)msg.obj;
                        if (pending != null) {
                            // Once deliverable, the stored view is notified and the owner's
                            // pending reference is cleared. Otherwise the same PendingTexture is
                            // re-sent every 100 ms until it is delivered or its messages are
                            // removed.
                            if (self.canDeliverTexture(pending.texture)) {
                                Log.i("CameraSurfaceView", "Surf: Msg_Deliver_Surface_Available - delivering notification now");
                                pending.view.onSurfaceTextureAvailable(pending.texture, pending.width, pending.height);
                                self.pendingTexture = null;
                            } else {
                                final PendingTexture queued = self.pendingTexture != null ? self.pendingTexture.get() : null;
                                Log.i("CameraSurfaceView", "Surf: Msg_Deliver_Surface_Available - cam: " + (CameraWrapperBase.get() != null ? "yes" : "no") +
                                        ", texture: " + self.isCameraBusy() +
                                        ", matches: " + self.matchesCameraTexture(pending.texture) +
                                        ", queued: " + (queued != null) + (queued != null ? " (" + queued.texture + ")" : ""));
                                sendMessageDelayed(obtainMessage(Msg_Deliver_Surface_Available, pending), 100);
                            }
                        }

                        break;

                    case MsgCameraRegionChanged:
                        // A missing manager or listener means the region change is dropped without
                        // notice.
                        final CameraSurfaceManager surfaceManager = CameraSurfaceManager.getInstance();

                        if (surfaceManager != null) {
                            CameraRegionListener regionListener = surfaceManager.getRegionListener();
                            if (regionListener != null) {
                                regionListener.onVisibleRegionChanged();
                            }
                        }

                        break;

                    default:
                        super.dispatchMessage(msg);
                        break;
                }
            }
        }
    }
}
