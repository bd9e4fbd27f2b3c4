/*
 * Drives Robolectric's audio shadow. hear installs a source that returns the given level as every
 * sample and sleeps as long as real audio would take. waitUntil polls a condition from the test
 * thread.
 */
package ralbevel.android.snorerecorder;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Test helpers: a microphone that hears one level at about real speed, and waiting on threads. */
final class Microphone {
    static void hear(short level) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                pause(size / 2);
                // Writes each sample little-endian; stopping at i + 1 leaves an odd trailing byte
                // untouched.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = (byte) level;
                    data[i + 1] = (byte) (level >> 8);
                }
                return size;
            }

            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                pause(size);
                Arrays.fill(data, offset, offset + size, level);
                return size;
            }
        });
    }

    /** 8000 samples a second. */
    private static void pause(int samples) {
        try {
            // 8 samples per millisecond, so 1024 samples sleep 128 ms; an interruption ends the
            // sleep early and restores the flag.
            Thread.sleep(samples / 8);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void waitUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before the clock, so one that is already true returns at once;
        // otherwise it is polled every 20 ms.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
