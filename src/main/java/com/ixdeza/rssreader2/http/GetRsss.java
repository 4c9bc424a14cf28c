/*
 * Handles /getRsss by returning the data manager's rss collection as the response object, without
 * reading any request parameters.
 */
package com.ixdeza.rssreader2.http;

import com.ixdeza.rssreader2.RSSReader2;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(urlPatterns = "/getRsss")
public class GetRsss extends JSONServlet {
    @Override
    public Object getResponse(HttpServletRequest request, HttpServletResponse response) {
        return RSSReader2.dataManager.getRsss();
    }
}
