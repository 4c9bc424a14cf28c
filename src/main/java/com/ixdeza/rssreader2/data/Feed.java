/*
 * Holds one feed entry, built either from parsed values or from a row of the feeds table, and
 * turns it into a JSON map. Both constructors look up the entry's category through
 * RSSReader2.dataManager.getCatFromRss, so that cache must be loaded before any Feed is made.
 * Equality and hashing cover title, author, link and rss, and addFeeds uses them to decide whether
 * a stored row needs rewriting.
 */
package com.ixdeza.rssreader2.data;

import com.ixdeza.rssreader2.RSSReader2;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import org.tmatesoft.sqljet.core.SqlJetException;
import org.tmatesoft.sqljet.core.table.ISqlJetCursor;

import utils.Utils;

import web.Jsonizable;

public class Feed implements Jsonizable {
    
    public final String id;
    public final String title;
    public final String author;
    public final String link;
    public final String description;
    public final String rss;
    public final Category category;
    public final Date date ;
    public final boolean isRead;

    /**
     * Fresh entries start unread. The id is the CRC32 of the link's UTF-8 bytes written as hex, so
     * the same link always maps to the same feeds row. A null link throws NullPointerException
     * here.
     */
    public Feed(String title, String author, String link, String description, String rss, Date date) {
        this.title = title;
        this.author = author;
        this.link = link;
        this.description = description;
        this.rss = rss;
        this.date = date;
        isRead = false;
        category = new Category(RSSReader2.dataManager.getCatFromRss(rss));
        id = Utils.longToHexString(Utils.crc32(link.getBytes(StandardCharsets.UTF_8)));
    }            
    
    /**
     * Reads columns by name: date is stored as epoch milliseconds and read is the stored 0/1 flag.
     */
    public Feed(ISqlJetCursor c) throws SqlJetException {
        this.id = c.getString("id");
        this.title = c.getString("title");
        this.author = c.getString("author");
        this.link = c.getString("link");
        this.description = c.getString("description");
        this.rss = c.getString("rss");
        this.date = new Date(c.getInteger("date"));
        this.isRead = c.getBoolean("read");
        category = new Category(RSSReader2.dataManager.getCatFromRss(rss));

    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares the fields hashCode covers, title, author, link and rss, but not
        // description or read state. addFeeds relies on this to spot description-only changes.
        return obj instanceof Feed other && Objects.equals(title, other.title) && Objects.equals(author, other.author)
                && Objects.equals(link, other.link) && Objects.equals(rss, other.rss);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 19 * hash + Objects.hashCode(this.title);
        hash = 19 * hash + Objects.hashCode(this.author);
        hash = 19 * hash + Objects.hashCode(this.link);
        hash = 19 * hash + Objects.hashCode(this.rss);
        return hash;
    }

    @Override
    public String toString() {
        // Prints the title, then the hash codes of title, author, link, description and rss, which
        // shows which field makes two entries differ.
        return "[" + this.title + "]" +  Objects.hashCode(this.title) + "," + Objects.hashCode(this.author) + "," + Objects.hashCode(this.link) + "," + Objects.hashCode(this.description) + "," + Objects.hashCode(this.rss) ;
    }      


    @Override
    public Object toJsonObject() {
        final HashMap<String, Object> ret = new HashMap<> ();
        ret.put("id", id);
        ret.put("title", title);
        ret.put("author", author);
        // A null author is sent as "-" so the client always gets a string.
        if (author == null) {
            ret.put("author", "-");
        }
        ret.put("link", link);
        ret.put("description", description);
        ret.put("rss", rss);
        ret.put("cat", category.name);
        ret.put("catId", category.getId());
        // The date goes out as epoch milliseconds.
        ret.put("date", date.getTime());
        return ret;
    }

}
