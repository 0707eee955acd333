// Stand-in plumbing shared by the stand-in servers (the real servers can't be reached here); for tests only.
// Start them all with com.syvatix.stubs.StandIns.startAll().
package com.syvatix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import org.json.JSONException;
import org.json.JSONObject;

/** Base of the stand-in servers: HTTP plumbing, data loading, Base58, PNG and error helpers. */
abstract class StandInServer {
    private final HttpServer server;
    private final ExecutorService pool;
    private final int port;

    StandInServer() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        port = server.getAddress().getPort();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, getClass().getSimpleName());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Answers a request: a JSONObject/JSONArray (200 JSON) or byte[] (200 PNG); errors are thrown as ApiError. */
    abstract Object route(String method, List<String> path, Map<String, String> query, HttpExchange ex) throws Exception;

    final void open() { server.start(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public int port() { return port; }

    String origin() { return "http://127.0.0.1:" + port(); }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Object r;
            synchronized (this) {
                r = route(ex.getRequestMethod().toUpperCase(), segments(ex), query(ex), ex);
            }
            if (r instanceof byte[]) {
                type = "image/png";
                body = (byte[]) r;
            } else {
                body = r.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            status = e.status;
            body = e.toJson().toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            body = new ApiError(500, "INTERNAL", String.valueOf(e)).toJson().toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static List<String> segments(HttpExchange ex) {
        List<String> out = new ArrayList<>();
        for (String s : ex.getRequestURI().getRawPath().split("/")) {
            if (!s.isEmpty()) out.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    static String bodyText(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static JSONObject bodyJson(HttpExchange ex) throws IOException {
        String s = bodyText(ex).trim();
        if (s.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            throw new ApiError(400, "BAD_REQUEST", "Body is not a JSON object");
        }
    }

    static void method(String actual, String expected) {
        if (!actual.equals(expected)) throw new ApiError(405, "METHOD_NOT_ALLOWED", "Use " + expected);
    }

    static ApiError noRoute() { return new ApiError(404, "NOT_FOUND", "No such route"); }

    static String now() { return Instant.now().toString(); }

    /** String value or null when missing / JSON null (org.json's optString would answer "" or "null"). */
    static String str(JSONObject o, String key) {
        Object v = o == null ? null : o.opt(key);
        return v == null || v == JSONObject.NULL ? null : v.toString();
    }

    /** Reads JSON data file {@code name} from the classpath root, else from stubs/data/ under the working directory. */
    static JSONObject readData(String name) {
        try (InputStream in = StandInServer.class.getResourceAsStream("/" + name)) {
            return new JSONObject(in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : Files.readString(Path.of("stubs", "data", name)));
        } catch (IOException e) {
            throw new UncheckedIOException("Stand-in data " + name + " not found", e);
        } catch (JSONException e) {
            throw new IllegalStateException("Bad " + name, e);
        }
    }

    // ---- Base58 (Bitcoin alphabet, as used for Solana keys) ----
    private static final String B58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    static String base58(byte[] b) {
        StringBuilder sb = new StringBuilder();
        BigInteger n = new BigInteger(1, b), d = BigInteger.valueOf(58);
        while (n.signum() > 0) {
            BigInteger[] qr = n.divideAndRemainder(d);
            sb.append(B58.charAt(qr[1].intValue()));
            n = qr[0];
        }
        for (int i = 0; i < b.length && b[i] == 0; i++) sb.append('1');
        return sb.reverse().toString();
    }

    /** Decodes Base58; null when a character is outside the alphabet. */
    static byte[] unbase58(String s) {
        BigInteger n = BigInteger.ZERO;
        int zeros = 0;
        for (int i = 0; i < s.length(); i++) {
            int v = B58.indexOf(s.charAt(i));
            if (v < 0) return null;
            if (n.signum() == 0 && v == 0) zeros++;
            n = n.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(v));
        }
        byte[] mag = n.signum() == 0 ? new byte[0] : n.toByteArray();
        int skip = mag.length > 0 && mag[0] == 0 ? 1 : 0;
        byte[] out = new byte[zeros + mag.length - skip];
        System.arraycopy(mag, skip, out, zeros, mag.length - skip);
        return out;
    }

    // ---- PNG ----
    /** A w*h PNG filled with one RGB colour. */
    static byte[] png(int w, int h, int rgb) {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, p = 0; y < h; y++) {
            raw[p++] = 0; // filter: none
            for (int x = 0; x < w; x++) {
                raw[p++] = (byte) (rgb >> 16);
                raw[p++] = (byte) (rgb >> 8);
                raw[p++] = (byte) rgb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put(new byte[3]).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** Error answer: HTTP status and body {code, message[, currentPrice]}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;
        final Double currentPrice;

        ApiError(int status, String code, String message) { this(status, code, message, null); }

        ApiError(int status, String code, String message, Double currentPrice) {
            super(message);
            this.status = status;
            this.code = code;
            this.currentPrice = currentPrice;
        }

        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("code", code).put("message", getMessage());
                if (currentPrice != null) o.put("currentPrice", currentPrice.doubleValue());
                o.put("source", "stand-in").put("asOf", now());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return o;
        }
    }
}
