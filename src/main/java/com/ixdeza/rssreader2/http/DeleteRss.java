/*
 * Handles /deleteRss by deleting the rss named by the id parameter and replying with a fixed map.
 */
package com.ixdeza.rssreader2.http;

import com.ixdeza.rssreader2.RSSReader2;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

@WebServlet(urlPatterns = "/deleteRss")
public class DeleteRss extends JSONServlet {
    /**
     * A single map holding code 0, built once at class load and returned by every successful call
     * instead of being allocated per request.
     */
    private static final Map<String, Object> OK = new HashMap<>();
    static {
        OK.put("code", 0);
    }
    @Override
    Object getResponse(HttpServletRequest request, HttpServletResponse response) throws Exception {
        RSSReader2.dataManager.deleteRss(request.getParameter("id"));
        return OK;
    }
}
