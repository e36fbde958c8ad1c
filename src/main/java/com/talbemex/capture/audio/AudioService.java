package com.talbemex.capture.audio;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bound service that runs audio recording on a separate thread and passes the recorded data to
 * the registered listeners.
 */
public class AudioService extends Service {
    private AudioRecordThread recorder;
    private AudioConfiguration configuration;

    /**
     * Synchronized because binder calls add and remove listeners while the recording thread is
     * given this same list.
     */
    private final List<AudioListener> listeners = Collections.synchronizedList(new ArrayList<AudioListener>());

    private final IBinder binder = new AudioServiceClientBinder();

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    /**
     * This class acts as the client for binding to the audio service.
     */
    public class AudioServiceClientBinder extends Binder {

        /**
         * Attaches a listener for audio recorder events which are passed in through the provided
         * listener instance.
         *
         * @param listener
         *         - the {@link AudioListener} passed in from the app.
         */
        public void addListener(final AudioListener listener) {
            listeners.add(listener);
        }

        /**
         * Reports State_UNINITIALIZED whenever no recorder exists, including after release().
         */
        public AudioState getAudioState() {
            if (recorder != null) {
                return recorder.getState();
            }

            return AudioState.State_UNINITIALIZED;
        }

        /**
         * If configure() fails, no configuration is stored and no thread is started. On success, a
         * new recorder thread is started right away, and the one from an earlier call is released.
         */
        public boolean initialize(final AudioConfiguration audioConfiguration) {
            if (audioConfiguration.configure()) {
                configuration = audioConfiguration;
                if (recorder != null) {
                    recorder.release();
                }
                startRecorder(AudioService.this);
                return true;
            }

            return false;
        }

        /**
         * Drops every listener as well, so clients must add them again after the next
         * initialize().
         */
        public void release() {
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }

            listeners.clear();
        }

        public void removeListener(final AudioListener listener) {
            listeners.remove(listener);
        }

        /**
         * Starts recording audio, creating the recording thread first if needed.
         */
        public void startRecording() {
            // The thread is built from the configuration stored by a successful initialize(), so
            // that call should have come first.
            if (recorder == null) {
                startRecorder(AudioService.this);
            }
            recorder.startRecording();
        }

        public void stopRecording() {
            if (recorder != null) {
                recorder.stopRecording();
            }
        }
    }

    /**
     * The thread receives the shared listener list itself, not a copy, so later addListener and
     * removeListener calls reach the running recorder.
     */
    static void startRecorder(final AudioService service) {
        service.recorder = new AudioRecordThread(service.configuration, service.listeners);
        service.recorder.start();
    }

    enum AudioState {
        State_UNINITIALIZED,
        State_INITIALIZED,
        State_RECORD,
        State_RECORDING,
        State_STOP,
        State_STOPPED,
        State_RESET,
        State_DESTROY,
        State_DESTROYED
    }
}
