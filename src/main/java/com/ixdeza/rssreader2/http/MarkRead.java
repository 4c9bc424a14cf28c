/*
 * Handles /markRead by marking the item named by the id parameter as read, and replies with the
 * plain string "1" instead of the response helper.
 */
package com.ixdeza.rssreader2.http;

import com.ixdeza.rssreader2.RSSReader2;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(urlPatterns = "/markRead")
public class MarkRead extends JSONServlet {
    @Override
    Object getResponse(HttpServletRequest request, HttpServletResponse response) throws Exception {
        RSSReader2.dataManager.markRead(request.getParameter("id"));
        return "1";
    }
}
