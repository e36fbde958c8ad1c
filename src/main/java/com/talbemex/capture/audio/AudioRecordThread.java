package com.talbemex.capture.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.List;

/**
 * Owns the AudioRecord and the thread that reads it. Requests (startRecording, stopRecording,
 * release) set a requested state that the thread carries out: State_RECORD becomes
 * State_RECORDING, State_STOP becomes State_STOPPED and State_DESTROY becomes State_DESTROYED.
 * Not a Thread itself, because Thread.getState() is final.
 */
class AudioRecordThread implements Runnable {
    private static final String TAG = "AudioRecordThread";

    private final AudioConfiguration configuration;
    private final List<AudioListener> listeners;
    private final Thread thread;
    private final Object lock = new Object();
    private volatile AudioService.AudioState state = AudioService.AudioState.State_UNINITIALIZED;

    /**
     * The listener list is used as given, so later changes to it reach the running thread.
     */
    AudioRecordThread(final AudioConfiguration configuration, final List<AudioListener> listeners) {
        this.configuration = configuration;
        this.listeners = listeners;
        this.thread = new Thread(this, TAG);
    }

    void start() {
        thread.start();
    }

    AudioService.AudioState getState() {
        return state;
    }

    void startRecording() {
        request(AudioService.AudioState.State_RECORD);
    }

    void stopRecording() {
        request(AudioService.AudioState.State_STOP);
    }

    /**
     * The thread stops recording and frees the AudioRecord before it ends.
     */
    void release() {
        request(AudioService.AudioState.State_DESTROY);
        thread.interrupt();
    }

    private void request(final AudioService.AudioState requested) {
        synchronized (lock) {
            // A destroyed or destroying recorder takes no further requests.
            if (state != AudioService.AudioState.State_DESTROY && state != AudioService.AudioState.State_DESTROYED) {
                state = requested;
            }
            lock.notifyAll();
        }
    }

    @Override
    public void run() {
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    configuration.getSampleRate(),
                    configuration.getChannelMask(),
                    AudioFormat.ENCODING_PCM_16BIT,
                    configuration.getBufferSize());
        } catch (IllegalArgumentException | SecurityException e) {
            Log.e(TAG, "Audio recorder could not be created", e);
        }

        if (record == null || record.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "Audio recorder is not initialized");
            if (record != null) {
                record.release();
            }
            state = AudioService.AudioState.State_UNINITIALIZED;
            return;
        }

        synchronized (lock) {
            // A request made before the recorder existed is kept.
            if (state == AudioService.AudioState.State_UNINITIALIZED) {
                state = AudioService.AudioState.State_INITIALIZED;
            }
        }

        // notificationSize is in bytes; two bytes per 16-bit sample.
        final short[] samples = new short[Math.max(1, configuration.getNotificationSize() / 2)];
        try {
            while (true) {
                AudioService.AudioState current;
                synchronized (lock) {
                    current = state;
                    if (current == AudioService.AudioState.State_RECORD) {
                        record.startRecording();
                        state = current = AudioService.AudioState.State_RECORDING;
                    } else if (current == AudioService.AudioState.State_STOP) {
                        record.stop();
                        state = current = AudioService.AudioState.State_STOPPED;
                    } else if (current == AudioService.AudioState.State_DESTROY) {
                        break;
                    } else if (current != AudioService.AudioState.State_RECORDING) {
                        lock.wait();
                        continue;
                    }
                }

                if (current == AudioService.AudioState.State_RECORDING) {
                    final int count = record.read(samples, 0, samples.length);
                    if (count > 0) {
                        deliver(samples, count);
                    } else if (count < 0) {
                        Log.e(TAG, "Audio read failed: " + count);
                        stopRecording();
                    }
                }
            }
        } catch (InterruptedException e) {
            // released
        } catch (IllegalStateException e) {
            Log.e(TAG, "Audio recorder failed", e);
        } finally {
            if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                record.stop();
            }
            record.release();
            state = AudioService.AudioState.State_DESTROYED;
        }
    }

    private void deliver(final short[] samples, final int count) {
        synchronized (listeners) {
            for (AudioListener listener : listeners) {
                try {
                    listener.onAudioData(samples, count);
                } catch (Exception e) {
                    // one failing listener does not stop the others
                }
            }
        }
    }
}
