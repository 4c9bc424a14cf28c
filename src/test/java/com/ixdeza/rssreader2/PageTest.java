/*
 * Loads the home page and the icon endpoint. The page lists the feed title and an icon pointing at
 * icons/<rss id>. The icon request fetches the loopback site's favicon and caches it under the
 * config directory.
 */
package com.ixdeza.rssreader2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class PageTest {

    private static HttpResponse<String> get(String path) {
        return TestServer.send(HttpRequest.newBuilder(URI.create(TestServer.BASE + path)));
    }

    @Test
    void homePageShowsTheMenuAndFeedIcons() throws Exception {
        // Every rss on the loopback site shares the site's root, so this one body answers any
        // favicon request.
        TestServer.SITE.put("/favicon.ico", "icon bytes".getBytes(StandardCharsets.UTF_8));
        String id = TestServer.addRss("/page.xml", "Pages", TestServer.rss("Page feed", "Shown"), 1);

        HttpResponse<String> page = get("/");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("Page feed"));
        assertTrue(page.body().contains("src=\"icons/" + id + "\""));

        assertEquals("icon bytes", get("/icons/" + id).body());
        assertTrue(Files.isRegularFile(TestServer.CONFIG.resolve("icons").resolve(id)));
        // An id with no site url makes fetch give up, which answers 404.
        assertEquals(404, get("/icons/unknown").statusCode());
    }
}
