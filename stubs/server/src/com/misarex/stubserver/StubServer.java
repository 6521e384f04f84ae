/*
 * Stands in for the shop's API server (FinalVarible.main, http://api.shop.example/api/1), which
 * cannot be reached here. It answers every path the app calls under /api/1 with the same JSON shapes,
 * keeps users, login codes, carts, addresses, orders and feedback in memory, is seeded with villages,
 * stores and goods from seed.txt, serves the goods pictures under /pic/, prints each SMS login code on
 * its standard output, and has one back-office path, POST /admin/set_order_status (id, status).
 */
package com.misarex.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Routes each request by path: /pic/ paths get PNG bytes, while /api/1/ paths and the admin path
 * go to Shop with one parameter map, filled from the query string first and then from the form
 * body, so a body value replaces a query value of the same name. A null reply becomes a 404
 * failure row, and a RuntimeException becomes a 500 failure row.
 */
public final class StubServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final HttpServer http;
    private final ExecutorService pool;
    private final Shop shop;

    private StubServer(HttpServer http, ExecutorService pool, Shop shop) {
        this.http = http;
        this.pool = pool;
        this.shop = shop;
    }

    /** Starts a server on 127.0.0.1 at port (0 = a free port) with fresh seeded data. */
    public static StubServer start(int port) {
        try {
            Shop shop = new Shop(readSeed());
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            });
            StubServer s = new StubServer(http, pool, shop);
            http.createContext("/", s::handle);
            http.setExecutor(pool);
            http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last login code sent to mobile, or null. */
    public String codeFor(String mobile) {
        return shop.codeFor(mobile);
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub API server at http://127.0.0.1:" + s.port() + " (API under /api/1)");
    }

    /** seed.txt: system property stubserver.seed, else stubs/server/seed.txt, else classpath /seed.txt. */
    private static List<String> readSeed() throws IOException {
        String prop = System.getProperty("stubserver.seed");
        Path file = Paths.get(prop != null ? prop : "stubs/server/seed.txt");
        if (prop != null || Files.isRegularFile(file)) {
            return Files.readAllLines(file, StandardCharsets.UTF_8);
        }
        try (InputStream in = StubServer.class.getResourceAsStream("/seed.txt")) {
            if (in == null) {
                throw new FileNotFoundException("seed.txt: not at " + file.toAbsolutePath() + " nor on the classpath");
            }
            return Arrays.asList(new String(readAll(in), StandardCharsets.UTF_8).split("\r?\n"));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/pic/")) {
                send(ex, 200, "image/png", Png.forPath(path));
                return;
            }
            Map<String, String> p = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
            Shop.Row reply = null;
            if (path.startsWith("/api/1/")) {
                reply = shop.call(path.substring("/api/1".length()), p);
            } else if (path.equals("/admin/set_order_status")) {
                reply = shop.setOrderStatus(p);
            }
            int code = reply == null ? 404 : 200;
            send(ex, code, "application/json; charset=utf-8",
                    GSON.toJson(reply == null ? Shop.fail("接口不存在") : reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    GSON.toJson(Shop.fail("服务器错误")).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Adds the pairs of a form-encoded (UTF-8) text to p. */
    private static void parse(String form, Map<String, String> p) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } else if (!pair.isEmpty()) {
                p.put(URLDecoder.decode(pair, "UTF-8"), "");
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
