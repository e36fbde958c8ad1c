package com.talbemex.capture.camera;

import android.graphics.Point;
import android.util.Log;

/**
 * A task to ensure that the surface view transform is initialized.
 */

class TransformTask implements Runnable {

    /**
     * Strong reference, held for as long as the task is queued.
     */
    final CameraTextureViewBase view;

    TransformTask(final CameraTextureViewBase view) {
        this.view = view;
    }

    @Override
    public void run() {
        final CameraWrapperBase cameraObj   = CameraWrapperBase.get();
        Point previewSize = cameraObj != null ? cameraObj.getPreviewSizeAsPoint() : null;

        if (previewSize != null) {
            CameraTextureViewBase.updateTransform(view, previewSize.x, previewSize.y);
        } else {
            // No preview size yet, so retry the transform through the handler
            Log.i("CameraSurfaceView", "Surf: queueSetTransform()");
            // Removes earlier retries so that only one is queued, then posts a retry that reposts
            // this task.
            view.handler.removeMessages(CameraTextureViewBase.SurfaceHandler.Msg_Set_Transform);
            view.handler.obtainMessage(CameraTextureViewBase.SurfaceHandler.Msg_Set_Transform).sendToTarget();
        }
    }
}
