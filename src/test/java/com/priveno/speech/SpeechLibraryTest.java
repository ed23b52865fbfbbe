/*
 * Exercises the speech recognizer and the text-to-speech engine under Robolectric by feeding
 * scripted audio through AudioReader implementations and recording listener callbacks in shared
 * lists. Tests start and stop sessions, then idle the main looper so queued callbacks arrive
 * before the lists are checked. A square-wave reader checks energy reporting and cancelling, a
 * flite-synthesised phrase checks partial and n-best results, and a failing reader checks error
 * delivery. Separate tests cover Bluetooth SCO routing and the TTS run state.
 */
package com.priveno.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.priveno.speech.recognition.AudioReader;
import com.priveno.speech.recognition.SpeechRecognizer;
import com.priveno.speech.tts.TextToSpeech;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every test that loads the native engine is here: the library binds to one sandbox. */
@RunWith(RobolectricTestRunner.class)
public class SpeechLibraryTest {

    /** Two buffers of silence, then a loud square wave; or a read that fails. */
    static class Reader implements AudioReader {
        /**
         * When true, every read fails with -3 and writes no samples.
         */
        final boolean fails;
        /**
         * Volatile because the recognizer's thread increments it while the test thread polls it in
         * busy-wait loops.
         */
        volatile int reads;
        /**
         * Released by close, so a test can wait for the recognizer to let go of the reader.
         */
        final CountDownLatch closed = new CountDownLatch(1);

        Reader(boolean fails) {
            this.fails = fails;
        }

        public void open(int samplingRate) {
        }

        public int read(short[] buffer) {
            if (fails) return -3;
            // Worked through: reads 0 and 1 see reads++ < 2 and fill zeros; from read 2 on,
            // samples alternate +16000 and -16000, a square wave at half the sample rate.
            short amplitude = (short) (reads++ < 2 ? 0 : 16000);
            for (int i = 0; i < buffer.length; i++) buffer[i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
            try {
                // The 5 ms sleep keeps the reader from spinning, so a session reads at a modest
                // pace instead of as fast as the CPU allows.
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
            // Always reports a full buffer, so the recognizer never sees a short read from this
            // reader.
            return buffer.length;
        }

        public void close() {
            closed.countDown();
        }
    }

    /**
     * Filled by the listener in arrival order with the string ready, Integer energies and error
     * strings, which the assertions tell apart by position and cast.
     */
    final List<Object> events = new ArrayList<>();
    final List<String> partials = new ArrayList<>();
    final List<String[]> finals = new ArrayList<>();
    final List<int[]> confidences = new ArrayList<>();
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Asserting the load in setUp makes a missing native library fail every test at the same
        // point.
        assertTrue(SpeechRecognizer.initializeLibrary(app));
    }

    /**
     * Gets a recognizer for the given reader and points its listener at the shared lists; the same
     * lists collect every session of a test, so later assertions count across sessions.
     */
    SpeechRecognizer recognizer(AudioReader reader) {
        SpeechRecognizer sr = SpeechRecognizer.getInstance(reader);
        sr.setListener(new SpeechRecognizer.RecognizerListener() {
            public void onReady() { events.add("ready"); }
            public void onEnergyChanged(int energy) { events.add(energy); }
            public void onPartialResult(String result) { partials.add(result); }
            public void onFinalResultConf(String[] strResult, int[] intResult) {
                finals.add(strResult);
                confidences.add(intResult);
            }
            public void onError(int error, String reason) { events.add("error " + error); }
        });
        return sr;
    }

    @Test
    public void energyFollowsTheSamplesUntilStopped() throws Exception {
        Reader reader = new Reader(false);
        SpeechRecognizer sr = recognizer(reader);
        assertTrue(sr.startListening());
        while (reader.reads < 4) Thread.sleep(5);
        assertTrue(sr.isRunning());
        assertTrue(sr.getSentDataSizeSession() > 0);
        // Stop should close the reader, which the latch confirms within five seconds before the
        // run state is checked.
        assertTrue(sr.stopListening());
        assertTrue(reader.closed.await(5, TimeUnit.SECONDS));
        assertFalse(sr.isRunning());
        // join waits for the recognizer's thread, then idling the main looper delivers the
        // callbacks queued there before events is read.
        sr.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ready", events.get(0));
        // The second event is energy from the silent buffers, below 10; the last comes from the
        // square wave, above 80.
        assertTrue((Integer) events.get(1) < 10);
        assertTrue((Integer) events.get(events.size() - 1) > 80);

        // A second session on the same recognizer: waiting for four more reads proves it reads
        // again after the first stop.
        int reads = reader.reads;
        assertTrue(sr.startListening());
        while (reader.reads < reads + 4) Thread.sleep(5);
        sr.setListener(null); // energy queued before this is dropped on delivery
        // cancel returns true and leaves the recognizer not running at once, without a join.
        assertTrue(sr.cancel());
        assertFalse(sr.isRunning());
        shadowOf(Looper.getMainLooper()).idle();

        File folder = new File(app.getFilesDir(), "speech/rec");
        // setRecordingPath is expected to create the folder itself; nothing else in the test makes
        // it.
        sr.setRecordingPath(folder.getPath());
        assertTrue(folder.isDirectory());
    }

    @Test
    public void spokenPhraseGivesPartialsThenTheNBestOnStopAndNoneOnCancel() throws Exception {
        File wav = File.createTempFile("speech", ".wav");
        // Synthesises the phrase with the flite command line, so the test needs flite on the PATH;
        // waitFor blocks until the WAV file is written.
        new ProcessBuilder("flite", "-voice", "slt", "-t", "good morning", "-o", wav.getPath()).start().waitFor();
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        wav.delete();
        // Skips the standard 44-byte WAV header; the short view keeps the little-endian order set
        // on the byte buffer.
        final ShortBuffer speech = ((ByteBuffer) file.position(44)).asShortBuffer(); // 16 kHz mono
        final CountDownLatch closed = new CountDownLatch(1);
        SpeechRecognizer sr = recognizer(new AudioReader() {
            public void open(int samplingRate) {
            }

            public int read(short[] buffer) {
                // Hands out the phrase in buffer-sized pieces, the last one possibly shorter, then
                // 0 once the samples run out.
                int n = Math.min(buffer.length, speech.remaining());
                speech.get(buffer, 0, n);
                return n;
            }

            public void close() {
                closed.countDown();
            }
        });
        assertTrue(sr.startListening());
        // The recognizer closes the reader on its own before any stop call; up to 30 seconds are
        // allowed for the phrase to be processed.
        assertTrue(closed.await(30, TimeUnit.SECONDS));
        assertTrue(sr.stopListening());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(partials.isEmpty());
        assertEquals(1, finals.size());
        // Exactly one final result, whose best entry is the spoken phrase, with one confidence per
        // n-best entry.
        assertEquals("good morning", finals.get(0)[0]);
        assertEquals(finals.get(0).length, confidences.get(0).length);
        // The received-data count for the session exceeds the 12 characters of the phrase.
        assertTrue(sr.getRecvDataSizeSession() > "good morning".length());

        // Rewinding gives the second session the same phrase; cancelling right after start must
        // add no final result, so finals still holds one.
        speech.rewind();
        assertTrue(sr.startListening());
        assertTrue(sr.cancel());
        sr.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finals.size());
    }

    @Test
    public void failingReadCancelsTheRecorderAndReachesOnError() throws Exception {
        // Every read returns -3, and that code reaches onError unchanged as the last event, after
        // the recognizer has closed the reader by itself.
        Reader reader = new Reader(true);
        SpeechRecognizer sr = recognizer(reader);
        assertTrue(sr.startListening());
        assertTrue(reader.closed.await(5, TimeUnit.SECONDS));
        assertEquals("error -3", events.get(events.size() - 1));
        // cancel still answers true after a session ended by an error.
        assertTrue(sr.cancel());
    }

    @Test
    public void bluetoothSwitchesScoAndRestoresTheSpeakerphone() {
        // Bluetooth routing is tested on the recognizer from the no-argument getInstance, with no
        // reader or listener set.
        SpeechRecognizer sr = SpeechRecognizer.getInstance();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Enabled adapter and speakerphone on: checkBluetoothAndInit turns SCO on and the
        // speakerphone off, and releaseBluetooth reverses both.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        am.setSpeakerphoneOn(true);
        sr.checkBluetoothAndInit();
        assertTrue(am.isBluetoothScoOn());
        assertFalse(am.isSpeakerphoneOn());
        sr.releaseBluetooth();
        assertFalse(am.isBluetoothScoOn());
        assertTrue(am.isSpeakerphoneOn());

        // With the adapter off, releaseBluetooth still resets an in-call mode to normal and turns
        // SCO off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        am.setMode(AudioManager.MODE_IN_CALL);
        am.setBluetoothScoOn(true);
        sr.releaseBluetooth();
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(am.isBluetoothScoOn());
    }

    @Test
    public void textToSpeechIsRefusedWhileRunningUntilCancelled() {
        // The TTS engine has its own library load; a second playTTS while the first runs is
        // refused, cancel ends the run, and join waits for its thread.
        assertTrue(TextToSpeech.initializeLibrary(app));
        TextToSpeech tts = TextToSpeech.getInstance();
        assertTrue(tts.playTTS());
        assertFalse(tts.playTTS());
        assertTrue(tts.cancel());
        assertFalse(tts.isRunning());
        tts.join();
    }
}
