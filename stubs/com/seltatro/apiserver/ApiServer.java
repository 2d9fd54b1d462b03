/*
 * Stand-in for the RuulaiTV API server, which cannot be had: a small HTTP server on 127.0.0.1.
 * POST <api>/login answers {"result":"done","session":...}, with "update":{"message","url"} while
 * an update is offered; POST <api>/log decodes the posted "details" (base64 JSON array) and keeps
 * the entries; GET /files/<name> serves the files of its folder (honouring "Range: bytes=N-") for
 * the downloads. Point the app at it with -Dseltatro.ruulaitv.api=<getApiAddress()>.
 */
package com.seltatro.apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiServer {
    private final HttpServer server;
    private final File root;
    private final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    private volatile JSONObject update;

    public ApiServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/login", this::login);
        server.createContext("/api/log", this::log);
        server.createContext("/files/", this::file);
        server.start();
    }

    public String getApiAddress() {
        return base() + "/api/";
    }

    public String getFileUrl(String name) {
        return base() + "/files/" + name;
    }

    /** From now on a login reply offers the file of this folder as an update. */
    public void offerUpdate(String message, String fileName) {
        try {
            update = new JSONObject().put("message", message).put("url", getFileUrl(fileName));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The log entries received so far (category, event, info). */
    public List<JSONObject> getLogs() {
        return logs;
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void login(HttpExchange exchange) throws IOException {
        try {
            JSONObject reply = new JSONObject().put("result", "done").put("session", UUID.randomUUID().toString());
            if (update != null) {
                reply.put("update", update);
            }
            answer(exchange, reply);
        } catch (Exception e) {
            answerError(exchange, e);
        }
    }

    private void log(HttpExchange exchange) throws IOException {
        try {
            String details = form(exchange).get("details");
            JSONArray entries = new JSONArray(new String(Base64.getMimeDecoder().decode(details), StandardCharsets.UTF_8));
            for (int i = 0; i < entries.length(); i++) {
                logs.add(entries.getJSONObject(i));
            }
            answer(exchange, new JSONObject().put("result", "done"));
        } catch (Exception e) {
            answerError(exchange, e);
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath().substring("/files/".length()));
        try (OutputStream out = exchange.getResponseBody()) {
            if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                // Sent without a length, as the download tasks need a Content-Length to go on.
                exchange.sendResponseHeaders(404, 0);
                out.write("not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            long from = 0;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
                from = Long.parseLong(range.substring(6, range.length() - 1));
            }
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, file.length() - from);
            try (InputStream in = new FileInputStream(file)) {
                in.skip(from);
                in.transferTo(out);
            }
        } catch (IOException e) {
            // The download tasks close the first connection after reading the length.
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        Map<String, String> params = new HashMap<>();
        for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, JSONObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void answerError(HttpExchange exchange, Exception e) throws IOException {
        try {
            answer(exchange, new JSONObject().put("error", String.valueOf(e.getMessage())));
        } catch (org.json.JSONException je) {
            throw new IOException(je);
        }
    }
}
