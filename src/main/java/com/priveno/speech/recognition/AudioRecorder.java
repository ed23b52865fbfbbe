package com.priveno.speech.recognition;

import java.util.Arrays;

/**
 * Records from its AudioReader on its own thread: opens the reader at the sampling rate, calls
 * onStart, then onRecord for each buffer read (100 ms of samples) and onError when a read fails.
 * The reader is closed and onStop called when it ends, fails or the recording is cancelled.
 */
public class AudioRecorder {

    public interface RecorderListener {
        void onStart();

        void onRecord(short[] data);

        void onError(int error);

        void onStop();
    }

    private RecorderListener listener;
    private AudioReader reader;
    private int samplingRate = 16000;
    // The recording thread runs while it is this one; cancel clears it.
    private volatile Thread thread;

    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    public void setAudioReader(AudioReader reader) {
        this.reader = reader;
    }

    public void setSamplingRate(int samplingRate) {
        this.samplingRate = samplingRate;
    }

    public void start() {
        final AudioReader reader = this.reader;
        final RecorderListener listener = this.listener;
        final int rate = samplingRate;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                reader.open(rate);
                listener.onStart();
                short[] buffer = new short[rate / 10];
                while (thread == Thread.currentThread()) {
                    int n = reader.read(buffer);
                    if (n < 0) {
                        listener.onError(n);
                        break;
                    }
                    if (n == 0) {
                        break;
                    }
                    listener.onRecord(Arrays.copyOf(buffer, n));
                }
                reader.close();
                listener.onStop();
            }
        }, "AudioRecorder");
        thread = t;
        t.start();
    }

    public void cancel() {
        thread = null;
    }
}
