/*
 * Stand-in for the game's server (a game's server is not rebuilt): serves on 127.0.0.1, over HTTPS
 * with the key pair of the build's trust store, what the app calls. api/n_login gives each device
 * id a user id (cookie u_id) and answers JSON with menu_type; the version, token, segment-log,
 * code and purchase-error endpoints take what the app sends; a purchase result cannot be verified
 * here and is never answered with success. Files (sounds, images, movies, the game page) come from
 * stubs/server/www. Every request is kept, and a path's answer can be replaced.
 */
package jp.co.zenvovex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {

    public static class Request {
        public final String method;
        public final String path;
        public final String body;
        public final Map<String, List<String>> headers;

        Request(String method, String path, String body, Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.headers = headers;
        }

        /** A form field of the body, decoded. */
        public String param(String name) {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    private static class Answer {
        final int status;
        final byte[] body;
        final String contentType;

        Answer(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Answer> answers = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> userIds = new HashMap<>();
    private final Path www = Paths.get(System.getProperty("gameserver.www", "stubs/server/www"));
    private final HttpsServer server;

    public GameServer(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** What the app types as the server's address. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    /** Answers the path (without query) with this status and body from now on. */
    public void answer(String path, int status, String body) {
        answers.put(path, new Answer(status, body.getBytes(StandardCharsets.UTF_8), "application/json"));
    }

    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        synchronized (requests) {
            for (Request r : requests) {
                if (r.path.equals(path)) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Request request = new Request(exchange.getRequestMethod(), path, body, exchange.getRequestHeaders());
        requests.add(request);
        Answer answer = answers.get(path);
        if (answer == null) {
            answer = defaultAnswer(exchange, request);
        }
        exchange.getResponseHeaders().add("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private Answer json(String json) {
        return new Answer(200, json.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private Answer defaultAnswer(HttpExchange exchange, Request request) throws java.io.IOException {
        switch (request.path) {
            case "/api/n_login":
                String deviceId = request.param("u_id");
                if (deviceId == null || deviceId.isEmpty()) {
                    return new Answer(401, new byte[0], "application/json");
                }
                String userId;
                synchronized (userIds) {
                    userId = userIds.computeIfAbsent(deviceId, id -> String.valueOf(100001 + userIds.size()));
                }
                exchange.getResponseHeaders().add("Set-Cookie", "u_id=" + userId + "; Path=/");
                return json("{\"result\":\"ok\",\"menu_type\":1}");
            case "/api/last_android_version":
            case "/api/last_amazon_version":
                return json("{\"version\":\"2.8.4\"}");
            case "/api/google_purchase_result":
            case "/api/amazon_purchase_result":
                return json("{\"status\":1,\"error\":\"receipt not verified\"}");
            case "/api/google_purchase_error":
            case "/api/amazon_purchase_error":
                return json("{\"status\":0,\"result\":\"success\"}");
            case "/api/n_token":
            case "/api/segment_log":
            case "/api/code":
                return json("{\"result\":\"ok\"}");
        }
        Path file = www.resolve(request.path.equals("/") ? "index.html" : request.path.substring(1)).normalize();
        if (file.startsWith(www) && Files.isRegularFile(file)) {
            String type = Files.probeContentType(file);
            return new Answer(200, Files.readAllBytes(file), type == null ? "application/octet-stream" : type);
        }
        return new Answer(404, new byte[0], "text/plain");
    }

    /** Serves on the port of the first argument (8443 by default) until stopped. */
    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("game server on https://" + server.address() + "/");
    }
}
