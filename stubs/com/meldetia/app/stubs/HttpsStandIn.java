// Stand-in for the servers that the code names, on 127.0.0.1:443 (stubs/hosts points their names
// here; the build makes its certificate, target/stubs/server.p12, which the test JVM trusts):
// - resources.example, updates.example: the files of a folder it is given, FOLDER/<host>/<path>, 404 for
//   the rest, honouring a Range header with 206 and Content-Range;
// - app.membership.example/global-live/api/v1: a plain stand-in for the sign-in and billing service.
//   auth/login opens a session (a cookie), auth/logout ends it, me answers the session's account or
//   401; licences, trial, codes and orders answer unpaid or refused, never licensed; any other path
//   answers its method and path. Every answer is application/json.
package com.meldetia.app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HttpsStandIn {
    private static final String API = "/global-live/api/v1";
    private static final String COOKIE = "statify_global_session";
    private static final Map<String, JSONObject> SESSIONS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private HttpsStandIn() {}

    /**
     * Serves the given folder (null: no files) from now on, starting the server on first use. The
     * server and its folder are kept in the JVM's properties, so that each Robolectric sandbox, which
     * loads this class anew, reaches the one server that holds the port.
     */
    public static synchronized HttpsServer serve(File served) throws Exception {
        System.setProperty("stubs.served", served == null ? "" : served.getAbsolutePath());
        HttpsServer server = (HttpsServer) System.getProperties().get("stubs.server");
        if (server != null) return server;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(new File(System.getProperty("stubs.dir"), "server.p12"))) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":[0-9]+$", "");
                if (host.equals("app.membership.example")) membership(exchange);
                else file(exchange, host);
            } catch (Exception error) {
                throw new IOException(error);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.getProperties().put("stubs.server", server);
        return server;
    }

    private static void file(HttpExchange exchange, String host) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String served = System.getProperty("stubs.served", "");
        File file = served.isEmpty() || path.contains("..") ? null : new File(new File(served, host), path);
        // Only GET is served; a HEAD request gets 404 here, where an HTTP server answers it as it
        // answers GET.
        if (file == null || !file.isFile() || !exchange.getRequestMethod().equals("GET")) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length(), start = 0, end = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            // A suffix range such as bytes=-500 or a list of ranges is answered 416 here, while
            // HTTP lets a server serve such ranges or ignore the header and answer 200.
            Matcher bytes = Pattern.compile("bytes=([0-9]+)-([0-9]*)").matcher(range);
            if (!bytes.matches() || Long.parseLong(bytes.group(1)) >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            start = Long.parseLong(bytes.group(1));
            if (!bytes.group(2).isEmpty()) end = Math.min(end, Long.parseLong(bytes.group(2)));
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json" : "application/octet-stream");
        exchange.sendResponseHeaders(status, end - start + 1);
        try (RandomAccessFile input = new RandomAccessFile(file, "r"); OutputStream output = exchange.getResponseBody()) {
            input.seek(start);
            byte[] buffer = new byte[65536];
            for (long left = end - start + 1; left > 0; ) {
                int count = input.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (count < 0) break;
                output.write(buffer, 0, count);
                left -= count;
            }
        }
    }

    private static void membership(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String session = cookie != null && cookie.startsWith(COOKIE + "=") ? cookie.substring(COOKIE.length() + 1) : "";
        if (!path.startsWith(API + "/")) {
            answer(exchange, 404, new JSONObject().put("error", "not_found"));
            return;
        }
        String route = path.substring(API.length());
        if (route.equals("/auth/login") && method.equals("POST")) {
            byte[] random = new byte[32];
            RANDOM.nextBytes(random);
            String value = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            JSONObject account = new JSONObject().put("id", UUID.randomUUID().toString())
                .put("email", request.optString("email", ""));
            SESSIONS.put(value, account);
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + value + "; Path=/; HttpOnly");
            answer(exchange, 200, new JSONObject().put("account", account));
        } else if (route.equals("/auth/logout")) {
            SESSIONS.remove(session);
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; HttpOnly");
            answer(exchange, 200, new JSONObject().put("ok", true));
        } else if (route.equals("/me")) {
            JSONObject account = SESSIONS.get(session);
            if (account == null) answer(exchange, 401, new JSONObject().put("error", "unauthorized"));
            else answer(exchange, 200, new JSONObject().put("account", account));
        } else if (route.startsWith("/licenses")) {
            answer(exchange, 200, new JSONObject().put("licensed", false).put("status", "unpaid"));
        } else if (route.startsWith("/trial") || route.startsWith("/codes")) {
            answer(exchange, 403, new JSONObject().put("error", "refused"));
        } else if (route.startsWith("/orders")) {
            answer(exchange, 402, new JSONObject().put("status", "unpaid"));
        } else {
            answer(exchange, 200, new JSONObject().put("method", method).put("path", route));
        }
    }

    private static void answer(HttpExchange exchange, int status, JSONObject value) throws Exception {
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }
}
