package com.ixdeza.rssreader2.data;

import com.ixdeza.log.Log;
import com.ixdeza.rssreader2.RSSReader2;

public class DataCleaner implements Runnable {

    @Override
    public void run() {
        Log.d("Starting data cleanner");
        // Keeps the newest keepLastFeeds entries of each rss and deletes only older read
        // entries.
        int count = RSSReader2.dataManager.clean(RSSReader2.rssreader2.keepLastFeeds);
        Log.d(count + " entries removed");
    }
    
}
