/*
 * STAND-IN, not the real services: a plain HTTP server (started by DispatchServer, same JVM) that
 * plays two parts for the driver app:
 *   - the LOG SERVER: POST /nlds42/log with form fields (Logger.postLog sends source, date, text);
 *     every field is URL-decoded and appended with a timestamp to the log file (option
 *     --log-file, default target/logserver.log under the current directory); answers 200 "OK",
 *     which is all Logger.postLog checks.
 *   - the card PAYMENT PAGE: GET or POST /acq/pay (the "rurl" that the stand-in's stacqp answer
 *     gives; AcquiringActivity posts PaReq, TermUrl and MD to it) and /acq/term (the "termurl").
 *     It never takes money: a POST is answered with 302 to the failure address
 *     (AcquiringConstants.FAILURE_URL unless --failure-url is given), a GET with a small page
 *     whose meta refresh goes there. The payment is then booked as not paid.
 */
package org.quavilia.taxi42.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

final class HttpStub {

    static final String LOG_PATH = "/nlds42/log";
    static final String PAY_PATH = "/acq/pay";
    static final String TERM_PATH = "/acq/term";

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static Path logFile;

    static void start(InetAddress bind, int port, Path logFilePath) throws IOException {
        logFile = logFilePath.toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress(bind, port), 0);
        server.createContext(LOG_PATH, HttpStub::log);
        server.createContext(PAY_PATH, HttpStub::pay);
        server.createContext(TERM_PATH, HttpStub::pay);
        server.createContext("/", ex -> send(ex, 404, "text/plain", "stand-in: no such page"));
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "http");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private static void log(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "text/plain", "POST only");
            return;
        }
        Map<String, String> form = form(ex);
        StringBuilder entry = new StringBuilder("=== ").append(LocalDateTime.now().format(STAMP))
                .append(" from ").append(ex.getRemoteAddress().getAddress().getHostAddress()).append('\n');
        for (Map.Entry<String, String> e : form.entrySet()) {
            String v = e.getValue();
            entry.append(e.getKey()).append(v.contains("\n") ? ":\n" : ": ").append(v).append(v.endsWith("\n") ? "" : "\n");
        }
        synchronized (HttpStub.class) {
            Files.createDirectories(logFile.getParent());
            Files.writeString(logFile, entry, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        String text = form.getOrDefault("text", "");
        DispatchServer.log("http POST " + LOG_PATH + " source=" + form.get("source") + " date=" + form.get("date")
                + " text=" + text.length() + " chars -> 200, appended to " + logFile);
        send(ex, 200, "text/plain", "OK");
    }

    private static void pay(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String md = form.get("MD");
        DispatchServer.paymentSeen(md);
        String path = ex.getRequestURI().getPath();
        String failure = DispatchServer.failureUrl;
        if ("POST".equals(ex.getRequestMethod())) {
            DispatchServer.log("http POST " + path + " MD=" + md + " PaReq=" + form.get("PaReq") + " TermUrl=" + form.get("TermUrl")
                    + " -> 302 " + failure + " (not paid)");
            ex.getResponseHeaders().set("Location", failure);
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        }
        DispatchServer.log("http GET " + path + " -> page refreshing to " + failure + " (not paid)");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta http-equiv=\"refresh\" content=\"1;url=" + failure + "\">"
                + "<title>Оплата картой (стенд)</title></head><body>"
                + "<div id=\"mainLogo\">Стенд оплаты</div>"
                + "<p>Это страница-заглушка платёжного шлюза. Платёж не проведён.</p>"
                + "<input id=\"iTEXT\" type=\"text\" value=\"\">"
                + "<p><a href=\"" + failure + "\">Вернуться</a></p>"
                + "<div id=\"footer\">stand-in</div></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html);
    }

    /** Query string and, for a POST, an application/x-www-form-urlencoded body, URL-decoded. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> f = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) decode(q, f);
        if ("POST".equals(ex.getRequestMethod())) {
            try (InputStream in = ex.getRequestBody()) {
                decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), f);
            }
        }
        return f;
    }

    private static void decode(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) { // a stray "%": keep it as it came
                into.put(k, v);
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
