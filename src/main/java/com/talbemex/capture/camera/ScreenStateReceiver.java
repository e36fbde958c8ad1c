package com.talbemex.capture.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * Stops the view's camera when the screen goes off and starts it again when the screen comes on,
 * through the view's handler. Only a view that has the camera attached is restarted.
 */
class ScreenStateReceiver extends BroadcastReceiver {
    private final WeakReference<CameraTextureViewBase> view;

    ScreenStateReceiver(CameraTextureViewBase surfaceView) {
        view = new WeakReference<>(surfaceView);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final CameraTextureViewBase surfaceView = view.get();
        if (surfaceView == null || intent == null) {
            return;
        }

        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            if (surfaceView.cameraRunning) {
                surfaceView.handler.sendEmptyMessage(CameraTextureViewBase.SurfaceHandler.Msg_Stop_Camera);
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            if (surfaceView.preparing && !surfaceView.cameraRunning) {
                surfaceView.handler.sendEmptyMessage(CameraTextureViewBase.SurfaceHandler.Msg_Start_Camera);
            }
        }
    }
}
