package com.talbemex.capture.camera;

import android.os.Handler;
import android.util.Log;

/**
 * Runs after the frame tasks queued before it and drops whatever was queued after, so no frame
 * task of a stopped preview runs.
 */
class StopHandlerTask implements Runnable {
    final CameraTextureView view;
    final Handler handler;

    StopHandlerTask(CameraTextureView view, Handler handler) {
        this.view = view;
        this.handler = handler;
    }

    @Override
    public void run() {
        Log.i("StopHandlerTask", "Surf: background handler stopped for " + view);
        handler.removeCallbacksAndMessages(null);
    }
}
