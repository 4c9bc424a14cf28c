/*
 * Handles /addFilter: reads the rss and regex request parameters and passes them unchanged to the
 * shared data manager's addFilter. It then replies with response(0).
 */
package com.ixdeza.rssreader2.http;

import com.ixdeza.rssreader2.RSSReader2;
import com.rometools.rome.io.FeedException;

import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.tmatesoft.sqljet.core.SqlJetException;

@MultipartConfig
@WebServlet(urlPatterns = "/addFilter")
public class AddFilter extends JSONServlet {
    @Override
    public Object getResponse(HttpServletRequest request, HttpServletResponse response) throws IOException, IllegalArgumentException, FeedException, SqlJetException {
        String rss = request.getParameter("rss");
        String regex = request.getParameter("regex");
        // Any exception from addFilter propagates out of getResponse, so response(0) is reached
        // only after addFilter returns normally.
        RSSReader2.dataManager.addFilter(rss, regex);
        return response(0);
    }
}
