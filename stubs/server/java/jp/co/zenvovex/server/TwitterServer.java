/*
 * Stand-in for the Twitter service (a sign-in service, not rebuilt): plain HTTP on 127.0.0.1,
 * speaking what the app's twitter4j client asks for. OAuth 1.0a sign-in (request token, the
 * authorization page, whose link signs the user in, and access token) and posts with an image
 * (statuses/update_with_media.json), each post kept with its text and image. A post whose access
 * token it does not know is answered 401.
 */
package jp.co.zenvovex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterServer {

    public static class Post {
        public final String text;
        public final byte[] image;

        Post(String text, byte[] image) {
            this.text = text;
            this.image = image;
        }
    }

    public final List<Post> posts = Collections.synchronizedList(new ArrayList<>());
    /** request token → its callback URL, then its verifier */
    private final Map<String, String> callbacks = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> verifiers = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> accessTokens = Collections.synchronizedMap(new HashMap<>());
    private final HttpServer server;

    public TwitterServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL that the app's setting (ZenvovexConfig.TWITTER_API_URL) takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Every signed-in account is signed out (its access token revoked). */
    public void revokeAll() {
        accessTokens.clear();
    }

    public void stop() {
        server.stop(0);
    }

    /** The OAuth parameters of the Authorization header and of a form body. */
    private static Map<String, String> oauthParameters(HttpExchange exchange, byte[] body) {
        Map<String, String> parameters = new HashMap<>();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    parameters.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null) {
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
            while (m.find()) {
                parameters.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> oauth = oauthParameters(exchange, body);
        int status = 200;
        String answer;
        String type = "text/plain";
        // A request token is issued whenever oauth_consumer_key is present, with no signature,
        // timestamp or nonce check, unlike Twitter, which refuses a request whose OAuth signature
        // does not verify.
        if (path.equals("/oauth/request_token") && oauth.containsKey("oauth_consumer_key")) {
            String token = UUID.randomUUID().toString();
            callbacks.put(token, oauth.get("oauth_callback"));
            answer = "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true";
        } else if (path.equals("/oauth/authorize") && callbacks.containsKey(query(exchange, "oauth_token"))) {
            String token = query(exchange, "oauth_token");
            String verifier = UUID.randomUUID().toString();
            verifiers.put(token, verifier);
            String link = callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier;
            type = "text/html; charset=utf-8";
            // The page has no sign-in form, only a link straight to the callback, unlike Twitter,
            // whose page asks the user to sign in and approve the app.
            answer = "<html><body><a id=\"allow\" href=\"" + link + "\">Authorize app</a></body></html>";
        } else if (path.equals("/oauth/access_token") && oauth.get("oauth_verifier") != null
                && oauth.get("oauth_verifier").equals(verifiers.remove(oauth.get("oauth_token")))) {
            String token = UUID.randomUUID().toString();
            accessTokens.put(token, "player");
            // Every access token names the same fixed account, unlike Twitter, which returns the
            // account that signed in.
            answer = "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&user_id=1&screen_name=player";
        } else if (path.equals("/1.1/statuses/update_with_media.json") && accessTokens.containsKey(oauth.get("oauth_token"))) {
            Post post = parsePost(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            posts.add(post);
            type = "application/json; charset=utf-8";
            // The tweet id is the count of posts so far and the creation time is fixed, unlike
            // Twitter.
            answer = "{\"id\":" + posts.size() + ",\"id_str\":\"" + posts.size() + "\",\"created_at\":\"Fri Dec 18 12:00:00 +0000 2026\","
                    + "\"text\":" + org.json.JSONObject.quote(post.text) + ",\"user\":{\"id\":1,\"screen_name\":\"player\","
                    + "\"created_at\":\"Fri Dec 18 12:00:00 +0000 2026\"}}";
        } else {
            status = 401;
            type = "application/json";
            answer = "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    /** The status text and the media[] file of a multipart/form-data body. */
    private static Post parsePost(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        String text = null;
        byte[] image = null;
        for (String part : raw.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            int end = part.endsWith("\r\n") ? part.length() - 2 : part.length();
            if (split + 4 > end) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, end);
            if (headers.contains("name=\"status\"")) {
                text = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            } else if (headers.contains("name=\"media[]\"")) {
                image = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return new Post(text, image);
    }
}
