package com.elvovia.ad.stub;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for the ad server and its script CDN (outside hosts), for the example and the tests.
 * An in-process HTTP server on 127.0.0.1 that serves a folder and records every request:
 * <ul>
 * <li>GET /ad (the ad request): the folder's ad.json, or the status/body set by setAdResponse;</li>
 * <li>GET /bc (beacons) and POST /error (error reports): 200 with no body, unless failBeacons
 * asked for failures;</li>
 * <li>any other path: the file of that name in the folder (media, images, the web-view script),
 * or 404.</li>
 * </ul>
 * In served .json, .js and .html files the text {@value #SERVER} is replaced by this server's base
 * URL, so an ad response can point its resources and trackers here.
 */
public final class AdServerStub {
    public static final String SERVER = "$SERVER";

    /** One recorded request. */
    public static final class Request {
        public final String method;
        /** The path and query, e.g. "/bc?a=app&tp=2". */
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " body=" + body);
        }
    }

    private final File folder;
    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private int adStatus = 200;
    private String adBody;
    private int beaconFailures;

    /** Starts serving {@code folder} on a free port of 127.0.0.1. */
    public AdServerStub(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** e.g. "http://127.0.0.1:40123", to be put in FiveAdConfig.serverUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The ad request is answered with this status and body; a null body serves ad.json again. */
    public synchronized void setAdResponse(int status, String body) {
        adStatus = status;
        adBody = body;
    }

    /** The next {@code count} beacons (GET /bc) are answered with 500. */
    public synchronized void failBeacons(int count) {
        beaconFailures = count;
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The recorded requests whose path starts with {@code prefix}. */
    public synchronized List<Request> requests(String prefix) {
        final List<Request> matching = new ArrayList<>();
        for (Request r : requests) {
            if (r.path.startsWith(prefix)) {
                matching.add(r);
            }
        }
        return matching;
    }

    /** Waits up to {@code timeoutMs} until at least {@code count} requests start with {@code prefix}. */
    public List<Request> await(String prefix, int count, long timeoutMs) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMs;
        List<Request> matching = requests(prefix);
        while (matching.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            matching = requests(prefix);
        }
        return matching;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getRawPath();
        final String query = exchange.getRequestURI().getRawQuery();
        final String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        int status = 200;
        byte[] reply = new byte[0];
        synchronized (this) {
            requests.add(new Request(exchange.getRequestMethod(), path + (query == null ? "" : "?" + query), body));
            if (path.equals("/ad")) {
                status = adStatus;
                reply = adBody != null ? adBody.getBytes(StandardCharsets.UTF_8) : read("ad.json");
            } else if (path.equals("/bc")) {
                if (beaconFailures > 0) {
                    beaconFailures--;
                    status = 500;
                }
            } else if (!path.equals("/error")) {
                reply = read(path.substring(1));
                if (reply == null) {
                    status = 404;
                }
            }
        }
        if (reply == null) {
            reply = new byte[0];
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private byte[] read(String name) throws IOException {
        final File file = new File(folder, name);
        if (!file.isFile()) {
            return null;
        }
        final byte[] bytes = Files.readAllBytes(file.toPath());
        if (name.endsWith(".json") || name.endsWith(".js") || name.endsWith(".html")) {
            return new String(bytes, StandardCharsets.UTF_8).replace(SERVER, baseUrl())
                    .getBytes(StandardCharsets.UTF_8);
        }
        return bytes;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
