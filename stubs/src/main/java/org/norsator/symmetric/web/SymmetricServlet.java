/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.web;

import java.io.IOException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The host engine's servlet: puts the engine holder in the servlet context at start-up and answers
 * engine requests. This stand-in moves no data between nodes.
 */
public class SymmetricServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    public void init() throws ServletException {
        if (ServletUtils.getSymmetricEngineHolder(getServletContext()) == null) {
            getServletContext().setAttribute(ServletUtils.ENGINE_HOLDER_ATTRIBUTE, new SymmetricEngineHolder());
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
}
