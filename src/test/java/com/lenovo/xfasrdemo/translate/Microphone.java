/*
 * Feeds every Robolectric AudioRecord from a shared byte budget that say sets and reads use up,
 * both under the class lock.
 */
package com.lenovo.xfasrdemo.translate;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The microphone for tests and examples: 16 kHz PCM in real time, loud while an utterance lasts,
 * silent after it. A recording that is not running reads nothing.
 */
public class Microphone {
    private static int speechBytes;

    public static void install() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // At 16 kHz and 2 bytes per sample, 32 bytes are one millisecond, so a
                    // 3200-byte read sleeps 100 ms, as long as its audio.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    return 0;
                }
                if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) return 0;
                int loud;
                synchronized (Microphone.class) {
                    loud = Math.min(size, speechBytes);
                    speechBytes -= loud;
                }
                for (int i = 0; i + 1 < size; i += 2) {
                    // Loud bytes form a square wave flipping between 8000 and -8000 every sample,
                    // written low byte first.
                    short sample = i < loud ? (short) ((i & 2) == 0 ? 8000 : -8000) : 0;
                    data[offset + i] = (byte) sample;
                    data[offset + i + 1] = (byte) (sample >> 8);
                }
                return size;
            }
        });
    }

    public static synchronized void say(int ms) {
        // say(500) sets 16000 bytes, replacing whatever was left rather than adding to it.
        speechBytes = ms * 32;
    }
}
