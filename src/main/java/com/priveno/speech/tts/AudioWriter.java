package com.priveno.speech.tts;

/**
 * Where TtsEngine plays synthesised speech.
 */
public interface AudioWriter {

    boolean isPlaying();

    /** Stops playback, dropping what is not played yet. */
    void stop();
}
