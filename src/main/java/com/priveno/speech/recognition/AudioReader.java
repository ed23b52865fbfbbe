package com.priveno.speech.recognition;

/**
 * A source of 16-bit mono samples. AudioRecorder reads it on its own thread: open, read until it
 * ends, fails or the recording is cancelled, then close.
 */
public interface AudioReader {

    void open(int samplingRate);

    /**
     * Fills the buffer from its start. Returns the number of samples read, 0 at the end, or a
     * negative error code when the read fails.
     */
    int read(short[] buffer);

    void close();
}
