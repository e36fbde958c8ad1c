/*
 * Opens one camera by id and builds a capture session on the given surfaces, reporting failures to
 * the Camera2Wrapper. run hands a device callback to CameraManager. onOpened stores the device,
 * sizes the preview texture and creates the session, whose callback stores the session and
 * notifies the wrapper. Device errors, disconnects and configuration failures are posted to the
 * wrapper's cameraHandler, which reports the error and closes the device. onClosed then clears the
 * device and session fields and calls onCameraClosed.
 */
package com.talbemex.capture.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

import com.talbemex.dms.internal.SdkInitProvider;

import java.util.List;

class OpenCameraTask implements Runnable {
    final Camera2Wrapper wrapper;
    /**
     * Untyped list of output surfaces, passed unchanged to createCaptureSession.
     */
    final List surfaces;
    final String cameraId;

    OpenCameraTask(Camera2Wrapper camera, List surfaceList, String id) {
        wrapper = camera;
        surfaces = surfaceList;
        cameraId = id;
    }

    public void run() {
        CameraManager cameraManager = (CameraManager) SdkInitProvider.getAppContext().getSystemService(Context.CAMERA_SERVICE);

        if (cameraManager == null) {
            wrapper.onError(null, CameraHelper.CameraError.Error_Camera_Not_Available);
            return;
        }

        CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                wrapper.captureSession = session;
                // The session is stored before the wrapper is told the camera is available.
                Camera2Wrapper.notifyCameraAvailable(wrapper);
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                if (wrapper.cameraHandler != null) {
                    // The error report and the close run on cameraHandler, the handler the device
                    // and session callbacks were registered with.
                    wrapper.cameraHandler.post(new Runnable() {
                        public void run() {
                            wrapper.onError(null, CameraHelper.CameraError.Error_Configuration_Failed);
                            if (wrapper.cameraDevice != null) {
                                wrapper.cameraDevice.close();
                            }
                        }
                    });
                }
            }
        };

        CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                wrapper.cameraDevice = camera;

                SurfaceTexture surface = wrapper.previewTexture;
                if (surface != null) {
                    // The SurfaceTexture's default buffer size sets the resolution the camera
                    // writes into it, so it is set to previewSize before the session is created.
                    Point size = CameraWrapperBase.previewSize;
                    surface.setDefaultBufferSize(size.x, size.y);
                }

                try {
                    camera.createCaptureSession(surfaces, sessionCallback, wrapper.cameraHandler);
                } catch (final CameraAccessException | IllegalStateException | NullPointerException | IllegalArgumentException | UnsupportedOperationException e) {
                    if (wrapper.cameraHandler != null) {
                        wrapper.cameraHandler.post(new Runnable() {
                            public void run() {
                                wrapper.onError(e, CameraHelper.CameraError.Error_Access_Exception);
                                if (wrapper.cameraDevice != null) {
                                    wrapper.cameraDevice.close();
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                if (wrapper.cameraHandler != null) {
                    wrapper.cameraHandler.post(new Runnable() {
                        public void run() {
                            wrapper.onError(null, CameraHelper.CameraError.Error_IO_Exception);
                            camera.close();
                        }
                    });
                }
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                if (wrapper.cameraHandler != null) {
                    wrapper.cameraHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            wrapper.onError(null, CameraHelper.CameraError.Error_Camera_Disconnected);
                            camera.close();
                        }
                    });
                }
            }

            @Override
            public void onClosed(CameraDevice camera) {
                // Reached after close() on each error path; both fields are cleared first, so the
                // wrapper holds no closed device or session when onCameraClosed runs.
                wrapper.cameraDevice = null;
                wrapper.captureSession = null;
                wrapper.onCameraClosed();
            }
        };

        try {
            // Device callbacks arrive on cameraHandler, while an immediate access or permission
            // failure is reported on the calling thread.
            cameraManager.openCamera(cameraId, deviceCallback, wrapper.cameraHandler);
        } catch (CameraAccessException | SecurityException e) {
            wrapper.onError(e, CameraHelper.CameraError.Error_Access_Exception);
        }
    }
}
