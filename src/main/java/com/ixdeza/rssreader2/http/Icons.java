/*
 * Answers /icons/<id> with a cached favicon. The id names a file under RSSReader2.icons. On a
 * miss, fetch downloads site + "/favicon.ico" for the site url that dataManager gives that id and
 * saves it there, so later requests read the file. An unknown id or a failed download answers 404.
 */
package com.ixdeza.rssreader2.http;

import com.ixdeza.log.Log;
import com.ixdeza.rssreader2.RSSReader2;
import com.ixdeza.rssreader2.RSSUpdater;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import resources.Resources;

/**
 * Serves the favicon of an rss's site, fetched once into the icons directory.
 */
@WebServlet(urlPatterns = "/icons/*")
public class Icons extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // For /icons/abc the path info is "/abc", giving id "abc"; with no path info the id is "".
        String id = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        File icon = RSSReader2.icons.resolve(id).toFile();
        if (!icon.isFile() && !fetch(id, icon)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType(Resources.getMime(icon));
        response.getOutputStream().write(Resources.getAsBinary(icon));
    }

    private static boolean fetch(String id, File icon) {
        String site = RSSReader2.dataManager.getUrlFromId(id);
        if (site == null) {
            return false;
        }
        try {
            try (InputStream in = RSSUpdater.open(site + "/favicon.ico")) {
                // Any IOException while connecting or copying makes fetch return false.
                Files.copy(in, icon.toPath());
            }
            return true;
        } catch (IOException ex) {
            Log.d("No icon for " + id + " at " + site, ex);
            return false;
        }
    }
}
