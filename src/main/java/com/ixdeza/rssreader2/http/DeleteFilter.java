/*
 * Handles /delFilter: passes the rss and regex parameters as received to the data manager's
 * delFilter and replies with response(0). Any exception from delFilter propagates instead of
 * producing a reply.
 */
package com.ixdeza.rssreader2.http;

import com.ixdeza.rssreader2.RSSReader2;

import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@MultipartConfig
@WebServlet(urlPatterns = "/delFilter")
public class DeleteFilter extends JSONServlet {
    @Override
    Object getResponse(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String rss = request.getParameter("rss");
        String regex = request.getParameter("regex");
        RSSReader2.dataManager.delFilter(rss, regex);
        return response(0);
    }
}
