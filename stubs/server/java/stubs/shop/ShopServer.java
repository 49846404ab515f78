/*
 * Stands in for the app's shop servers (www.clientid.example, shop-search.example,
 * www.shop-server.example, www.shopserver.example), which can't be had: client ids, product
 * search over the catalogue in stubs/shop-data/products.tsv with served thumbnails, version check
 * and package download, event uploads (browse, bookmark, share), feedback, comments and link
 * shortening. HTTP on 127.0.0.2:80 and HTTPS on 127.0.0.2:443 (each event keeps the scheme it
 * came by); the host names reach it through stubs/hosts. Query and form values are URL-decoded,
 * as by a web server; those the app sends Base64 encoded are then decoded too.
 */
package stubs.shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.StubServers;

public final class ShopServer {
    /** Every request the app made of the shop: "event" (last path segment) plus its decoded fields. */
    public static final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<>());
    /** Links kept by convertURL; short link n redirects to links.get(n - 1). */
    public static final List<String> links = Collections.synchronizedList(new ArrayList<>());
    /** The newest version the update server offers, and the package it serves (a tiny zip when null). */
    public static volatile String appVersion = "1.0";
    public static volatile File packageFile;
    /** While true every request gets 503, as from a server that is down. */
    public static volatile boolean down;
    /** While true every request waits unanswered, as on a server that hangs. */
    public static volatile boolean stalled;

    private static final String SEARCH = "https://shop-search.example/api/v1/queryproduct?";
    private static final String PACKAGE = "https://www.shop-server.example/AppServer/v1/package/melrinex_";
    private static final ThreadLocal<String> scheme = new ThreadLocal<>(); // of the request being handled
    private static HttpServer server;
    private static List<String[]> catalogue;

    private ShopServer() {
    }

    public static synchronized void start() {
        if (server != null) return;
        try {
            catalogue = new ArrayList<>();
            File data = new File("stubs/shop-data/products.tsv");
            for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8))
                if (!line.isEmpty() && !line.startsWith("#")) catalogue.add(line.split("\t", -1));
            ExecutorService threads = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "shop-stub");
                t.setDaemon(true);
                return t;
            });
            HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
            tls.setHttpsConfigurator(new HttpsConfigurator(StubServers.tls()));
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
            for (HttpServer each : new HttpServer[] {tls, s}) {
                each.createContext("/", ShopServer::handle);
                each.setExecutor(threads);
                each.start();
            }
            server = s;
        } catch (IOException e) {
            throw new IllegalStateException("shop stand-in cannot start", e);
        }
    }

    /** Forgets kept events and links and restores the held version, package and availability. */
    public static void reset() {
        events.clear();
        links.clear();
        appVersion = "1.0";
        packageFile = null;
        down = false;
        stalled = false;
    }

    /** Kept events of one kind, e.g. "bookmark". */
    public static List<Map<String, String>> events(String kind) {
        List<Map<String, String>> list = new ArrayList<>();
        synchronized (events) {
            for (Map<String, String> e : events) if (kind.equals(e.get("event"))) list.add(e);
        }
        return list;
    }

    private static void handle(HttpExchange ex) throws IOException {
        scheme.set(ex instanceof HttpsExchange ? "https" : "http");
        while (stalled) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String kind = path.substring(path.lastIndexOf('/') + 1);
        int status = 200;
        String type = "text/plain; charset=UTF-8";
        byte[] out;
        try {
            if (down) {
                status = 503;
                out = "unavailable".getBytes();
            } else if (path.equals("/AppServer/v1/appclientid")) {
                String imei = q.get("IMEI"), device = q.get("deviceMode");
                if (imei == null || imei.isEmpty() || imei.equals("null") || device == null)
                    throw new IllegalArgumentException("IMEI and deviceMode required");
                String id = hex(MessageDigest.getInstance("SHA-1").digest((imei + "|" + device).getBytes(StandardCharsets.UTF_8)));
                keep(kind, "IMEI", imei, "deviceMode", device, "id", id);
                out = id.getBytes();
            } else if (path.equals("/api/v1/queryproduct")) {
                type = "application/json; charset=UTF-8";
                out = search(q).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/thumb/")) {
                type = "image/png";
                out = thumbnail(product(kind.replace(".png", "")));
            } else if (path.equals("/AppServer/v1/update")) {
                String sent = q.get("appVersion"), held = appVersion;
                if (sent == null || sent.isEmpty()) throw new IllegalArgumentException("appVersion required");
                keep(kind, "appVersion", sent, "Longitude", q.get("Longitude"), "Latitude", q.get("Latitude"));
                type = "application/json; charset=UTF-8";
                out = new JSONObject().put("appVersion", held)
                        .put("downloadUrl", older(sent, held) ? PACKAGE + held + ".apk" : "").toString().getBytes();
            } else if (path.equals("/AppServer/v1/package/melrinex_" + appVersion + ".apk")) {
                type = "application/vnd.android.package-archive";
                File f = packageFile;
                out = f != null ? Files.readAllBytes(f.toPath()) : tinyZip(appVersion);
            } else if (path.matches("/AppServer/v1/(browsehistroy|bookmark|share)")) {
                Map<String, String> e = keep(kind, "AppClientId", q.get("AppClientId"), "gtin", q.get("gtin"));
                for (String f : new String[] {"product", "q", "condition", "currency", "price", "Linkurl", "Imageurl", "seller"})
                    if (q.containsKey(f)) e.put(f, b64(q.get(f)));
                out = "1".getBytes();
            } else if (path.equals("/ApiServer/v1/feedback") || path.equals("/ApiServer/v1/sendcomments")) {
                out = (comment(kind, form(new String(body, StandardCharsets.UTF_8))) ? "1" : "0").getBytes();
            } else if (path.equals("/ApiServer/v1/convertURL")) {
                String link = q.get("linkurl");
                if (link == null || !link.matches("(?i)https?://.+")) throw new IllegalArgumentException("linkurl must be a web link");
                synchronized (links) {
                    links.add(link);
                    out = ("http://www.shopserver.example/s/" + links.size()).getBytes();
                }
            } else if (path.matches("/s/[1-9]\\d{0,8}") && Integer.parseInt(kind) <= links.size()) {
                ex.getResponseHeaders().set("Location", links.get(Integer.parseInt(kind) - 1));
                status = 302;
                out = new byte[0];
            } else {
                status = 404;
                out = ("no such resource: " + path).getBytes();
            }
        } catch (Exception e) {
            status = status == 200 ? 400 : status;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Keywords (all must occur) or a GTIN of 8 to 14 digits, in the country sent, one page of maxResults. */
    private static JSONObject search(Map<String, String> q) throws Exception {
        String text = b64(q.get("q")), country = q.getOrDefault("country", "");
        if (text == null) throw new IllegalArgumentException("q required");
        int start = Integer.parseInt(q.getOrDefault("startIndex", "1")), max = Integer.parseInt(q.getOrDefault("maxResults", "10"));
        keep("queryproduct", "q", text, "country", country, "startIndex", String.valueOf(start));
        String t = text.trim();
        boolean gtin = t.matches("\\d{8,14}");
        List<String[]> found = new ArrayList<>();
        for (String[] p : catalogue) {
            if (!p[1].equalsIgnoreCase(country)) continue;
            if (gtin ? !p[2].isEmpty() && pad(p[2]).equals(pad(t)) : words(t, (p[3] + " " + p[4] + " " + p[6]).toLowerCase(Locale.ROOT)))
                found.add(p);
        }
        JSONObject json = new JSONObject().put("totalItems", found.size());
        if (found.isEmpty()) return json;
        JSONArray items = new JSONArray();
        for (int i = Math.max(start, 1) - 1; i < found.size() && items.length() < max; i++) {
            String[] p = found.get(i);
            JSONObject product = new JSONObject().put("googleId", p[0]).put("author", new JSONObject().put("name", p[6]))
                    .put("title", p[3]).put("description", p[4]).put("condition", p[5]).put("link", p[9])
                    .put("images", new JSONArray().put(new JSONObject().put("link", "https://shop-search.example/thumb/" + p[0] + ".png")))
                    .put("inventories", new JSONArray().put(new JSONObject().put("channel", "online").put("price", p[7]).put("currency", p[8])));
            if (!p[2].isEmpty()) product.put("gtin", p[2]);
            items.put(new JSONObject().put("kind", "shopping#product").put("product", product));
        }
        json.put("startIndex", start).put("currentItemCount", items.length()).put("items", items);
        if (start + items.length() - 1 < found.size()) {
            StringBuilder next = new StringBuilder(SEARCH);
            for (Map.Entry<String, String> e : q.entrySet())
                if (!e.getKey().equals("startIndex")) next.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).append('&');
            json.put("nextLink", next.append("startIndex=").append(start + items.length()));
        }
        return json;
    }

    /** Feedback needs its text; a comment needs a rating, a title and every Base64 field decoding. */
    private static boolean comment(String kind, Map<String, String> f) {
        try {
            Map<String, String> e = new LinkedHashMap<>();
            e.put("event", kind);
            e.put("scheme", scheme.get());
            if (kind.equals("feedback")) {
                e.put("feedback", b64(f.get("feedback")));
                if (e.get("feedback") == null || e.get("feedback").isEmpty()) return false;
            } else {
                Integer.parseInt(f.get("rating"));
                for (String k : new String[] {"barcode", "rating", "title", "ComentsType"}) e.put(k, f.get(k));
                if (f.get("title") == null || f.get("title").isEmpty()) return false;
                for (String k : new String[] {"coments", "condition", "price", "Imageurl", "Linkurl", "seller", "currency", "product"}) {
                    e.put(k, b64(f.get(k)));
                    if (e.get(k) == null) return false;
                }
            }
            events.add(e);
            return true;
        } catch (RuntimeException bad) {
            return false;
        }
    }

    private static Map<String, String> keep(String kind, String... kv) {
        Map<String, String> e = new LinkedHashMap<>();
        e.put("event", kind);
        e.put("scheme", scheme.get());
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) e.put(kv[i], kv[i + 1]);
        events.add(e);
        return e;
    }

    /** Splits name=value pairs and URL-decodes their values. */
    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null)
            for (String pair : raw.split("&"))
                if (!pair.isEmpty()) m.put(pair.substring(0, pair.indexOf('=') < 0 ? pair.length() : pair.indexOf('=')),
                        pair.indexOf('=') < 0 ? "" : URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
        return m;
    }

    /** Base64 (line breaks allowed) to UTF-8 text; the app sends "null" for an empty value. */
    private static String b64(String v) {
        if (v == null || v.equals("null")) return null;
        return new String(Base64.getDecoder().decode(v.replaceAll("\\s", "")), StandardCharsets.UTF_8);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String pad(String gtin) {
        return "0".repeat(14 - gtin.length()) + gtin;
    }

    private static boolean words(String text, String hay) {
        String[] w = text.toLowerCase(Locale.ROOT).split("\\s+");
        for (String x : w) if (!x.isEmpty() && !hay.contains(x)) return false;
        return w.length > 0 && !text.isBlank();
    }

    /** Dotted versions compared part by part as numbers: "1.9" is older than "1.10". */
    private static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0,
                    i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0);
            if (d != 0) return d < 0;
        }
        return false;
    }

    private static String[] product(String id) {
        for (String[] p : catalogue) if (p[0].equals(id)) return p;
        throw new IllegalArgumentException("no product " + id);
    }

    /** A 64x64 PNG: a colour from the product id with a band in the colour of its country. */
    private static byte[] thumbnail(String[] p) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(p[0].hashCode() * 40503 & 0xffffff));
        g.fillRect(0, 0, 64, 64);
        g.setColor(new Color(p[1].hashCode() * 40503 & 0xffffff));
        g.fillRect(0, 48, 64, 16);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    /** A package with no signatures: the app must refuse it. */
    private static byte[] tinyZip(String version) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(("melrinex " + version + "\n").getBytes());
        }
        return bos.toByteArray();
    }
}
