/*
 * Stand-in for the social networks' sign-in and share services, which can't be had here: Tencent
 * Weibo (open.t.qq.com, OAuth 1.0a request/access token and t/add), Sina Weibo (api.weibo.com
 * statuses/update), Kaixin001 (api.kaixin001.com records/add), Renren (api.renren.com share.share)
 * and Twitter (api.twitter.com xAuth access token and statuses/update, as twitter4j 4.0.7 calls them).
 * HTTPS on 127.0.0.1:443; the host names reach it through the JVM hosts file.
 *
 * OAuth 1.0a requests are checked for real (registered consumer, issued token, HMAC-SHA1 signature
 * over the request). The login pages are the WebView's and are not served: a test plays the user
 * who approves one with authorize (Tencent: gives the verifier for a request token) or grant
 * (OAuth 2: mints the access token the page's redirect carries, good for the API on the page's host;
 * graph.renren.com's serve api.renren.com). Shares need a token issued here.
 */
package stubs.social;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.StubServers;

/**
 * Serves the sign-in and share endpoints over HTTPS on local port 443, choosing a branch in handle
 * by Host header plus path. A test calls start once, then authorize or grant to act as the
 * approving user. Tokens issued by one endpoint are looked up by later ones through the shared
 * static maps. Each accepted share is appended to POSTS.
 */
public final class SocialServer {
    /** Consumer apps registered with the OAuth 1.0a services: key to secret. */
    static final Map<String, String> APPS = Map.of("YOUR_TENCENT_APP_KEY", "YOUR_TENCENT_APP_SECRET",
            "YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
    /** Twitter accounts: screen name to password. */
    static final Map<String, String> ACCOUNTS = new ConcurrentHashMap<>(Map.of("melrinex", "secret"));
    /** Accepted posts, each "host text". */
    public static final List<String> POSTS = Collections.synchronizedList(new ArrayList<String>());
    // OAuth 1.0a tokens are bound to the consumer they were issued to: "consumer-key token" to secret.
    static final Map<String, String> requestTokens = new ConcurrentHashMap<>();
    static final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    static final Map<String, String> verifiers = new ConcurrentHashMap<>(); // request token to verifier
    static final Map<String, String> grants = new ConcurrentHashMap<>(); // OAuth 2 token to host
    static final AtomicLong ids = new AtomicLong(1000);
    private static HttpsServer server;

    private SocialServer() {
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(StubServers.tls()));
            server.createContext("/", SocialServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "social-stub");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The user approves Tencent's authorize page for this request token; returns the verifier (oauth_verifier). */
    public static String authorize(String requestToken) {
        if (requestTokens.keySet().stream().noneMatch(k -> k.endsWith(" " + requestToken))) {
            throw new IllegalArgumentException("unknown request token " + requestToken);
        }
        String v = String.valueOf(100000 + Math.abs(UUID.randomUUID().hashCode() % 900000));
        verifiers.put(requestToken, v);
        return v;
    }

    /** The user approves an OAuth 2 login page of host; returns the access token its redirect carries. */
    public static String grant(String host) {
        String token = newToken();
        // A granted token here never expires and is never revoked, unlike Sina Weibo's OAuth 2
        // tokens, which carry a lifetime.
        grants.put(token, host);
        return token;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            String route = host + path;
            String token = p.get("oauth_token"), bound = p.get("oauth_consumer_key") + " " + token;
            if (route.equals("open.t.qq.com/cgi-bin/request_token")) {
                if (!signed(ex, host, path, p, "") || p.get("oauth_callback") == null) {
                    reply(ex, 401, "oauth_problem=signature_invalid");
                } else {
                    String t = newToken(), s = newToken();
                    requestTokens.put(p.get("oauth_consumer_key") + " " + t, s);
                    reply(ex, 200, "oauth_token=" + t + "&oauth_token_secret=" + s + "&oauth_callback_confirmed=true");
                }
            } else if (route.equals("open.t.qq.com/cgi-bin/access_token")) {
                String v = token == null ? null : verifiers.get(token);
                if (v == null || !v.equals(p.get("oauth_verifier")) || !signed(ex, host, path, p, requestTokens.get(bound))) {
                    reply(ex, 401, "oauth_problem=token_rejected");
                } else {
                    requestTokens.remove(bound);
                    verifiers.remove(token);
                    reply(ex, 200, issue(p, ""));
                }
            } else if (route.equals("api.twitter.com/oauth/access_token")) {
                String user = p.get("x_auth_username");
                if (!signed(ex, host, path, p, "") || user == null
                        || !p.get("x_auth_password").equals(ACCOUNTS.get(user))) {
                    reply(ex, 401, "Invalid user name or password");
                } else {
                    reply(ex, 200, issue(p, "&user_id=" + userId(user) + "&screen_name=" + user));
                }
            } else if (route.equals("open.t.qq.com/api/t/add")) {
                if (token == null || !signed(ex, host, path, p, accessTokens.get(bound))) {
                    reply(ex, 200, "{\"ret\":3,\"errcode\":3,\"msg\":\"check sign error\"}");
                } else {
                    reply(ex, 200, "{\"ret\":0,\"errcode\":0,\"msg\":\"ok\",\"data\":{\"id\":\"" + post(host, p.get("content"))
                            + "\",\"time\":" + System.currentTimeMillis() / 1000 + "}}");
                }
            } else if (route.equals("api.twitter.com/1.1/statuses/update.json")) {
                String status = p.get("status");
                // Twitter counts each link at its wrapped length, 23, whatever the link's own length.
                String counted = status == null ? null : status.replaceAll("https?://\\S+", "x".repeat(23));
                if (token == null || !signed(ex, host, path, p, accessTokens.get(bound))) {
                    reply(ex, 401, "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
                } else if (counted == null || counted.codePointCount(0, counted.length()) > 140) {
                    reply(ex, 403, "{\"errors\":[{\"code\":186,\"message\":\"Status is over 140 characters.\"}]}");
                } else {
                    SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
                    reply(ex, 200, "{\"id\":" + post(host, status) + ",\"text\":" + quote(status)
                            + ",\"created_at\":\"" + f.format(new Date()) + "\"}");
                }
            } else if (!route.equals("api.weibo.com/2/statuses/update.json") && !route.equals("api.kaixin001.com/records/add.json")
                    && !(route.equals("api.renren.com/restserver.do") && "share.share".equals(p.get("method")))) {
                reply(ex, 404, "{\"error\":\"no such method\"}");
            } else if (!host.equals(grants.get(p.get("access_token")))
                    && !(host.equals("api.renren.com") && "graph.renren.com".equals(grants.get(p.get("access_token"))))) {
                reply(ex, 401, "{\"error_code\":21332,\"error\":\"invalid_access_token\"}");
            } else if (host.equals("api.weibo.com")) {
                reply(ex, 200, "{\"id\":" + post(host, p.get("status")) + ",\"text\":" + quote(p.get("status")) + "}");
            } else if (host.equals("api.kaixin001.com")) {
                reply(ex, 200, "{\"rid\":\"" + post(host, p.get("content")) + "\"}");
            } else {
                reply(ex, 200, "{\"id\":" + post(host, p.get("comment") + " " + p.get("url")) + ",\"type\":6,\"url\":"
                        + quote(p.get("url")) + "}");
            }
        } catch (RuntimeException e) {
            reply(ex, 400, "{\"error\":" + quote(String.valueOf(e)) + "}");
        }
    }

    private static String issue(Map<String, String> p, String extra) {
        String t = newToken(), s = newToken();
        accessTokens.put(p.get("oauth_consumer_key") + " " + t, s);
        return "oauth_token=" + t + "&oauth_token_secret=" + s + extra;
    }

    private static long userId(String user) {
        return Math.abs((long) user.hashCode());
    }

    private static long post(String host, String text) {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("empty text");
        }
        POSTS.add(host + " " + text);
        return ids.incrementAndGet();
    }

    /** Query, form body and OAuth Authorization header parameters, decoded. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
            while (m.find()) {
                if (!m.group(1).equals("realm")) {
                    p.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
                }
            }
        }
        return p;
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** OAuth 1.0a HMAC-SHA1 check of the request, with the registered consumer's secret. */
    private static boolean signed(HttpExchange ex, String host, String path, Map<String, String> p, String tokenSecret) {
        String consumerSecret = APPS.get(p.get("oauth_consumer_key"));
        String signature = p.get("oauth_signature");
        // Twitter rejects a request whose oauth_timestamp is far from its clock. This check never
        // looks at oauth_timestamp or oauth_nonce, so an old or repeated signed request still
        // passes here.
        if (consumerSecret == null || tokenSecret == null || signature == null
                || !"HMAC-SHA1".equals(p.get("oauth_signature_method"))) {
            return false;
        }
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().equals("oauth_signature")) {
                sorted.put(encode(e.getKey()), encode(e.getValue()));
            }
        }
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            normalized.append(normalized.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        String base = ex.getRequestMethod().toUpperCase(Locale.ROOT) + "&" + encode("https://" + host + path) + "&"
                + encode(normalized.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8),
                    "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(signature);
        } catch (Exception e) {
            return false;
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json; charset=utf-8"
                : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
