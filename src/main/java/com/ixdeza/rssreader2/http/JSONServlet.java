/*
 * Gives every JSON endpoint one path: doGet and doPost both call respond, which runs the
 * subclass's getResponse. If it throws, respond logs the exception at error level and swaps in the
 * code 1 answer. It then writes the encoded result as UTF-8 application/json. The HTTP status is
 * left as it is on failure, so callers read success from the code field.
 */
package com.ixdeza.rssreader2.http;

import com.ixdeza.log.Log;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import web.JSON;

/**
 * Base of the JSON endpoints: GET and POST both answer JSON.encode of getResponse's result. An
 * exception out of getResponse is answered with code 1 and its message.
 */
public abstract class JSONServlet extends HttpServlet {

    abstract Object getResponse(HttpServletRequest request, HttpServletResponse response) throws Exception;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        respond(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        respond(request, response);
    }

    private void respond(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Object result;
        try {
            result = getResponse(request, response);
        } catch (Exception ex) {
            Log.e("Error answering " + request.getRequestURI(), ex);
            // getMessage may be null, and JSON keeps nulls, so the answer then holds
            // "message":null.
            result = response(1, ex.getMessage());
        }
        // Both are set before getWriter, which fixes the writer's charset when it is called.
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(JSON.encode(result));
    }

    Map<String, Object> response(int code) {
        final Map<String, Object> ret = new HashMap<>();
        ret.put("code", code);
        return ret;
    }

    Map<String, Object> response(int code, String message) {
        final Map<String, Object> ret = response(code);
        ret.put("message", message);
        return ret;
    }
}
