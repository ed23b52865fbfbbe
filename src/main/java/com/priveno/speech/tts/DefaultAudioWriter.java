/*
 * Wraps one streaming AudioTrack (16 kHz, mono, 16-bit PCM), reports whether it is playing, and
 * stops it by pausing and flushing so that queued samples are dropped.
 */
package com.priveno.speech.tts;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * The default AudioWriter: an AudioTrack streaming 16-bit mono at 16 kHz.
 */
public class DefaultAudioWriter implements AudioWriter {

    private static final int RATE = 16000;

    /**
     * The buffer is at least RATE / 5 bytes: 16000 / 5 = 3200 bytes, or 1600 two-byte samples,
     * which is 100 ms of audio; a larger platform minimum wins.
     */
    private final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE,
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
            Math.max(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), RATE / 5), AudioTrack.MODE_STREAM);

    @Override
    public boolean isPlaying() {
        return track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    @Override
    public void stop() {
        // flush only discards data on a paused or stopped track, so pause comes first; a track
        // that is not playing is left as it is.
        if (isPlaying()) {
            track.pause();
            track.flush();
        }
    }
}
