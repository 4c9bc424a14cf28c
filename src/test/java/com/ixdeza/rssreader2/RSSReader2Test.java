/*
 * Checks what startup leaves behind: a data.db file and an icons directory in the config
 * directory, plus JSON array answers. It also checks that static files are sent gzip-encoded on
 * request.
 */
package com.ixdeza.rssreader2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class RSSReader2Test {

    @Test
    void startsWithDatabaseAndAnswers() {
        assertTrue(TestServer.get("/getRsss").isJsonArray());
        assertTrue(TestServer.get("/getCats").isJsonArray());
        assertTrue(Files.isRegularFile(TestServer.CONFIG.resolve("data.db")));
        assertTrue(Files.isDirectory(TestServer.CONFIG.resolve("icons")));
    }

    @Test
    void servesStaticFilesGzipped() {
        // Gzip is asked for by hand, and only the status and the Content-Encoding header are
        // checked, never the body.
        HttpResponse<String> response = TestServer.send(HttpRequest.newBuilder(URI.create(TestServer.BASE + "/static/icons.svg"))
                .header("Accept-Encoding", "gzip"));
        assertEquals(200, response.statusCode());
        assertEquals("gzip", response.headers().firstValue("Content-Encoding").orElse(null));
    }
}
