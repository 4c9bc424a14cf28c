/*
 * Downloads one rss url, parses it with ROME, keeps the entries whose titles pass every filter of
 * that rss and hands them to dataManager.addFeeds under the rss's category. open and
 * detectGzipStream do the download, and Icons reuses them for favicons. A failure at any step is
 * logged as a warning, not thrown.
 */
package com.ixdeza.rssreader2;

import com.ixdeza.log.Log;
import com.ixdeza.rssreader2.data.Feed;
import com.ixdeza.rssreader2.data.Filter;
import com.ixdeza.rssreader2.data.Rss;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;

/**
 * Fetches one rss and stores its entries that pass the rss's filters.
 */
public class RSSUpdater implements Runnable {

    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11";

    private final Rss rss;

    public RSSUpdater(Rss rss) {
        this.rss = rss;
    }

    /**
     * A GZIPInputStream over the stream when it starts with the gzip magic bytes, else the same
     * bytes unchanged.
     */
    public static InputStream detectGzipStream(InputStream in) throws IOException {
        // The buffer provides mark and reset, so the two peeked bytes can be given back to
        // whichever reader follows.
        InputStream buffered = new BufferedInputStream(in);
        buffered.mark(2);
        // The && stops after a first byte other than 0x1f, and read gives -1 at end of stream, so
        // an empty body counts as not gzip.
        boolean gzip = buffered.read() == 0x1f && buffered.read() == 0x8b;
        buffered.reset();
        // GZIPInputStream reads the gzip header when it is constructed, so a bad header throws
        // IOException here.
        return gzip ? new GZIPInputStream(buffered) : buffered;
    }

    /**
     * Opens the url with a 10 s connect timeout and the browser User-Agent.
     */
    public static InputStream open(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        // The caller owns the stream; run and Icons.fetch close it with try-with-resources.
        return connection.getInputStream();
    }

    @Override
    public void run() {
        Log.v("Updating " + rss.url);
        try {
            SyndFeed feed;
            try (InputStream in = open(rss.url)) {
                // Decompression comes before XmlReader, which works out the encoding from the
                // plain bytes.
                feed = new SyndFeedInput().build(new XmlReader(detectGzipStream(in)));
            }
            // With no filters allMatch is true, so every entry is kept.
            Collection<Filter> filters = RSSReader2.dataManager.getFilters(rss.id);
            Collection<Feed> feeds = new LinkedList<>();
            for (SyndEntry entry : feed.getEntries()) {
                if (filters.stream().allMatch(filter -> filter.isValid(entry.getTitle()))) {
                    // ROME gives "" for no author, and Feed sends a null one as "-".
                    String author = entry.getAuthor() == null || entry.getAuthor().isEmpty() ? null : entry.getAuthor();
                    feeds.add(new Feed(entry.getTitle(), author, entry.getLink(), getDescription(entry), rss.id, getDate(entry)));
                }
            }
            // Only entries that were not stored before are counted.
            int count = RSSReader2.dataManager.addFeeds(feeds, rss.cat);
            Log.d(count + " new entries from " + rss.url);
        } catch (Exception ex) {
            // The rss is skipped until its next update, and nothing is stored when the failure
            // comes before addFeeds.
            Log.w("Error updating " + rss.url, ex);
        }
    }

    private static String getDescription(SyndEntry entry) {
        if (entry.getDescription() != null && entry.getDescription().getValue() != null) {
            return entry.getDescription().getValue();
        }
        if (!entry.getContents().isEmpty() && entry.getContents().get(0).getValue() != null) {
            return entry.getContents().get(0).getValue();
        }
        return "";
    }

    private static Date getDate(SyndEntry entry) {
        if (entry.getPublishedDate() != null) {
            return entry.getPublishedDate();
        }
        if (entry.getUpdatedDate() != null) {
            return entry.getUpdatedDate();
        }
        return new Date();
    }
}
