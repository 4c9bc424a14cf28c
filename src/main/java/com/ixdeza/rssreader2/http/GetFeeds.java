/*
 * Handles /getFeeds by returning the data manager's feeds, minus any feed whose rss field does not
 * equal the id of a currently listed Rss.
 */
package com.ixdeza.rssreader2.http;

import com.ixdeza.rssreader2.RSSReader2;
import com.ixdeza.rssreader2.data.Feed;
import com.ixdeza.rssreader2.data.Rss;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

@WebServlet(urlPatterns = "/getFeeds")
public class GetFeeds extends JSONServlet {
    @Override
    Object getResponse(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The ids go into a HashSet, so each membership check in the loop below is a hash lookup
        // instead of a scan.
        Collection<String> rsss = new HashSet<>();
        for(Rss rss : RSSReader2.dataManager.getRsss()) {
            rsss.add(rss.id);
        }
        Collection<Feed> feeds = RSSReader2.dataManager.getFeeds();
        Iterator<Feed> iterator = feeds.iterator();
        while(iterator.hasNext()) {
            // Removing through the iterator avoids a ConcurrentModificationException, and the
            // removal acts on the collection getFeeds returned.
            if (!rsss.contains(iterator.next().rss)) iterator.remove();
        }
        return feeds;
    }
}
