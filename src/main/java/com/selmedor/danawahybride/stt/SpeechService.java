/*
 * Buffers PCM bytes between startRecognizing and finishRecognizing under the service's lock, and
 * reports each chunk's loudness to the listeners as it arrives. finishRecognizing swaps out the
 * buffer and hands it to a single worker thread. The worker POSTs the audio as base64 LINEAR16
 * JSON with the sample rate and ko-KR, then gives each listener the transcript with isFinal true.
 * Clients bind, obtain the instance through from() and register listeners.
 */
package com.selmedor.danawahybride.stt;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selmedor.danawahybride.util.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Recognises utterances with Google's Speech-to-Text v1 REST method speech:recognize. It gathers
 * the audio of an utterance and, when it ends, posts it off the main thread and hands the
 * transcript on to its listeners as the final result. The server's address is the system property
 * speech.server.url.
 */
public class SpeechService extends Service {

    public interface SpeechListener {
        void onSpeechRecognized(String text, boolean isFinal);

        /**
         * The level of the audio given to the service, 0 (quiet) to 1 (full scale).
         */
        void onAudioLevel(float audioLevel);
    }

    private static final String RECOGNIZE_PATH = "/v1/speech:recognize";
    private static final String LANGUAGE_CODE = "ko-KR";

    private final SpeechBinder binder = new SpeechBinder();
    /**
     * Listeners can be added or removed while the recording and worker threads iterate over the
     * list, without any locking.
     */
    private final List<SpeechListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * With a single thread, recognitions are posted one at a time, in the order finishRecognizing
     * was called.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Guarded by this, together with sampleRate.
     */
    private ByteArrayOutputStream audio = new ByteArrayOutputStream();
    private int sampleRate;

    private class SpeechBinder extends Binder {
        SpeechService getService() {
            return SpeechService.this;
        }
    }

    public static SpeechService from(IBinder binder) {
        // Only the binder returned by this service's onBind casts; any other IBinder throws
        // ClassCastException.
        return ((SpeechBinder) binder).getService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // A queued recognition still runs, but no new work is accepted; a later finishRecognizing
        // throws RejectedExecutionException.
        executor.shutdown();
        super.onDestroy();
    }

    public void addListener(SpeechListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SpeechListener listener) {
        listeners.remove(listener);
    }

    public synchronized void startRecognizing(int sampleRate) {
        this.sampleRate = sampleRate;
        // Any audio gathered but not yet sent is discarded.
        audio = new ByteArrayOutputStream();
    }

    public void recognize(byte[] data, int size) {
        synchronized (this) {
            // Only the write is locked; the level computation below reads only data.
            audio.write(data, 0, size);
        }
        double sum = 0;
        for (int i = 0; i + 1 < size; i += 2) {
            // Samples are little-endian 16-bit: the low byte is masked to 0–255 and the high byte
            // is shifted with its sign; bytes 0x00, 0x80 give -32768. An odd trailing byte is
            // skipped.
            int sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
            sum += sample * sample;
        }
        // Root mean square in decibels of full scale, -60 dB and below read as 0.
        double decibels = 10 * Math.log10(sum / Math.max(1, size / 2) / (32768.0 * 32768.0));
        // E.g. samples all ±3277 (0.1 of full scale) give a power ratio of 0.01, which is -20 dB,
        // so level = 1 - 20/60 ≈ 0.67. Silence, or size 0, gives log10(0) = -infinity and level 0.
        float level = (float) Math.max(0, Math.min(1, 1 + decibels / 60));
        for (SpeechListener listener : listeners) {
            listener.onAudioLevel(level);
        }
    }

    public void finishRecognizing() {
        final byte[] data;
        final int rate;
        synchronized (this) {
            data = audio.toByteArray();
            rate = sampleRate;
            // Because a fresh stream is swapped in under the lock, audio that arrives during the
            // post goes to the next utterance.
            audio = new ByteArrayOutputStream();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // If post throws, "" remains the result, so listeners still get a final callback.
                String text = "";
                try {
                    text = post(data, rate);
                } catch (Exception e) {
                    AppLog.e("speech:recognize failed: " + e);
                }
                for (SpeechListener listener : listeners) {
                    // Listeners are called on the executor thread, not the main thread.
                    listener.onSpeechRecognized(text, true);
                }
            }
        });
    }

    private static String post(byte[] data, int rate) throws Exception {
        JsonObject config = new JsonObject();
        config.addProperty("encoding", "LINEAR16");
        // The rate stored at startRecognizing is used; LINEAR16 requires 16-bit little-endian PCM
        // bytes.
        config.addProperty("sampleRateHertz", rate);
        config.addProperty("languageCode", LANGUAGE_CODE);
        JsonObject content = new JsonObject();
        // NO_WRAP produces base64 without line breaks, as a single JSON string value.
        content.addProperty("content", Base64.encodeToString(data, Base64.NO_WRAP));
        JsonObject request = new JsonObject();
        request.add("config", config);
        request.add("audio", content);

        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty("speech.server.url", "https://speech.googleapis.com") + RECOGNIZE_PATH).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            JsonObject response;
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                // getInputStream throws IOException on an HTTP error status, so an error reaches
                // the catch in finishRecognizing instead of this parser.
                response = JsonParser.parseReader(in).getAsJsonObject();
            }
            // Each result holds its alternatives, the likeliest first.
            StringBuilder text = new StringBuilder();
            if (response.has("results")) {
                for (JsonElement result : response.getAsJsonArray("results")) {
                    // The first alternative of each result is appended in order with no separator;
                    // a response without "results" yields "".
                    text.append(result.getAsJsonObject().getAsJsonArray("alternatives").get(0)
                            .getAsJsonObject().get("transcript").getAsString());
                }
            }
            return text.toString().trim();
        } finally {
            connection.disconnect();
        }
    }
}
