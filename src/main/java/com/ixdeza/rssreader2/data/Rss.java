/*
 * Holds one subscribed source, either built from given values or read back from a row of the rss
 * table, and orders sources by title.
 */
package com.ixdeza.rssreader2.data;

import java.util.Date;

import org.tmatesoft.sqljet.core.SqlJetException;
import org.tmatesoft.sqljet.core.table.ISqlJetCursor;

import utils.Utils;

public class Rss implements Comparable<Rss>{
    public final String id;
    public final String url;
    public final String title;
    public final String link;
    public final String description;
    public final String cat;
    public final Date created;

    /**
     * The id is derived from the url by generateId, so the same url always yields the same id.
     */
    public Rss(String url, String title, String link, String description, String cat, Date created) {
        this.id = generateId(url);
        this.url = url;
        this.title = title;
        this.link = link;
        this.description = description;
        this.cat = cat;
        this.created = created;
    }            
    
    Rss(ISqlJetCursor c) throws SqlJetException {
        this.id = c.getString("id");
        this.url = c.getString("url");
        this.title = c.getString("title");
        this.link = c.getString("link");
        this.description = c.getString("description");
        this.cat = c.getString("cat");
        // The created date comes from the timestamp column as epoch milliseconds.
        this.created = new Date(c.getInteger("timestamp"));
    }

    @Override
    public int compareTo(Rss o) {
        return this.title.compareTo(o.title);
    }

    /**
     * CRC32 of the url bytes in the platform default charset, written as hex. A null url throws.
     */
    public static String generateId (String url) {
        return Utils.longToHexString(Utils.crc32(url.getBytes()));
    }
}
