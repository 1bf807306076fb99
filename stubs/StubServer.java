/*
 * STAND-IN, not the real servers: a small local replacement for the ad, tracking and CDN servers
 * that the SDK calls (tracking.adserver.example, promo.adserver.example, api.example,
 * dap.promo-network.example, static.example, cdn.example and the ads' own media host). The SDK's
 * URLs stay as written: stubs/hosts points those names at 127.0.0.1 and stubs/stub.p12 is the
 * trust store for its HTTPS side (see README).
 *
 * HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443. It answers from stubs/data (config.json, and
 * ads.json, the ad inventory in the shape AdUtil.parseAds reads) and serves stubs/static by path.
 * Every request is printed and kept in `requests`.
 *
 * Run by itself: java stubs/StubServer.java   (as root, for the ports)
 * The tests and the example start it in-process with StubServer.start(Paths.get("stubs")).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final Pattern AD_COUNT = Pattern.compile("\"ad_count\"\\s*:\\s*(\\d+)");
    private static StubServer running = null;

    private final Path root;
    /** Every request as "METHOD scheme://host/path?query body", in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** What /promotions/* and /config answer from: stubs/data's files, until a caller replaces them. */
    public volatile String inventory;
    public volatile String config;

    private StubServer(final Path root) {
        this.root = root;
    }

    public static void main(final String[] args) throws Exception {
        start(Paths.get(args.length > 0 ? args[0] : "stubs"));
        System.out.println("[stub] listening on 127.0.0.1:80 and 127.0.0.1:443");
    }

    /**
     * Listens once per JVM; every call reloads the data files and clears the request log.
     */
    public static synchronized StubServer start(final Path root) throws Exception {
        if (running == null) {
            final StubServer stub = new StubServer(root);
            stub.listen();
            running = stub;
        }
        running.inventory = read(running.root.resolve("data/ads.json"));
        running.config = read(running.root.resolve("data/config.json"));
        running.requests.clear();
        return running;
    }

    private void listen() throws Exception {
        final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        final char[] password = "stubpass".toCharArray();
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(root.resolve("stub.p12"))) {
            keys.load(in, password);
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (final HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::handle);
            server.start();
        }
    }

    private void handle(final HttpExchange ex) throws IOException {
        final String path = ex.getRequestURI().getPath();
        final String query = ex.getRequestURI().getRawQuery();
        final String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        final String line = ex.getRequestMethod() + (ex instanceof HttpsExchange ? " https://" : " http://")
                + ex.getRequestHeaders().getFirst("Host") + path
                + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        requests.add(line);
        System.out.println("[stub] " + line);

        int status = 200;
        byte[] out = new byte[0];
        String type = "application/json";
        if (path.equals("/config")) {
            out = bytes(config);
        } else if (path.equals("/promotions/video")) {
            final Matcher count = AD_COUNT.matcher(body);
            out = bytes(answer(adsOfType("video"), count.find() ? Integer.parseInt(count.group(1)) : 1));
        } else if (path.equals("/promotions/native")) {
            if (param(query, "app_token").isEmpty() || param(query, "bundle_id").isEmpty()) {
                status = 400;
            } else {
                out = bytes(answer(adsOfType("native"), Integer.MAX_VALUE));
            }
        } else if (path.equals("/view") || path.startsWith("/beacon/")) {
            type = "text/plain";
        } else {
            final Path base = root.resolve("static").toAbsolutePath().normalize();
            final Path file = base.resolve(path.substring(1)).normalize();
            if (file.startsWith(base) && Files.isRegularFile(file)) {
                out = Files.readAllBytes(file);
                type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg" : "video/mp4";
            } else {
                status = 404;
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String answer(final List<String> ads, final int max) {
        return "{\"ads\":[" + String.join(",", ads.subList(0, Math.min(max, ads.size()))) + "]}";
    }

    /**
     * The inventory's ads of the given type, each as its JSON text. Walks the "ads" array by brace
     * depth, skipping string contents, so the stand-in needs no JSON library.
     */
    private List<String> adsOfType(final String type) {
        final String json = inventory;
        final Pattern ofType = Pattern.compile("\"type\"\\s*:\\s*\"" + type + "\"");
        final List<String> ads = new ArrayList<String>();
        int depth = 0;
        int from = -1;
        boolean inString = false;
        for (int i = json.indexOf('[', json.indexOf("\"ads\"")) + 1; (i > 0) && (i < json.length()); i++) {
            final char c = json.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if ((c == '{') || (c == '[')) {
                if ((depth++ == 0) && (c == '{')) {
                    from = i;
                }
            } else if ((c == '}') || (c == ']')) {
                if (depth-- == 0) {
                    break;
                }
                if ((depth == 0) && (c == '}') && ofType.matcher(json.substring(from, i + 1)).find()) {
                    ads.add(json.substring(from, i + 1));
                }
            }
        }
        return ads;
    }

    private static String param(final String query, final String name) {
        if (query != null) {
            for (final String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return "";
    }

    private static byte[] bytes(final String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String read(final Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1; ) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }
}
