/*
 * LoopbackServer: a local stand-in for the two outside servers the app calls by fixed host names:
 *  - the online text-to-speech service (translate.google.com): GET /translate_tts, answered with
 *    speech made by Debian's espeak-ng;
 *  - the licence/payment library's server (wikibazaar.ir): GET /, GET /api/products,
 *    GET /payment, GET|POST /payment/verifyOnDevice and POST /Activation.aspx.
 * It listens on loopback port 80 (127.0.0.1:80) for the start and the tests; the host names are
 * pointed at it with -Djdk.net.hosts.file=stubs/hosts, the app's URLs are not changed.
 * Billing here is never paid and the licence server always answers "DeActive".
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public final class LoopbackServer {
    private static final List<String> TTS_REQUESTS = Collections.synchronizedList(new ArrayList<>());
    private static HttpServer server;
    private static ExecutorService executor;

    private LoopbackServer() {}

    /** Binds 127.0.0.1:80 once per JVM; if the port is already bound, treats it as running. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
            s.createContext("/", LoopbackServer::handle);
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "loopback-server");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(executor);
            // the JDK's dispatcher thread inherits daemon status from the thread that calls start()
            Thread starter = new Thread(s::start, "loopback-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (BindException e) {
            // already running (this class in another classloader, or another process)
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("cannot start loopback server", e);
        }
    }

    /** Stops the server (if this copy started it); start() works again afterwards. */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    /** The decoded q values of /translate_tts requests received so far, in order. */
    public static List<String> ttsRequests() {
        return TTS_REQUESTS;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/translate_tts") && method.equals("GET")) {
                String text = q.get("q");
                if (text == null || text.isEmpty()) {
                    send(ex, 400, "text/plain; charset=utf-8", "missing q");
                    return;
                }
                TTS_REQUESTS.add(text);
                send(ex, 200, "audio/wav", speak(text));
            } else if (path.equals("/") && method.equals("GET")) {
                send(ex, 200, "text/plain; charset=utf-8", "ok");
            } else if (path.equals("/api/products") && method.equals("GET")) {
                String product = product(q.get("package"));
                if (product == null) send(ex, 404, "application/json; charset=utf-8", "{\"error\":\"not found\"}");
                else send(ex, 200, "application/json; charset=utf-8", "{\"data\": " + product + "}");
            } else if (path.equals("/payment") && method.equals("GET")) {
                String product = product(q.get("package"));
                String info = product == null ? "" : "<p>" + esc(field(product, "name")) + "</p><p>"
                        + esc(field(product, "price")) + " تومان</p>";
                send(ex, 200, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><title>درگاه پرداخت"
                        + "</title></head><body><h1>درگاه پرداخت</h1>" + info
                        + "<form method=\"post\" action=\"/payment/verifyOnDevice\"><button type=\"submit\">پرداخت"
                        + "</button></form><a href=\"/payment/verifyOnDevice\">بازگشت</a></body></html>");
            } else if (path.equals("/payment/verifyOnDevice") && (method.equals("GET") || method.equals("POST"))) {
                send(ex, 200, "text/html; charset=utf-8",
                        "<html><body>{\"activationCode\":-1,\"message\":\"پرداخت انجام نشد\"}</body></html>");
            } else if (path.equals("/Activation.aspx") && method.equals("POST")) {
                send(ex, 200, "text/plain; charset=utf-8", "DeActive");
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found");
            }
        } catch (RuntimeException | IOException e) {
            if (ex.getResponseCode() < 0) send(ex, 500, "text/plain; charset=utf-8", "error: " + e);
        } finally {
            ex.close();
        }
    }

    private static byte[] speak(String text) throws IOException {
        Process p = new ProcessBuilder("espeak-ng", "-v", "en-us", "--stdout", "--", text)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] wav;
        try (InputStream in = p.getInputStream()) {
            wav = in.readAllBytes();
        }
        try {
            p.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // espeak-ng streams with placeholder sizes in the header; write the real ones.
        if (wav.length >= 44 && new String(wav, 36, 4, StandardCharsets.US_ASCII).equals("data")) {
            putInt(wav, 4, wav.length - 8);
            putInt(wav, 40, wav.length - 44);
        }
        return wav;
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >>> (8 * i));
    }

    /** The JSON object text of a package in stubs/products.json, or null. */
    private static String product(String pkg) throws IOException {
        if (pkg == null) return null;
        String json = Files.readString(Path.of("stubs", "products.json"), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"" + Pattern.quote(pkg) + "\"\\s*:\\s*\\{").matcher(json);
        if (!m.find()) return null;
        int start = m.end() - 1, depth = 0;
        boolean inString = false;
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') inString = true;
            else if (c == '{') depth++;
            else if (c == '}' && --depth == 0) return json.substring(start, i + 1);
        }
        return null;
    }

    private static String field(String obj, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-0-9.]+)").matcher(obj);
        return !m.find() ? "" : m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            map.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
