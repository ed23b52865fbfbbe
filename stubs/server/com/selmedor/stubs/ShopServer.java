/*
 * Stand-in for the shop's server, which can't be had here. It serves on this machine the
 * special-price list from a JSON file that it is given, the thumbnail image files beside that file,
 * and takes push token registrations, keeping the tokens so that a run can read them back.
 */
package com.selmedor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShopServer {

    public static final String SPECIAL_PRICE_PATH = "/api/widget/specialPrice";
    public static final String PUSH_REGISTER_PATH = "/api/push/register";

    private final HttpServer server;
    private final File listFile;
    private final List<String> tokens = new CopyOnWriteArrayList<>();

    /** Serves listFile as the special-price list and the files of its folder as images. */
    public ShopServer(File listFile) throws IOException {
        this.listFile = listFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the app as its shop server setting, e.g. http://127.0.0.1:PORT */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<String> registeredTokens() {
        return tokens;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (PUSH_REGISTER_PATH.equals(path) && "POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                if (pair.startsWith("token=")) {
                    tokens.add(URLDecoder.decode(pair.substring(6), "UTF-8"));
                }
            }
            send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = SPECIAL_PRICE_PATH.equals(path) ? listFile : new File(listFile.getParentFile(), path);
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
