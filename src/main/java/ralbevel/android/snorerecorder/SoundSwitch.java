/*
 * The loop runs on whatever thread calls run, so the listener is called on that thread, not the UI
 * thread. Because both fields are volatile, setBorderVolume and stop take effect at the next
 * buffer when called from another thread.
 */
package ralbevel.android.snorerecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Level monitor for the main screen. Reads the microphone until stop() is called and tells the
 * listener of each buffer whose loudest sample passes the border volume.
 */
public class SoundSwitch implements Runnable {
    public interface OnReachedVolumeListener {
        void onReachedVolume(short volume);
    }

    private static final int SAMPLE_RATE = 8000;
    private OnReachedVolumeListener mListener;
    // The slider starts at 5000, so the border does too.
    private volatile short mBorderVolume = 5000;
    /**
     * Nothing sets this back to true, so after stop an instance cannot run again; a new one is
     * needed.
     */
    private volatile boolean mIsRecording = true;

    public void setOnVolumeReachedListener(OnReachedVolumeListener listener) {
        mListener = listener;
    }

    public void setBorderVolume(short volume) {
        mBorderVolume = volume;
    }

    public void stop() {
        mIsRecording = false;
    }

    public void run() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // getMinBufferSize counts bytes and each 16-bit sample takes two, so a 1024-byte minimum
        // gives 512 samples, about 64 ms of sound.
        short[] buffer = new short[bufferSize / 2];
        audioRecord.startRecording();
        while (mIsRecording) {
            // A negative read, which is an error code, skips the loop below and leaves loudest at
            // 0.
            int read = audioRecord.read(buffer, 0, buffer.length);
            short loudest = 0;
            for (int i = 0; i < read; i++) {
                if (buffer[i] > loudest) loudest = buffer[i];
            }
            // Compared as AlarmActivity compares its samples, so the LED lights where it would record.
            if (loudest > mBorderVolume && mListener != null) {
                mListener.onReachedVolume(loudest);
            }
        }
        audioRecord.stop();
        audioRecord.release();
    }
}
