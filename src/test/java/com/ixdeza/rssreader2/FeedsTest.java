/*
 * Runs the feed pipeline end to end against the program TestServer starts. It covers /addRss with
 * plain and gzip bodies and bad input, filters applied on a later update, /markRead and
 * DataCleaner. All tests share one database and one loopback site, so each uses its own path, rss
 * id or url and reads /getFeeds filtered by it.
 */
package com.ixdeza.rssreader2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.ixdeza.rssreader2.data.DataCleaner;
import com.ixdeza.rssreader2.data.Feed;
import com.ixdeza.rssreader2.data.Rss;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

public class FeedsTest {

    @Test
    void addRssStoresTheFeedAndItsEntries() {
        String id = TestServer.addRss("/plain.xml", "Plain", TestServer.rss("Plain feed", "One", "Two", "Three"), 3);
        JsonObject entry = TestServer.feedsOf(id).get(0);
        assertEquals("Plain", entry.get("cat").getAsString());
        // The items have no author element, so the stored author is null and is written as "-".
        assertEquals("-", entry.get("author").getAsString());
        // This is the pubDate TestServer.rss gives every item, in epoch milliseconds.
        assertEquals(1797328800000L, entry.get("date").getAsLong());
        assertTrue(entry.get("description").getAsString().startsWith("about "));
    }

    @Test
    void addRssReadsGzipBodies() throws IOException {
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write(TestServer.rss("Gzip feed", "Packed one", "Packed two"));
        }
        // No assertion follows: addRss fails after 10 s unless both gzip entries appear.
        TestServer.addRss("/gzip.xml", "Gzip", gzip.toByteArray(), 2);
    }

    @Test
    void addRssRejectsEmptyFieldsAndBadUrls() {
        assertEquals("Form's inputs can't be empty", TestServer.post("/addRss", "url", "", "cat", "x").getAsJsonObject().get("message").getAsString());
        assertEquals("Invalid url", TestServer.post("/addRss", "url", "ftp://x", "cat", "x").getAsJsonObject().get("message").getAsString());
        assertEquals("Invalid url", TestServer.post("/addRss", "url", "no url", "cat", "x").getAsJsonObject().get("message").getAsString());
        // A well-formed url that the loopback site answers with 404 is also refused with code 1.
        assertEquals(1, TestServer.code(TestServer.post("/addRss", "url", TestServer.SITE_URL + "/missing.xml", "cat", "x")));
    }

    @Test
    void filterDropsMatchingTitlesOnTheNextUpdate() {
        String id = TestServer.addRss("/filtered.xml", "Filtered", TestServer.rss("Filtered feed", "Kept"), 1);
        assertEquals(0, TestServer.code(TestServer.post("/addFilter", "rss", id, "regex", "SPAM")));
        TestServer.SITE.put("/filtered.xml", TestServer.rss("Filtered feed", "Kept", "Some spam here", "New one"));
        Rss rss = RSSReader2.dataManager.getRsss().stream().filter(r -> r.id.equals(id)).findFirst().orElseThrow();
        // Run directly on the test thread, so the new entries are stored before the check.
        new RSSUpdater(rss).run();
        List<String> titles = TestServer.feedsOf(id).stream().map(feed -> feed.get("title").getAsString()).toList();
        assertTrue(titles.contains("New one"));
        // The lowercase title is dropped by the regex "SPAM", so the test expects matching to
        // ignore case.
        assertFalse(titles.contains("Some spam here"));
    }

    @Test
    void markReadTakesTheEntryOutOfGetFeeds() {
        String id = TestServer.addRss("/read.xml", "Read", TestServer.rss("Read feed", "First", "Second"), 2);
        String entry = TestServer.feedsOf(id).get(0).get("id").getAsString();
        // /markRead answers a bare 1, not a code object.
        assertEquals("1", TestServer.get("/markRead?id=" + entry).getAsString());
        assertEquals(1, TestServer.feedsOf(id).size());
        assertFalse(TestServer.feedsOf(id).toString().contains(entry));
    }

    @Test
    void cleanerKeepsTheNewestEntriesAndUnreadOnes() throws Exception {
        List<Feed> feeds = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            // No rss is added for "cleaned", and addFeeds gets a null category.
            feeds.add(new Feed("Entry " + i, null, "http://clean/" + i, "", "cleaned", new Date()));
            RSSReader2.dataManager.addFeeds(List.of(feeds.get(i - 1)), null);
            // The pauses keep the entries' dates apart, so the cleaner has a clear newest two.
            Thread.sleep(5);
        }
        // Entries 2, 3 and 4 are read; 4 and 5 are the two newest (-k 2), 1 is unread.
        for (int i = 1; i <= 3; i++) {
            RSSReader2.dataManager.markRead(feeds.get(i).id);
        }
        new DataCleaner().run();
        // Only the deleted entries, 2 and 3, are new when they come again.
        assertEquals(2, RSSReader2.dataManager.addFeeds(feeds, null));
        // All five are stored again, but entry 4 is still read and getFeeds leaves it out, so
        // entries 1, 2, 3 and 5 give 4.
        assertEquals(4, RSSReader2.dataManager.getFeeds().stream().filter(feed -> feed.rss.equals("cleaned")).count());
    }
}
