/*
 * Chooses a sample rate and buffer sizes for 16-bit PCM recording. configure() tries the candidate
 * rates in order and keeps the first one the device gives a minimum buffer size for. It then
 * derives the record buffer and notification sizes from that rate. The getters report meaningful
 * values only after configure() has returned true.
 */
package com.talbemex.capture.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

class AudioConfiguration {
    /**
     * Order is preference: 16000 is tried first, and later rates are used only when earlier ones
     * are rejected.
     */
    private static final int[] SAMPLE_RATES = {16000, 8000, 11025, 22050, 44100, 48000};
    private final int channelConfig;
    /**
     * Scales the record buffer to 2 * rate * bufferMultiplier bytes, which is bufferMultiplier
     * seconds of mono 16-bit samples.
     */
    private final int bufferMultiplier;
    private int[] sampleRates;

    private int notificationSize;

    private int sampleRate = 0;
    private int bufferSize;
    private int minBufferSize = 0;

    public AudioConfiguration(final int channelConfig, final int bufferMultiplier) {
        super();
        this.channelConfig = channelConfig;

        this.sampleRates = SAMPLE_RATES;

        this.bufferMultiplier = bufferMultiplier;
    }

    /**
     * Replaces the candidate list, which is tried in the given order. An empty array makes
     * configure() return false.
     */
    public void setSampleRates(final int[] sampleRates) {
        this.sampleRates = sampleRates;
    }

    /**
     * Gets the notification size computed by {@link #configure()}.
     *
     * @return - notification size
     */
    public int getNotificationSize() {
        return notificationSize;
    }

    /**
     * Gets the sample rate selected by {@link #configure()}.
     *
     * @return - int instance of the sample rate used.
     */
    public int getSampleRate() {
        return sampleRate;
    }

    public boolean configure() {
        // A channelConfig of 1 selects mono, and every other value selects stereo.
        final int channelConfiguration = channelConfig == 1
                ? AudioFormat.CHANNEL_IN_MONO
                : AudioFormat.CHANNEL_IN_STEREO;

        for (final int rate : sampleRates) {
            final int newBuffer = AudioRecord.getMinBufferSize(rate,
                    channelConfiguration,
                    AudioFormat.ENCODING_PCM_16BIT);
            // A general error ends the whole search at once instead of moving on to the next rate.
            if (newBuffer == AudioRecord.ERROR) {
                Log.e("AudioConfiguration", "Call to getMinBufferSize failed");
                return false;
            }
            // skip sample rates the device does not support
            else if (newBuffer != AudioRecord.ERROR_BAD_VALUE) {
                minBufferSize = newBuffer;
                sampleRate = rate;
                // At 16000 Hz with multiplier 1, the record buffer is 32000 bytes. It is used
                // whenever the device minimum is smaller; otherwise the larger device minimum
                // wins.
                final int recordBufferSize = 2 * rate * bufferMultiplier;
                if (newBuffer < recordBufferSize) {
                    bufferSize = recordBufferSize;
                } else {
                    bufferSize = newBuffer;
                }

                // Since bufferMultiplier is an int, this test holds only when it is zero or
                // negative. Otherwise the notification size is one eighth of the buffer, so 32000
                // bytes gives 4000.
                if ((float) 1 / 8 > bufferMultiplier) {
                    notificationSize = bufferMultiplier;
                } else {
                    notificationSize = (int) (bufferSize * (float) (1.0 / 8));
                }

                return true;
            }
        }
        // Reached when every rate returned ERROR_BAD_VALUE, or the list is empty.
        return false;
    }


    /**
     * Changes the stored rate only. The buffer and notification sizes keep the values configure()
     * derived.
     */
    public void setSampleRate(final int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    // the AudioFormat channel mask configure() selected from channelConfig
    int getChannelMask() {
        return channelConfig == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
    }
}
