package com.talbemex.capture.audio;

/**
 * Receives recorded audio from the AudioService's recorder thread.
 */
public interface AudioListener {
    /**
     * 16-bit PCM samples at the configured sample rate; only the first count entries are valid.
     * Called on the recorder thread; the array is reused for the next read.
     */
    void onAudioData(short[] samples, int count);
}
