/*
 * Handles /editRss: sets the category of the rss given by id to the cat parameter.
 */
package com.ixdeza.rssreader2.http;

import com.ixdeza.rssreader2.RSSReader2;

import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.tmatesoft.sqljet.core.SqlJetException;

@MultipartConfig
@WebServlet(urlPatterns = "/editRss")
public class EditRss extends JSONServlet {
    @Override
    public Object getResponse(HttpServletRequest request, HttpServletResponse response) {
        String id = request.getParameter("id");
        String cat = request.getParameter("cat");
        // A missing or empty cat is answered with code 1 before any database call is made.
        if (cat == null || cat.isEmpty()) return response(1, "Field can't be empty");
        try {
            RSSReader2.dataManager.editRSS(id, cat);
            return response(0);
        } catch (SqlJetException ex) {
            return response(1, ex.getMessage());
        }
    }
}
