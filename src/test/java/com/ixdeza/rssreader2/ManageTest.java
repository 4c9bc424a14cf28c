/*
 * Exercises the management endpoints over HTTP on feeds added through TestServer.addRss. It covers
 * listing rsss and categories, moving an rss to another category, adding and removing filters, and
 * deleting an rss with everything it owns.
 */
package com.ixdeza.rssreader2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

public class ManageTest {

    /**
     * /getCats returns categories as objects with a name field; this scans them for an exact
     * match.
     */
    private static boolean hasCat(String name) {
        for (JsonElement cat : TestServer.get("/getCats").getAsJsonArray()) {
            if (cat.getAsJsonObject().get("name").getAsString().equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    void getRsssAndGetCatsListAStoredFeed() {
        String id = TestServer.addRss("/listed.xml", "Listed", TestServer.rss("Listed feed", "Entry"), 1);
        JsonObject rss = null;
        for (JsonElement element : TestServer.get("/getRsss").getAsJsonArray()) {
            // Matched by the id that TestServer.addRss derives from the url with Rss.generateId.
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                rss = element.getAsJsonObject();
            }
        }
        // The title is the channel title of the served document, while cat is the category posted
        // to /addRss.
        assertEquals("Listed feed", rss.get("title").getAsString());
        assertEquals("Listed", rss.get("cat").getAsString());
        assertEquals(TestServer.SITE_URL + "/listed.xml", rss.get("url").getAsString());
        assertTrue(rss.get("created").getAsLong() > 0);
        assertTrue(hasCat("Listed"));
    }

    @Test
    void editRssChangesTheCategory() {
        String id = TestServer.addRss("/edited.xml", "Before", TestServer.rss("Edited feed", "Moved"), 1);
        assertEquals(0, TestServer.code(TestServer.post("/editRss", "id", id, "cat", "After")));
        assertTrue(hasCat("After"));
        // The old category, now without any rss, is expected to leave /getCats.
        assertFalse(hasCat("Before"));
        // The stored entries report the new category too, not only the rss.
        assertTrue(TestServer.get("/getFeeds").toString().contains("\"cat\":\"After\""));

        JsonObject empty = TestServer.post("/editRss", "id", id, "cat", "").getAsJsonObject();
        assertEquals(1, TestServer.code(empty));
        assertEquals("Field can't be empty", empty.get("message").getAsString());
    }

    @Test
    void filtersAreAddedListedAndRemoved() {
        String id = TestServer.addRss("/filters.xml", "Filters", TestServer.rss("Filters feed", "Entry"), 1);
        assertEquals(0, TestServer.code(TestServer.post("/addFilter", "rss", id, "regex", "x")));
        assertEquals(0, TestServer.code(TestServer.post("/addFilter", "rss", id, "regex", "y")));
        // "(" is not a valid regex, so the answer is code 1, and the list below shows it was not
        // stored.
        assertEquals(1, TestServer.code(TestServer.post("/addFilter", "rss", id, "regex", "(")));
        // Filters come back as a plain array of regex strings, in the order they were added here.
        assertEquals("[\"x\",\"y\"]", TestServer.get("/getFilters?rss=" + id).toString());
        assertEquals(0, TestServer.code(TestServer.post("/delFilter", "rss", id, "regex", "x")));
        assertEquals("[\"y\"]", TestServer.get("/getFilters?rss=" + id).toString());
    }

    @Test
    void deleteRssRemovesTheFeedItsFiltersAndEntries() {
        String id = TestServer.addRss("/deleted.xml", "Deleted", TestServer.rss("Deleted feed", "A", "B", "C", "D", "E"), 5);
        for (String regex : new String[]{"a", "b", "c"}) {
            TestServer.post("/addFilter", "rss", id, "regex", regex);
        }
        assertEquals(0, TestServer.code(TestServer.get("/deleteRss?id=" + id)));
        assertFalse(TestServer.get("/getRsss").toString().contains(id));
        // A deleted rss gives an empty filter list, not an error.
        assertEquals(new JsonArray(), TestServer.get("/getFilters?rss=" + id));
        // Checked through dataManager, so no entry of the rss may be left at all.
        assertEquals(0, RSSReader2.dataManager.getFeeds().stream().filter(feed -> feed.rss.equals(id)).count());
    }
}
