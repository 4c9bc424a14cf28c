/*
 * Shared fixture for the tests. Its static block runs once per test JVM, on first use of the
 * class. It makes a temporary config directory, picks a free port, starts a loopback HttpServer
 * serving the SITE map and launches the program with main. The helpers send requests to the
 * program and parse its JSON answers. addRss ties them together: it serves a body, posts /addRss
 * and polls /getFeeds until the entries appear. The database and SITE stay shared between tests.
 */
package com.ixdeza.rssreader2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdeza.rssreader2.data.Rss;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Starts the program once per test run, as main does, and serves feeds from loopback.
 */
public class TestServer {

    /**
     * Given to main as -c; tests look for data.db and icons inside it.
     */
    public static final Path CONFIG;
    public static final String BASE;
    /** Site on loopback: path to the body it answers. */
    public static final Map<String, byte[]> SITE = new ConcurrentHashMap<>();
    public static final String SITE_URL;

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    static {
        try {
            CONFIG = Files.createTempDirectory("rssreader2");
            int port;
            // Binding port 0 lets the system choose a free port, and the socket is closed so the
            // program can bind it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            BASE = "http://127.0.0.1:" + port;
            // Port 0 again: the system chooses it, and it is read back into SITE_URL once the
            // server has started.
            HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            site.createContext("/", exchange -> {
                byte[] body = SITE.get(exchange.getRequestURI().getPath());
                // A length of -1 sends no body; it is used for the 404 of an unknown path.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            site.start();
            SITE_URL = "http://127.0.0.1:" + site.getAddress().getPort();
            // -k 2 is the keep count that FeedsTest's cleaner test relies on. main has to return
            // for this class to finish loading.
            RSSReader2.main(new String[]{"-p", String.valueOf(port), "-c", CONFIG.toString(), "-k", "2"});
        } catch (IOException ex) {
            // Thrown from a static initializer, this surfaces as ExceptionInInitializerError and
            // fails every test that uses the class.
            throw new UncheckedIOException(ex);
        }
    }

    /** An RSS 2.0 document whose items link to SITE_URL + "/" + the title. */
    public static byte[] rss(String title, String... items) {
        // The title and items go into the XML unescaped, so they must be plain text without markup
        // characters.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + title
                + "</title><link>" + SITE_URL + "/</link><description>d</description>");
        for (String item : items) {
            // Spaces in a title become '_' in the link, so "Packed one" links to
            // SITE_URL/Packed_one.
            xml.append("<item><title>").append(item).append("</title><link>").append(SITE_URL).append('/')
                    .append(item.replace(' ', '_')).append("</link><description>about ").append(item)
                    .append("</description><pubDate>Tue, 15 Dec 2026 10:00:00 GMT</pubDate></item>");
        }
        return xml.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
    }

    public static HttpResponse<String> send(HttpRequest.Builder request) {
        try {
            return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static JsonElement get(String path) {
        // Callers must pass paths that answer JSON; PageTest uses send for the page and the icons.
        return JsonParser.parseString(send(HttpRequest.newBuilder(URI.create(BASE + path))).body());
    }

    /** POSTs the fields as multipart/form-data, as the page's FormData does. */
    public static JsonElement post(String path, String... fields) {
        String boundary = "----rssreader2test";
        StringBuilder body = new StringBuilder();
        // Fields come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
                    .append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");
        return JsonParser.parseString(send(HttpRequest.newBuilder(URI.create(BASE + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))).body());
    }

    /** Adds a feed served at SITE_URL + path through /addRss, and waits for its entries. */
    public static String addRss(String path, String cat, byte[] body, int entries) {
        SITE.put(path, body);
        JsonElement answer = post("/addRss", "url", SITE_URL + path, "cat", cat);
        if (code(answer) != 0) {
            throw new IllegalStateException(answer.toString());
        }
        // The id is computed the way the program computes it, not read from the answer.
        String id = Rss.generateId(SITE_URL + path);
        // Waits for exactly that many listed entries; any other count fails after 10 s.
        waitFor(() -> feedsOf(id).size() == entries);
        return id;
    }

    /** The code of a {"code":...} answer. */
    public static int code(JsonElement answer) {
        return answer.getAsJsonObject().get("code").getAsInt();
    }

    /** The entries of that rss in /getFeeds. */
    public static List<JsonObject> feedsOf(String rss) {
        return get("/getFeeds").getAsJsonArray().asList().stream().map(JsonElement::getAsJsonObject)
                .filter(feed -> feed.get("rss").getAsString().equals(rss)).toList();
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any sleep, so one that is already true returns at once;
        // otherwise it is polled every 50 ms.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
