package com.priveno.speech.tts;

/**
 * Plays the speech the native engine synthesises through its AudioWriter; it runs while the
 * writer plays.
 */
public class TtsEngine {

    private AudioWriter writer;

    public void setAudioWriter(AudioWriter writer) {
        this.writer = writer;
    }

    public void stop() {
        if (writer != null) {
            writer.stop();
        }
    }

    public boolean isRunning() {
        return writer != null && writer.isPlaying();
    }

    public void join() {
        while (isRunning()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
