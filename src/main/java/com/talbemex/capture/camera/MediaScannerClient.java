package com.talbemex.capture.camera;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

/**
 * Client of the wrapper's media scanner connection. The wrapper scans nothing itself, so both
 * callbacks only log.
 */
class MediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
    final Camera2Wrapper wrapper;

    MediaScannerClient(Camera2Wrapper camera) {
        wrapper = camera;
    }

    @Override
    public void onMediaScannerConnected() {
        Log.i("MediaScannerClient", "Media scanner connected");
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.i("MediaScannerClient", "Scanned " + path);
    }
}
