package com.priveno.speech.recognition;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * The default AudioReader: the microphone through AudioRecord, 16-bit mono. A record that can't
 * be set up (no permission, no microphone) is not started, so its first read fails.
 */
public class AudioSource implements AudioReader {

    private AudioRecord record;

    @Override
    public void open(int samplingRate) {
        int size = AudioRecord.getMinBufferSize(samplingRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, samplingRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(size, samplingRate / 5));
        if (record.getState() == AudioRecord.STATE_INITIALIZED) {
            record.startRecording();
        }
    }

    @Override
    public int read(short[] buffer) {
        return record.read(buffer, 0, buffer.length);
    }

    @Override
    public void close() {
        if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            record.stop();
        }
        record.release();
    }
}
