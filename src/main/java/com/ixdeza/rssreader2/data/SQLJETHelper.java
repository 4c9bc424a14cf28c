/*
 * Wraps a SqlJet database holding three tables: rss for sources, feeds for entries and filters for
 * per-source regex filters. It carries every read and write the reader makes on them. Opening it
 * brings the schema up to the current user version, then fills two in-memory caches, rss id to
 * category and rss id to filters, which later writes refresh by hand. Each method runs its work in
 * its own SqlJet read or write transaction. clean, addRSS and addFeeds are also synchronized on
 * this helper.
 */
package com.ixdeza.rssreader2.data;

import com.ixdeza.log.Log;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tmatesoft.sqljet.core.SqlJetException;
import org.tmatesoft.sqljet.core.SqlJetTransactionMode;
import org.tmatesoft.sqljet.core.table.ISqlJetCursor;
import org.tmatesoft.sqljet.core.table.ISqlJetTransaction;
import org.tmatesoft.sqljet.core.table.SqlJetDb;

public class SQLJETHelper {
    
    private final SqlJetDb db ;

    /**
     * Schema version written to the database's user version; update raises older files to it step
     * by step.
     */
    private static final int VERSION = 2;
    
    public static final String RSS = "rss";
    public static final String FEEDS = "feeds";
    public static final String FILTERS = "filters";
    public static final String INDEX_RSS_ID = "rss_id_index";
    public static final String INDEX_FEEDS_ID = "feeds_id_index";
    public static final String INDEX_FEEDS_RSS = "feeds_rss_index";
    public static final String INDEX_FEEDS_READ = "feeds_read_index";
    public static final String INDEX_FEEDS_TIMESTAMP = "feeds_timestamp_index";    
    
    /**
     * Rss id to category name, taken from the cat column of every rss row.
     */
    private Map<String, String> rssToCat = new HashMap<>();
    /**
     * Rss id to the filters of that source in row order. loadFilters rebuilds it, and addFilter
     * and delFilter patch it alongside the table.
     */
    private final Map<String, Collection<Filter>> FILTERS_PATTERNS = new HashMap<> ();
    
    
    /**
     * Answers from the cached map without touching the database. An unknown id gives null, which
     * Category turns into "Uncategorized".
     */
    public String getCatFromRss(String rssId) {
        return rssToCat.get(rssId);
    }
    
    /**
     * Upgrades before loading the caches, because loadFilters opens the filters table that only
     * the upgrade creates.
     */
    public SQLJETHelper(File file) throws SqlJetException {
        db = SqlJetDb.open(file, true);      
        //Check db versiion
        final int v = db.getOptions().getUserVersion();
        // A new file reports version 0 and runs both upgrade steps. A file already at VERSION
        // skips update.
        if (v < VERSION) {
            update(v);
        }
        // The version is stamped on every open, not only after an upgrade.
        db.runWriteTransaction(new ISqlJetTransaction() {
            @Override
            public Object run(SqlJetDb db) throws SqlJetException {
                db.getOptions().setUserVersion(VERSION);
                db.commit();
                return true;
            }
        });
        
        // Both caches are filled before the helper is used, since Feed looks categories up through
        // getCatFromRss.
        loadRssToCat();
        loadFilters();
    }
    
    public SQLJETHelper(Path path) throws SqlJetException {
        this(path.toFile());
    }
    
    public SQLJETHelper(String dbPath) throws SqlJetException {
        this(new File(dbPath));
    }

    public void close () throws SqlJetException {
        db.close();
    }
    
    /**
     * Steps run in order and fall through. Version 0 creates rss and feeds with their indexes,
     * then also gets the version 1 step that adds filters. Version 1 gets only the filters table.
     * Each step turns on autovacuum before its transaction.
     */
    private void update (int v) throws SqlJetException {
        if (v == 0) {
            //Create tables
            Log.i("Initialize database");
            if (!db.getOptions().isAutovacuum()) {
                db.getOptions().setAutovacuum(true);
            }
            db.runTransaction(new ISqlJetTransaction() {
                @Override
                public Object run(SqlJetDb db) throws SqlJetException {
                    // Column order here is the order in which the positional insert and update
                    // calls below pass values, so changing it means changing each of those calls.
                    final String rss = "CREATE TABLE " + RSS + "(id VARCHAR(8),url TEXT,title TEXT,link TEXT,description TEXT,cat TEXT,timestamp BIGINT DEFAULT 0);";
                    final String feeds = "CREATE TABLE " + FEEDS + "(id VARCHAR(8),title TEXT,author TEXT,link TEXT,description TEXT,date BIGINT,rss TEXT,read INT DEFAULT 0,timestamp BIGINT DEFAULT 0);";
                    db.createTable(rss);
                    db.createTable(feeds);
                    db.createIndex("CREATE INDEX " + INDEX_RSS_ID + " ON " + RSS + "(id)");
                    db.createIndex("CREATE INDEX " + INDEX_FEEDS_ID + " ON " + FEEDS + "(id)");
                    db.createIndex("CREATE INDEX " + INDEX_FEEDS_RSS + " ON " + FEEDS + "(rss)");
                    db.createIndex("CREATE INDEX " + INDEX_FEEDS_READ + " ON " + FEEDS + "(read)");
                    db.createIndex("CREATE INDEX " + INDEX_FEEDS_TIMESTAMP + " ON " + FEEDS + "(timestamp)");
                    return true;
                }
            }, SqlJetTransactionMode.WRITE);
        }
        if (v <= 1) {
            //upgrade 1 => 2 : Add filters table
            Log.i("Updating database to v2");
            if (!db.getOptions().isAutovacuum()) {
                db.getOptions().setAutovacuum(true);
            }
            db.runTransaction(new ISqlJetTransaction() {
                @Override
                public Object run(SqlJetDb db) throws SqlJetException {
                    // include defaults to 0, which Filter treats as an exclude rule.
                    final String filters = "CREATE TABLE filters(rss TEXT,regex TEXT,include TEXT DEFAULT 0);";
                    db.createTable(filters);
                    return true;
                }
            }, SqlJetTransactionMode.WRITE);
            
        }
    }
    
    private void loadFilters () throws SqlJetException {
        // Cleared first so rows removed from the table do not linger. Each row is then grouped
        // under its rss key in table order.
        FILTERS_PATTERNS.clear();
        db.runReadTransaction(new ISqlJetTransaction() {
            @Override
            public Object run(SqlJetDb db) throws SqlJetException {
                final ISqlJetCursor c = db.getTable(FILTERS).open();
                if (c.first()) {
                    do {
                        final String rss = c.getString("rss");
                        if (!FILTERS_PATTERNS.containsKey(rss)) {
                            FILTERS_PATTERNS.put(rss, new LinkedList<>());
                        }
                        FILTERS_PATTERNS.get(rss).add(new Filter(rss, c.getString("regex"), c.getInteger("include")));
                    } while (c.next());
                }
                return true;
            }
        });
    }
    
    public Collection<Filter> getFilters(String rss) {
        // A source without filters gets a new empty list that is not stored, so adding to the
        // returned list leaves the cache unchanged.
        return FILTERS_PATTERNS.getOrDefault(rss, new LinkedList<>());
    }

    /**
     * Inserts only rss and regex, so include takes its column default 0. The cached Filter is
     * built with 0 to match, which makes every filter added here an exclude rule: an entry passes
     * only if the regex is not found. The cache is updated inside the transaction lambda.
     */
    public void addFilter(String rss, String regex) throws SqlJetException {        
        db.runWriteTransaction((SqlJetDb t) -> {
            t.getTable(FILTERS).insert(rss, regex);
            if (!FILTERS_PATTERNS.containsKey(rss)) {
                FILTERS_PATTERNS.put(rss, new LinkedList<>());
            }
            FILTERS_PATTERNS.get(rss).add(new Filter(rss, regex, 0));                
            return true;
        });
        
    }
            
    public void delFilter(String rss, String regex) throws SqlJetException {          
        System.out.println(rss + "/" + regex);
        db.runWriteTransaction((SqlJetDb t) -> {
            ISqlJetCursor c = t.getTable(FILTERS).open();
            // Deletes every row matching both rss and regex, duplicates included. delete() moves
            // the cursor on, so it only advances past rows it keeps.
            while (!c.eof()) {
                if (c.getString("rss").equals(rss) && c.getString("regex").equals(regex)) {
                    c.delete();
                } else {
                    c.next();
                }
            }            
            return true;
        });
        // Cached filters are removed by regex within the source's list, the same match the table
        // loop used. A source with no list removes from a throwaway list.
        LinkedList<Filter> toDelete = new LinkedList<>();
        for (Filter filter : FILTERS_PATTERNS.getOrDefault(rss, new LinkedList<>())) {
            if (filter.getRegex().equals(regex)) {
                toDelete.add(filter);
            }
        }
        FILTERS_PATTERNS.getOrDefault(rss, new LinkedList<>()).removeAll(toDelete);
    }
    
    public void loadRssToCat () throws SqlJetException {
        // Reads every rss row into a local map before assigning the field, so the cache is never
        // seen half filled.
        final HashMap<String, String> rtc = new HashMap<> ();
        db.runReadTransaction(new ISqlJetTransaction () {
            @Override
            public Object run (SqlJetDb db) throws SqlJetException {
                ISqlJetCursor c = db.getTable(RSS).open();
                if (c.first()){
                    do {
                        rtc.put(c.getString("id"), c.getString("cat"));
                    } while (c.next());
                }
                return true;
            }
        });
        rssToCat = rtc;
    }
        
    /**
     * Delete read feeds older than the last toKeep entries of each rss
     *
     * @param toKeep Number of entries to keep per rss
     * @return Number of deleted entries
     */
    public synchronized int clean(final int toKeep) {
        // Counts, per rss value, how many entries this walk has kept so far.
        final Map<String, Integer> passed = new HashMap<> ();
        try {
            return (int)db.runWriteTransaction(new ISqlJetTransaction () {
                @Override
                public Object run(SqlJetDb db) throws SqlJetException {
                    // The reversed timestamp index visits the newest stored rows first. addFeeds
                    // sets timestamp when it inserts or rewrites a row, so recency here means last
                    // stored, not the entry's own date.
                    ISqlJetCursor c = db.getTable(FEEDS).order(INDEX_FEEDS_TIMESTAMP).reverse();
                    int count = 0;
                    if (c.first()){
                        do {
                            String rss = c.getString("rss");
                            if (!passed.containsKey(rss)) {
                                passed.put(rss, 0);
                            }
                            // Exactly toKeep entries are kept per rss. For example, with
                            // toKeep 2 the counts 0 and 1 pass, so the two newest stay.
                            if (passed.get(rss) < toKeep) {
                                passed.put(rss, passed.get(rss) + 1);
                            } else {
                                // Past the quota only read rows are deleted and counted. Unread
                                // rows are skipped and remain.
                                if (c.getBoolean("read")) {
                                    c.delete();
                                    count ++;
                                }
                            }
                        } while (c.next());
                    }
                    return count;
                }
            });
        } catch (SqlJetException ex) {
            Logger.getLogger(SQLJETHelper.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached only when the transaction throws; the error is logged and 0 is reported.
        return 0;        
    }
    
    /**
     * Returns the site root of a source's link, made of its scheme, "://" and authority, so path,
     * query and fragment are dropped. Only the first row with the id is used. The result is null
     * when no row has the id, the link does not parse, or the read fails.
     */
    public String getUrlFromId (String id) {        
        try {
            return (String)db.runReadTransaction(new ISqlJetTransaction() {
                @Override
                public Object run(SqlJetDb sjd) throws SqlJetException {
                    ISqlJetCursor c = sjd.getTable(RSS).lookup(INDEX_RSS_ID, id);
                    if (c.first()){
                        try {
                            URI uri = new URI(c.getString("link"));                            
                            return uri.getScheme() + "://" + uri.getAuthority();
                        } catch (URISyntaxException ex) {
                            Logger.getLogger(SQLJETHelper.class.getName()).log(Level.SEVERE, "Invalid link for id " + id, ex);
                        }
                    }
                    return null;
                }
            });
        } catch (SqlJetException ex) {
            Logger.getLogger(SQLJETHelper.class.getName()).log(Level.SEVERE, "Error geting link from " + id, ex);
        }
        return null;        
    }    
    
    /**
     * Rewrites the first row with this id, copying every column in table order and setting read to
     * 1. timestamp is kept, so the row's place in clean's newest-first walk does not move. An
     * unknown id changes nothing.
     */
    public void markRead (String id) throws SqlJetException {
        db.runWriteTransaction(new ISqlJetTransaction() {
            @Override
            public Object run(SqlJetDb db) throws SqlJetException {
                ISqlJetCursor c = db.getTable(FEEDS).lookup(INDEX_FEEDS_ID, id);
                if (c.first()) {
                    c.update(c.getValue("id"), c.getValue("title"), c.getValue("author"), c.getValue("link"), c.getValue("description"), c.getValue("date"), c.getValue("rss"),1, c.getValue("timestamp"));
                }
                return true;
            }
        });
    }
    
    public void delFeedsFromRssId (String id) throws SqlJetException {
        db.runWriteTransaction(new ISqlJetTransaction() {
            @Override
            public Object run(SqlJetDb db) throws SqlJetException {
                ISqlJetCursor c = db.getTable(FEEDS).lookup(INDEX_FEEDS_RSS, id);
                // delete() moves the cursor on to the next row.
                while (!c.eof()) {
                    c.delete();
                }                
                return true;
            }
        });
    }
    
    /**
     * Deletes the source's rss row (first match only) and its filter rows in one transaction. It
     * then refreshes the category cache, deletes the source's feeds in a second transaction and
     * reloads the filter cache. If deleting the feeds throws, the source and its filters are
     * already gone.
     */
    public void deleteRss (String id) throws SqlJetException {
        db.runWriteTransaction((SqlJetDb t) -> {
            //RSS table
            ISqlJetCursor c = t.getTable(RSS).lookup(INDEX_RSS_ID, id);
            if (c.first()) {
                c.delete();
            }
            //Filters tables
            c = t.getTable(FILTERS).open();
            // As in delFilter, next() runs only for kept rows, because delete() already moves the
            // cursor.
            while (!c.eof()) {
                if (c.getString("rss").equals(id)) {
                    c.delete();
                } else {
                    c.next();
                }
            }            
            
            return true;
        });
        loadRssToCat();
        delFeedsFromRssId(id);  
        loadFilters();
    }
    
    
    /**
     * Changes only the cat column of the first matching row, then reloads the cache so Feeds built
     * later carry the new category.
     */
    public void editRSS(String id, String cat) throws SqlJetException {
        db.runWriteTransaction(new ISqlJetTransaction() {
            @Override
            public Object run(SqlJetDb db) throws SqlJetException {
                ISqlJetCursor c = db.getTable(RSS).lookup(INDEX_RSS_ID, id);
                if (c.first()) {
                    c.update(c.getValue("id"), c.getValue("url"), c.getValue("title"), c.getValue("link"), c.getValue("description"), cat, c.getValue("timestamp"));
                }
                return true;
            }
        });
        loadRssToCat();
    }
    
    /**
     * Groups sources by category in a TreeMap, so categories come out sorted by name, and items
     * come out by title through Category's TreeSet. On a read error the error is logged and
     * whatever was grouped so far is returned.
     */
    public Collection<Category> getMenuData () {
        final Map<String, Category> data = new TreeMap<> ();
        try {
            db.runReadTransaction(new ISqlJetTransaction() {
                @Override
                public Object run(SqlJetDb db) throws SqlJetException {
                    ISqlJetCursor c = db.getTable(RSS).open();
                    if (c.first()) {
                        do {
                            final Category.Item item = new Category.Item(c.getString("id"),c.getString("title"),c.getString("url") );
                            String cat = c.getString("cat");
                            // A null cat falls under "Uncategorized", the same name Category's
                            // constructor uses, so both paths agree.
                            if (cat == null) {
                                cat = "Uncategorized";
                            }
                            if (!data.containsKey(cat)) {
                                data.put(cat, new Category(cat));
                            }
                            data.get(cat).items.add(item);
                        } while (c.next());
                    }
                    return true;
                }
            });
        } catch (SqlJetException ex) {
            Logger.getLogger(SQLJETHelper.class.getName()).log(Level.SEVERE, "Error getting menu data", ex);
        }        
        return data.values();
    }
    
    /**
     * Inserts values in the rss table's column order, with created stored as epoch milliseconds,
     * then reloads the category cache so getCatFromRss knows the new id. No check for an existing
     * id is made, so a source added twice gives two rows with the same id.
     */
    public synchronized void addRSS (final Rss rss) throws SqlJetException {
        db.runWriteTransaction(new ISqlJetTransaction() {
            @Override
            public Object run(SqlJetDb db) throws SqlJetException {
                db.getTable(RSS).insert(rss.id, rss.url, rss.title, rss.link, rss.description, rss.cat, rss.created.getTime());
                loadRssToCat();
                return true;
            }
        });        
    }
    
    /**
     * Merges parsed entries into the feeds table by id and returns how many new rows were
     * inserted. Rewritten rows are not counted, and a failed transaction is logged and reports 0.
     */
    public synchronized int addFeeds(final Collection<Feed> feeds, String cat) {
        try {
            return (int)db.runWriteTransaction(new ISqlJetTransaction() {
                @Override
                public Object run(SqlJetDb db) throws SqlJetException {
                    int count = 0;
                    for (Feed feed : feeds) {
                        ISqlJetCursor lookup = db.getTable(FEEDS).lookup(INDEX_FEEDS_ID, feed.id);
                        if (lookup.first()) {
                            Feed f = new Feed(lookup);
                            // A change to title, author, link or rss rewrites the row as unread
                            // with a fresh timestamp.
                            if (!feed.equals(f)) {
                                lookup.update(feed.id, feed.title, feed.author, feed.link, feed.description, feed.date.getTime(), feed.rss, 0, Calendar.getInstance().getTimeInMillis());
                            } else {
                                // Same identity but a new description: the row is rewritten and
                                // keeps its read flag, though its timestamp is refreshed. An
                                // unchanged entry is left alone, timestamp included.
                                if (!f.description.equals(feed.description)) {
                                    if (f.isRead) {
                                        lookup.update(feed.id, feed.title, feed.author, feed.link, feed.description, feed.date.getTime(), feed.rss, 1, Calendar.getInstance().getTimeInMillis());
                                    } else {
                                        lookup.update(feed.id, feed.title, feed.author, feed.link, feed.description, feed.date.getTime(), feed.rss, 0, Calendar.getInstance().getTimeInMillis());
                                    }
                                }
                            }
                        } else {
                            // New rows start unread, stamped with the current time for clean's
                            // ordering.
                            db.getTable(FEEDS).insert(feed.id,feed.title, feed.author, feed.link, feed.description, feed.date.getTime(), feed.rss, 0, Calendar.getInstance().getTimeInMillis());
                            count++;
                        }
                    }
                    return count;
                }
            });
        } catch (SqlJetException ex) {
            Logger.getLogger(SQLJETHelper.class.getName()).log(Level.SEVERE, "Error adding feeds", ex);
        }
        
        return 0;        
    }    
    
    /**
     * Returns only unread entries, found through the read index with value 0, in index order. On a
     * read error, whatever was read so far is returned.
     */
    public Collection<Feed> getFeeds () {
        Collection<Feed> feeds = new LinkedList<>();
        try {
            db.runReadTransaction(new ISqlJetTransaction() {
                @Override
                public Object run (final SqlJetDb db) throws SqlJetException {
                    final ISqlJetCursor c = db.getTable(FEEDS).lookup(INDEX_FEEDS_READ, 0);
                    if (c.first()){
                        do {
                            feeds.add(new Feed(c));
                        } while (c.next());
                    }                    
                    return true;
                }
            });
        } catch (SqlJetException ex) {
            Logger.getLogger(SQLJETHelper.class.getName()).log(Level.SEVERE, null, ex);
        }
        return feeds;
    }
    
    /**
     * Sources come back in a TreeSet sorted by title, so two sources with equal titles count as
     * one and only the first one read is kept. Errors are logged and yield the partial set.
     */
    public Collection<Rss> getRsss () {
        Collection<Rss> rsss = new TreeSet<>();
        try {
            db.runReadTransaction(new ISqlJetTransaction() {
                @Override
                public Object run(SqlJetDb db) throws SqlJetException {
                    ISqlJetCursor c = db.getTable(RSS).open();
                    if (c.first()){
                        do {
                            rsss.add(new Rss(c));
                        } while (c.next());
                    }                                        
                    return true;
                }
            });
        } catch (SqlJetException ex) {
            Logger.getLogger(SQLJETHelper.class.getName()).log(Level.SEVERE, null, ex);
        }
        return rsss;
    }
    
    /**
     * Gives one Category per distinct cat value, sorted by name, with null cats merged into
     * "Uncategorized". Unlike getRsss, a read error is thrown to the caller.
     */
    public Collection<Category> getCats () throws SqlJetException{
        final Collection<Category> categories = new TreeSet<> ();
        db.runReadTransaction(new ISqlJetTransaction() {
            @Override
            public Object run(SqlJetDb db) throws SqlJetException {
                ISqlJetCursor c = db.getTable(RSS).open();
                if (c.first()) {
                    do {
                        categories.add(new Category(c.getString("cat")));
                    } while (c.next());
                }
                return true;
            }
        });
        return categories;
    }
}
