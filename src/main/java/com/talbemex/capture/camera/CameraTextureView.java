/*
 * Shows the Camera2 preview on a TextureView and feeds its frames to the capture pipeline, falling
 * back to the base view's camera handling when Camera2 isn't in use or the preview can't start.
 * setupCamera turns the Camera2 path on once a wrapper exists. attach and detach then call
 * startCamera and stopCamera, with the preparing flag keeping repeated calls from starting or
 * stopping twice. startPreview registers two frame listeners: one hands frames to the CameraHelper
 * on a background HandlerThread, and the other copies every third raw frame into planes pooled in
 * frameBuffer and passes it through the shared CameraSession. stopCamera undoes this and ends the
 * background thread.
 */
package com.talbemex.capture.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

class CameraTextureView extends CameraTextureViewBase implements TextureView.SurfaceTextureListener {
    private static final String TAG = "com.talbemex.capture.camera.CameraTextureView";

    private PreviewThread previewThread = null;
    private CameraSession session = null;
    /**
     * Pool of raw planes, created by acquirePlanes on the first SENSOR_RAW frame and sized from
     * that frame's first plane.
     */
    private FrameBuffer frameBuffer = null;

    private Camera2Wrapper camera2;
    /**
     * Thread for frame work, created lazily in startPreview; stopCamera quits it and also nulls
     * backgroundHandler, so the listeners stop posting to it.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    public CameraTextureView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setupCamera();
    }

    public CameraTextureView(Context context) {
        super(context);
        setupCamera();
    }

    @Override
    void attach() {
        // Repeated attach calls start the camera only once, and detach does nothing unless attach
        // ran.
        if (preparing) {
            Log.i(TAG, "Surf: attach() - already attached, returning");
            return;
        } else {
            Log.i(TAG, "Surf: attach() - texture attached, starting camera: " + this);
            startCamera();
            preparing = true;
        }
    }

    @Override
    void detach() {
        if (!preparing) {
            Log.i(TAG, "Surf: detach() - surface not attached, returning");
            return;
        } else {
            Log.i(TAG, "Surf: detach() - stopping camera");
            stopCamera();
            preparing = false;
        }
    }

    @Override
    void release() {
        Log.i(TAG, "Surf: release");

        if (surfaceTexture != null) {
            Log.i(TAG, "Surf: surface texture released");
            surfaceTexture.release();
            // Nulling the field turns a second release call into a logged no-op.
            surfaceTexture = null;
        } else {
            Log.i(TAG, "Surf: release called but no surface texture was present");
        }
    }

    boolean startPreview() {
        Log.i(TAG, "Surf: startPreview");

        // Without a wrapper there is nothing to preview, and startCamera then falls back to the
        // base implementation.
        camera2 = Camera2Wrapper.get();
        if(camera2 == null) {
            return false;
        }

        camera2.addCameraListener(cameraListener);

        // Reused across startPreview calls until stopCamera quits the thread and clears both
        // fields.
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread(TAG);
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }

        // When the camera opens, OpenCameraTask reads this texture and sets its buffer size to the
        // preview size; stopCamera clears it again.
        camera2.previewTexture = surfaceTexture;
        final CameraHelper helper = camera2.getCameraObject();
        FrameListener frameListener = new FrameListener(camera2.getImageBufferCount()) {
            @Override
            public boolean wantsFrame() {
                return true;
            }

            @Override
            public void onFrame(Image image, HelperCaptureFormat format, CaptureResult captureMetadata) {
                // Read once, because stopCamera may clear the field on another thread.
                final Handler handler = backgroundHandler;
                // Frames that arrive after stopCamera, or before the camera is ready, are closed
                // at once so the reader gets its buffer back.
                if (handler != null && camera2.isCameraReady()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                frameStarted();

                                ImageData imageData = ImageData.attachToImage(image);
                                // The helper reads the image synchronously under the view's lock,
                                // and the image is closed only after that.
                                deliverToHelper(CameraTextureView.this, helper, imageData);
                                image.close();

                                frameFinished();
                            } catch (IllegalStateException exc) {
                                exc.printStackTrace();
                            }
                        }
                    });
                } else {
                    image.close();
                }
            }
        };
        FrameListener rawListener = new FrameListener(camera2.getImageBufferCount()) {
            int frameCount = 0;

            @Override
            public boolean wantsFrame() {
                // The post-increment makes calls 0, 3, 6 and so on return true, so one raw frame
                // in three is accepted.
                return (frameCount++ % 3) == 0;
            }

            @Override
            public void onFrame(Image image, HelperCaptureFormat format, CaptureResult captureMetadata) {
                final Handler handler = backgroundHandler;
                if (handler == null) {
                    image.close();
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            frameStarted();

                            ImageData imageData;
                            // Frames still queued in the session have their planes returned to the
                            // pool before a new set is taken.
                            while ((imageData = session.pendingFrames.poll()) != null) {
                                sendFrame(CameraTextureView.this, imageData);
                            }

                            Image.Plane[] planes = image.getPlanes();
                            int rowStride = planes[0].getRowStride();
                            int width = image.getWidth();
                            int height = image.getHeight();
                            int bufferSize = planes[0].getBuffer().capacity();
                            // Returns null unless format is SENSOR_RAW; in that case nothing is
                            // copied or dispatched.
                            ImagePlane[] imagePlanes = acquirePlanes(CameraTextureView.this, format, bufferSize);
                            if (format == HelperCaptureFormat.SENSOR_RAW && imagePlanes != null) {
                                for (int i = 0; i < planes.length; i++) {
                                    // Pooled planes are filled by copying, and an empty slot gets
                                    // a new ImagePlane built from the image's plane.
                                    if (imagePlanes[i] != null) {
                                        imagePlanes[i].copy(planes[i]);
                                    } else {
                                        imagePlanes[i] = new ImagePlane(planes[i]);
                                    }
                                }
                            }
                            // The image is closed before the frame is dispatched; rawData refers
                            // only to the ImagePlane objects.
                            image.close();

                            frameFinished();

                            if (imagePlanes != null) {
                                // rawData carries the first plane's row stride and this frame's
                                // capture metadata.
                                ImageData rawData = new ImageData(imagePlanes, width, height, rowStride, HelperCaptureFormat.SENSOR_RAW, false);
                                rawData.mCaptureMeta = captureMetadata;
                                dispatchFrame(CameraTextureView.this, rawData);
                            }
                        } catch (IllegalStateException exc) {
                            //no-op
                        }
                    }
                });
            }
        };
        camera2.setFrameListeners(frameListener, rawListener);
        cameraRunning = camera2.startPreview();

        return cameraRunning;
    }

    @Override
    public void initializeSurface() {
        super.initializeSurface();

        // A view built before the wrapper existed gets a second chance here to turn on the Camera2
        // path.
        if (!surfaceInitialized) {
            setupCamera();
        }
    }

    @Override
    public boolean isCameraRunning() {
        return cameraRunning;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        super.onSurfaceTextureAvailable(surfaceTexture, width, height);

        Log.i(TAG, "Surf: onSurfaceTextureAvailable");

        if (!cameraRunning) {
            clearSurface();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        boolean result = super.onSurfaceTextureDestroyed(surfaceTexture);

        Log.i(TAG, "Surf: onSurfaceTextureDestroyed");
        // The texture behind the preview is gone, so the preview no longer counts as running.
        cameraRunning = false;

        return result;
    }

    /**
     * Synchronized on the view, the same monitor that dispatchFrame and deliverToHelper lock, so a
     * start can't interleave with frame delivery.
     */
    @Override
    public synchronized boolean startCamera() {
        Log.i(TAG, "Surf: startCamera");

        if (mUsingCamera2) {
            Log.i(TAG, "Surf: using Camera2");

            // Any earlier preview thread is stopped and the session state cleared before the new
            // start.
            if (previewThread != null) {
                stopPreviewThread();
            }

            session.clear();

            // If the Camera2 preview can't start, the base class's camera path is tried instead
            // and no preview thread is created.
            if (!startPreview()) {
                return super.startCamera();
            }

            previewThread = new PreviewThread();
            previewThread.start();

            return true;
        } else {
            return super.startCamera();
        }
    }

    @Override
    public synchronized void stopCamera() {
        Log.i(TAG, "Surf: stopCamera");

        if (mUsingCamera2) {
            // The preview thread and session go first, then the camera stops sending frames, and
            // only after that are the handler and thread shut down.
            stopPreviewThread();

            session.clear();

            Log.i(TAG, "Surf: stopPreview");
            if (camera2 != null) {
                camera2.stopPreview();
                camera2.removeCameraListener(cameraListener);
                // The camera is no longer busy with this texture, so another surface can take it.
                camera2.previewTexture = null;
            }

            if (backgroundHandler != null) {
                // StopHandlerTask is queued behind any frame work already posted. The field is
                // nulled straight away, so listeners that read it later close their images instead
                // of posting.
                backgroundHandler.post(new StopHandlerTask(CameraTextureView.this, backgroundHandler));
                backgroundHandler = null;
            }

            if (backgroundThread != null) {
                // quitSafely lets messages that are already due, including the StopHandlerTask,
                // run before the looper ends.
                backgroundThread.quitSafely();
                backgroundThread = null;
            }

            cameraRunning = false;
        } else {
            super.stopCamera();
        }
    }

    private void stopPreviewThread() {
        if (previewThread != null) {
            previewThread.requestStop();
            try {
                // Waits at most 500 ms; an interrupt ends the wait early, and the field is cleared
                // either way.
                previewThread.join(500);
            } catch (InterruptedException e) {
                //no-op
            } finally {
                previewThread = null;
            }
        }
    }

    private void setupCamera() {
        // The Camera2 path is turned on only outside the layout editor, when the wrapper reports
        // Camera2 use and a wrapper instance exists; otherwise the base class handles the camera.
        if (!isInEditMode() && CameraWrapperBase.isUsingCamera2() && CameraWrapperBase.get() != null) {
            setSurfaceTextureListener(this);
            session = CameraSession.getInstance();
            previewThread = new PreviewThread();
            previewThread.start();

            surfaceInitialized = true;
            mUsingCamera2 = true;
        }
    }

    /**
     * Returns a queued frame's planes to the pool; before the pool exists there is nothing to
     * return.
     */
    static void sendFrame(CameraTextureView view, ImageData imageData) {
        if (view.frameBuffer != null) {
            view.frameBuffer.releasePlanes((ImagePlane[]) imageData.mImageData);
        }
    }

    static void dispatchFrame(CameraTextureView view, ImageData imageData) {
        // Every frame that session.process hands back, and every frame left in pendingFrames, has
        // its planes returned to frameBuffer.
        synchronized (view) {
            ImageData frameData = view.session.process(imageData);
            if (frameData != null && view.frameBuffer != null) {
                view.frameBuffer.releasePlanes((ImagePlane[]) frameData.mImageData);
            }

            while ((frameData = view.session.pendingFrames.poll()) != null)
            {
                if (view.frameBuffer != null) {
                    view.frameBuffer.releasePlanes((ImagePlane[]) frameData.mImageData);
                }
            }
        }
    }

    static void deliverToHelper(CameraTextureView view, CameraHelper helper, ImageData imageData) {
        synchronized (view) {
            if (helper != null) {
                helper.dispatchPreviewFrame(imageData);
            }
        }
    }

    /**
     * The first raw frame fixes the pool's buffer size, and later sizes are not checked.
     */
    static ImagePlane[] acquirePlanes(CameraTextureView view, HelperCaptureFormat format, int bufferSize) {
        ImagePlane[] imagePlanes = null;

        if (format == HelperCaptureFormat.SENSOR_RAW) {
            if (view.frameBuffer == null) {
                view.frameBuffer = new FrameBuffer(bufferSize);
            }
            imagePlanes = view.frameBuffer.acquirePlanes();
        }

        return imagePlanes;
    }
}
