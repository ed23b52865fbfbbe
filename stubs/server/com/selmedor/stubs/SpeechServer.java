/*
 * Stand-in for Google's Speech-to-Text server, which can't be had here. It answers the v1 method
 * speech:recognize on this machine: it writes the request's LINEAR16 audio to a WAV file, has
 * Debian's pocketsphinx (pocketsphinx_continuous, US English model) recognise it, and answers the
 * transcript in the method's JSON shape ({} when nothing was recognised).
 */
package com.selmedor.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Takes POSTs at the recognize path on a loopback port the system picks; handle reads the request
 * and calls recognize, which wraps the audio in a WAV header and runs pocketsphinx_continuous on
 * it, then handle returns the collapsed text as one alternative.
 */
public class SpeechServer {

    public static final String RECOGNIZE_PATH = "/v1/speech:recognize";

    private final HttpServer server;

    public SpeechServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(RECOGNIZE_PATH, this::handle);
        server.start();
    }

    /** The address to give the app as its speech server setting, e.g. http://127.0.0.1:PORT */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{}");
            return;
        }
        JsonObject request = JsonParser.parseReader(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        // Google's service uses config fields such as encoding and languageCode, but this stub
        // reads only sampleRateHertz and treats the content as mono 16-bit audio whatever encoding
        // the request names.
        int rate = request.getAsJsonObject("config").get("sampleRateHertz").getAsInt();
        byte[] pcm = Base64.getDecoder().decode(request.getAsJsonObject("audio").get("content").getAsString());
        String transcript = recognize(pcm, rate);
        JsonObject response = new JsonObject();
        if (!transcript.isEmpty()) {
            JsonObject alternative = new JsonObject();
            alternative.addProperty("transcript", transcript);
            JsonArray alternatives = new JsonArray();
            alternatives.add(alternative);
            JsonObject result = new JsonObject();
            result.add("alternatives", alternatives);
            JsonArray results = new JsonArray();
            results.add(result);
            response.add("results", results);
        }
        send(exchange, 200, response.toString());
    }

    /** Runs pocketsphinx on the 16-bit mono audio and answers what it printed, one line per phrase. */
    private static String recognize(byte[] pcm, int rate) throws IOException {
        File wav = File.createTempFile("speech", ".wav");
        try {
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                    .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                    .putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
            try (OutputStream out = Files.newOutputStream(wav.toPath())) {
                out.write(header.array());
                out.write(pcm);
            }
            Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", wav.getPath())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return output.trim().replaceAll("\\s+", " ");
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            wav.delete();
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
