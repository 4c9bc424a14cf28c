/*
 * Serves the root path. It loads icons.svg once at class load, then on each GET stores the rss
 * list, menu data and SVG text as request attributes and forwards to index.jsp to render the page.
 */
package com.ixdeza.rssreader2.http;

import com.ixdeza.rssreader2.RSSReader2;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import utils.StringUtil;

import web.JSON;

@WebServlet(name = "Index", urlPatterns = {""})
public class Index extends HttpServlet {
    private static String SVG;
    static {
        try {
            SVG = StringUtil.inputStreamToString(Index.class.getResourceAsStream("/webroot/static/icons.svg"), StandardCharsets.UTF_8); 
        } catch (IOException ex) {
            Logger.getLogger(Index.class.getName()).log(Level.SEVERE, null, ex);
            // A failure to read the icon file ends the whole JVM with status 10 instead of leaving
            // SVG unset for doGet.
            System.exit(10);
        }
    }
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        req.setAttribute("RSSS", JSON.encode(RSSReader2.dataManager.getRsss()));
        // getMenuData is called twice: CATS receives its JSON-encoded text, while categories (set
        // below) receives the object itself.
        req.setAttribute("CATS", JSON.encode(RSSReader2.dataManager.getMenuData()));
        req.setAttribute("SVG", SVG);
        req.setAttribute("categories", RSSReader2.dataManager.getMenuData());
        req.getRequestDispatcher( "index.jsp" ).forward(req, resp);
    }

}
