/*
 * Part of the stand-ins for the servers the app talks to: their shared HTTP plumbing.
 */
package com.elrador.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Part of the stand-ins for the two servers the app talks to (see StandIns): the HTTP plumbing
 * both of them share - loopback servers, request parameters, JSON answers and multipart uploads.
 */
final class Web {

    private Web() {
    }

    /**
     * A server bound to 127.0.0.1 on the given port (0 picks a free one), run by daemon threads.
     */
    static HttpServer loopbackServer(int port, final String threadName) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setExecutor(daemonPool(threadName));
        return server;
    }

    static ExecutorService daemonPool(final String threadName) {
        final AtomicInteger count = new AtomicInteger();
        return Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, threadName + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
    }

    /** What a server does with one request. */
    interface Handling {
        void handle(HttpExchange exchange, Map<String, String> params) throws IOException;
    }

    /**
     * A handler that hands each request with its parameters on; a failure of its own is answered
     * 500, and the exchange is closed in any case.
     */
    static HttpHandler handler(final Handling handling) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    handling.handle(exchange, params(exchange));
                } catch (IOException e) {
                    // the client went away
                } catch (RuntimeException e) {
                    try {
                        sendError(exchange, 500, String.valueOf(e));
                    } catch (IOException ignored) {
                        // the client went away
                    }
                } finally {
                    exchange.close();
                }
            }
        };
    }

    static void stop(HttpServer server) {
        server.stop(0);
        if (server.getExecutor() instanceof ExecutorService) {
            ((ExecutorService) server.getExecutor()).shutdownNow();
        }
    }

    /**
     * The query parameters, and for a form POST also those of the body. A repeated name keeps
     * its first value; "name[]" lists are not used by these servers.
     */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        parseInto(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(exchange.getRequestMethod()) && type != null
                && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            parseInto(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parseInto(String encoded, Map<String, String> params) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!params.containsKey(name)) {
                params.put(name, value);
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return s;
        }
    }

    static long longParam(Map<String, String> params, String name, long defaultValue) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(value.trim());
            } catch (NumberFormatException e2) {
                return defaultValue;
            }
        }
    }

    static boolean boolParam(Map<String, String> params, String name) {
        String value = params.get(name);
        return value != null && (value.equalsIgnoreCase("true") || value.equals("1"));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Answers with a JSON object; "server_time" (seconds) is added to every answer, as the app
     * keeps its clock offset from it.
     */
    static void sendJson(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<String, Object>(body);
        answer.put("server_time", System.currentTimeMillis() / 1000);
        byte[] bytes = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, bytes);
    }

    static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        List<String> errors = new ArrayList<String>();
        errors.add(message);
        body.put("errors", errors);
        sendJson(exchange, status, body);
    }

    static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : (bytes.length == 0 ? -1 : bytes.length));
        if (!head && bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        }
        exchange.close();
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    // ---------------------------------------------------------------------------------------
    // multipart/form-data
    // ---------------------------------------------------------------------------------------

    /**
     * The parts of a multipart/form-data body: plain fields as text, file parts written to temp
     * files in the given folder (the caller moves or deletes them).
     */
    static final class Multipart {
        final Map<String, String> fields = new LinkedHashMap<String, String>();
        final Map<String, File> files = new LinkedHashMap<String, File>();
        final Map<String, String> fileNames = new LinkedHashMap<String, String>();

        void deleteFiles() {
            for (File f : files.values()) {
                f.delete();
            }
        }
    }

    /**
     * @return null when the request is not multipart/form-data or is cut short
     */
    static Multipart multipart(HttpExchange exchange, File tempDir) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = headerParam(type, "boundary");
        if (type == null || !type.toLowerCase().startsWith("multipart/form-data") || boundary == null) {
            return null;
        }
        Multipart result = new Multipart();
        InputStream in = new java.io.BufferedInputStream(exchange.getRequestBody(), 65536);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int[] fail = failure(delimiter);
        // The body opens with the delimiter minus its leading CRLF; preamble text is skipped.
        String line;
        do {
            line = readLine(in);
            if (line == null) {
                result.deleteFiles();
                return null;
            }
        } while (!line.startsWith("--" + boundary));
        if (line.equals("--" + boundary + "--")) {
            return result;
        }
        while (true) {
            Map<String, String> headers = new LinkedHashMap<String, String>();
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            if (line == null) {
                result.deleteFiles();
                return null;
            }
            String disposition = headers.get("content-disposition");
            String name = headerParam(disposition, "name");
            String fileName = headerParam(disposition, "filename");
            boolean complete;
            if (fileName != null) {
                File temp = File.createTempFile("upload", ".part", tempDir);
                try (OutputStream out = new java.io.BufferedOutputStream(new java.io.FileOutputStream(temp), 65536)) {
                    complete = copyUntil(in, out, delimiter, fail);
                }
                if (name != null && !result.files.containsKey(name)) {
                    result.files.put(name, temp);
                    result.fileNames.put(name, fileName);
                } else {
                    temp.delete();
                }
            } else {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                complete = copyUntil(in, out, delimiter, fail);
                if (name != null && !result.fields.containsKey(name)) {
                    result.fields.put(name, new String(out.toByteArray(), StandardCharsets.UTF_8));
                }
            }
            if (!complete) {
                result.deleteFiles();
                return null;
            }
            // After a delimiter: "--" closes the body, CRLF opens the next part.
            int a = in.read();
            int b = in.read();
            if (a == '-' && b == '-') {
                return result;
            }
            if (a != '\r' || b != '\n') {
                result.deleteFiles();
                return null;
            }
        }
    }

    /**
     * Copies bytes until the delimiter (which is consumed, not copied).
     *
     * @return false when the stream ended first
     */
    private static boolean copyUntil(InputStream in, OutputStream out, byte[] delimiter, int[] fail)
            throws IOException {
        int matched = 0;
        int b;
        while ((b = in.read()) != -1) {
            while (matched > 0 && delimiter[matched] != (byte) b) {
                // The bytes matched so far are the delimiter's own prefix: emit the part that can
                // no longer start a match.
                int keep = fail[matched - 1];
                out.write(delimiter, 0, matched - keep);
                matched = keep;
            }
            if (delimiter[matched] == (byte) b) {
                matched++;
                if (matched == delimiter.length) {
                    return true;
                }
            } else {
                out.write(b);
            }
        }
        return false;
    }

    /** Knuth-Morris-Pratt failure table: longest proper prefix that is also a suffix. */
    private static int[] failure(byte[] pattern) {
        int[] fail = new int[pattern.length];
        int k = 0;
        for (int i = 1; i < pattern.length; i++) {
            while (k > 0 && pattern[i] != pattern[k]) {
                k = fail[k - 1];
            }
            if (pattern[i] == pattern[k]) {
                k++;
            }
            fail[i] = k;
        }
        return fail;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                byte[] bytes = line.toByteArray();
                int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                return new String(bytes, 0, length, StandardCharsets.UTF_8);
            }
            line.write(b);
        }
        return line.size() > 0 ? new String(line.toByteArray(), StandardCharsets.UTF_8) : null;
    }

    /**
     * A parameter of a header value such as {@code form-data; name="file"; filename="a.jpg"}.
     */
    static String headerParam(String header, String param) {
        if (header == null) {
            return null;
        }
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(param)) {
                String value = p.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }
}
