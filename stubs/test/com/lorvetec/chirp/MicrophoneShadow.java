/*
 * Stand-in for the microphone under Robolectric: replaces Robolectric's AudioRecord shadow, whose
 * minimum buffer size for 44.1 kHz stereo 16-bit is not a whole number of 4-byte frames. It answers
 * a frame-aligned size and plays the 16-bit samples that play() was handed; past their end a read
 * returns 0 shorts, as a recording that has ended.
 */
package com.lorvetec.chirp;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioRecord.class)
public class MicrophoneShadow {
    private static short[] audio = new short[0];
    private static int position = 0;

    public static synchronized void play(short[] samples) {
        audio = samples;
        position = 0;
    }

    @Implementation
    protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
        // 16-bit samples: bytes per sample x channels x sample rate / 4, a quarter second.
        return 2 * channelCount * sampleRateInHz / 4;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_short_array(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        synchronized (MicrophoneShadow.class) {
            int count = Math.min(sizeInShorts, audio.length - position);
            System.arraycopy(audio, position, audioData, offsetInShorts, count);
            position += count;
            return count;
        }
    }
}
