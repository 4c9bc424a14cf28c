/*
 * Handles /getFilters: collects the regex of each filter the data manager returns for the rss
 * parameter. The regexes come back as a list of strings in the order the filters were iterated.
 */
package com.ixdeza.rssreader2.http;

import com.ixdeza.rssreader2.RSSReader2;
import com.ixdeza.rssreader2.data.Filter;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.LinkedList;

@WebServlet(urlPatterns = "/getFilters")
public class GetFilters extends JSONServlet {
    @Override
    public Object getResponse(HttpServletRequest request, HttpServletResponse response) {
        final LinkedList<String> regexes = new LinkedList<>();
        for (Filter filter : RSSReader2.dataManager.getFilters(request.getParameter("rss"))) {
            regexes.add(filter.getRegex());
        }
        return regexes;
    }
}
