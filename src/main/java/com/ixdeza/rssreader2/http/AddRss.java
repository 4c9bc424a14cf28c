/*
 * Handles /addRss by checking the url and cat parameters and fetching and parsing the feed once to
 * read its title, link and description. It then stores a new Rss record and queues an RSSUpdater
 * for it on the shared executor. Bad input comes back as code 1 with a message, while I/O and feed
 * parse errors are thrown to the caller.
 */
package com.ixdeza.rssreader2.http;

import com.ixdeza.rssreader2.RSSReader2;
import com.ixdeza.rssreader2.RSSUpdater;
import com.ixdeza.rssreader2.data.Rss;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.FeedException;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;

import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import org.tmatesoft.sqljet.core.SqlJetException;

@MultipartConfig
@WebServlet(urlPatterns = "/addRss")
public class AddRss extends JSONServlet {
    @Override
    public Object getResponse(HttpServletRequest request, HttpServletResponse response) throws IOException, IllegalArgumentException, FeedException, SqlJetException {
        String url = request.getParameter("url");
        String cat = request.getParameter("cat");
        if (url == null || cat == null || url.isEmpty() || cat.isEmpty()) return response(1, "Form's inputs can't be empty");
        try {
            URL feedUrl = new URL(url);
            String protocol = feedUrl.getProtocol();
            // Only http and https pass; a string such as file:/tmp/x parses as a URL but gets the
            // same "Invalid url" reply as a malformed one.
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) return response(1, "Invalid url");
            SyndFeed feed;
            // Try-with-resources closes the stream as soon as the feed is parsed, before anything
            // is stored.
            try (InputStream in = RSSUpdater.open(url)) {
                feed = new SyndFeedInput().build(new XmlReader(RSSUpdater.detectGzipStream(in)));
            }
            Rss rss = new Rss(url, feed.getTitle(), feed.getLink(), feed.getDescription(), cat, Calendar.getInstance().getTime());
            // The record is added before the update task is queued, so the task starts from an Rss
            // the data manager already holds.
            RSSReader2.dataManager.addRSS(rss);
            RSSReader2.executor.execute(new RSSUpdater(rss));
            return response(0);
        } catch (MalformedURLException ex) {
            return response(1, "Invalid url");
        }
    }
}
