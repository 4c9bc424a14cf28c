/*
 * Handles /getCats by returning the data manager's category collection as the response object; a
 * SqlJetException from the lookup propagates to the caller.
 */
package com.ixdeza.rssreader2.http;

import com.ixdeza.rssreader2.RSSReader2;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.tmatesoft.sqljet.core.SqlJetException;

@WebServlet(urlPatterns = "/getCats")
public class GetCats extends JSONServlet {
    @Override
    Object getResponse(HttpServletRequest request, HttpServletResponse response) throws SqlJetException {
        return RSSReader2.dataManager.getCats();
    }
}
