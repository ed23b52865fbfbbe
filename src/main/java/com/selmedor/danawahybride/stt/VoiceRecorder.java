package com.selmedor.danawahybride.stt;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * Records 16-bit mono PCM from the microphone on its own thread and hands on the utterances in it:
 * one starts when the level rises above a threshold and ends after a spell of silence, after a
 * longest length, or on dismiss(). Lengths are counted in recorded audio.
 */
public class VoiceRecorder {

    public interface VoiceRecorderListener {
        void onVoiceStart();

        void onVoice(byte[] data, int size);

        void onVoiceEnd();
    }

    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int AMPLITUDE_THRESHOLD = 1500;
    private static final int SPEECH_TIMEOUT_MILLIS = 2000;
    private static final int MAX_SPEECH_LENGTH_MILLIS = 30 * 1000;

    private final VoiceRecorderListener listener;
    private volatile boolean running;
    private volatile boolean dismissed;

    public VoiceRecorder(VoiceRecorderListener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "VoiceRecorder").start();
    }

    /**
     * Stops recording; an utterance in progress is dropped, not ended.
     */
    public void stop() {
        running = false;
    }

    /**
     * Ends the utterance in progress, if any; recording goes on.
     */
    public void dismiss() {
        dismissed = true;
    }

    public int getSampleRate() {
        return SAMPLE_RATE;
    }

    private void record() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
        // Audio time since the utterance started, -1 outside one, and silence at its end.
        long voiceMillis = -1;
        long silenceMillis = 0;
        byte[] previous = null;
        try {
            audioRecord.startRecording();
            while (running) {
                byte[] buffer = new byte[bufferSize];
                int size = audioRecord.read(buffer, 0, bufferSize);
                if (size <= 0) {
                    break;
                }
                if (dismissed) {
                    dismissed = false;
                    if (voiceMillis >= 0) {
                        voiceMillis = -1;
                        listener.onVoiceEnd();
                    }
                }
                boolean hearing = isHearingVoice(buffer, size);
                if (voiceMillis < 0) {
                    if (!hearing) {
                        previous = Arrays.copyOf(buffer, size);
                        continue;
                    }
                    voiceMillis = 0;
                    silenceMillis = 0;
                    listener.onVoiceStart();
                    // The quiet buffer before goes first, so that the voice's soft onset is kept.
                    if (previous != null) {
                        listener.onVoice(previous, previous.length);
                        previous = null;
                    }
                }
                listener.onVoice(buffer, size);
                long millis = size / 2 * 1000L / SAMPLE_RATE;
                voiceMillis += millis;
                silenceMillis = hearing ? 0 : silenceMillis + millis;
                if (silenceMillis >= SPEECH_TIMEOUT_MILLIS || voiceMillis >= MAX_SPEECH_LENGTH_MILLIS) {
                    voiceMillis = -1;
                    listener.onVoiceEnd();
                }
            }
        } finally {
            audioRecord.stop();
            audioRecord.release();
        }
    }

    private static boolean isHearingVoice(byte[] buffer, int size) {
        for (int i = 0; i + 1 < size; i += 2) {
            int sample = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
            if (Math.abs(sample) > AMPLITUDE_THRESHOLD) {
                return true;
            }
        }
        return false;
    }
}
