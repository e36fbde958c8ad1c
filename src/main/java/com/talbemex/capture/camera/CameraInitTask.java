package com.talbemex.capture.camera;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Runs on the shared executor for each new helper. Creates the camera wrapper if none exists yet,
 * Camera2 when it is usable and Camera1 otherwise, then wires the helper to it on the main looper.
 * When the device has no usable camera or no permission, the helper's error path is taken instead.
 */
class CameraInitTask implements Runnable {
    final CameraHelper helper;

    CameraInitTask(CameraHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        CameraHelper.CameraError error = CameraHelper.CameraError.None;

        try {
            if (!CameraHelper.deviceHasCamera()) {
                error = CameraHelper.CameraError.Error_No_Cameras_Available;
            } else if (!CameraHelper.haveCameraPermission()) {
                error = CameraHelper.CameraError.Error_Access_Exception;
            } else if (CameraWrapperBase.get() == null) {
                // isCamera2Usable must run while no wrapper exists: it reaches Camera2Wrapper.get().
                synchronized (CameraInitTask.class) {
                    if (CameraWrapperBase.get() == null) {
                        if (Camera2Wrapper.isCamera2Usable()) {
                            Camera2Wrapper.create();
                        } else if (CameraWrapper.hasCamera()) {
                            CameraWrapper.create();
                        } else {
                            error = CameraHelper.CameraError.Error_No_Cameras_Available;
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.e("CameraInitTask", "Camera: init failed", e);
            error = CameraHelper.CameraError.Error_Camera_Not_Available;
        }

        final CameraHelper.CameraError result = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result != CameraHelper.CameraError.None) {
                    helper.notifyError(result);
                } else {
                    helper.initializeCameraObjects();
                }
            }
        });
    }
}
