/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.web;

import java.io.IOException;
import java.util.List;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface IUriHandler {

    void handle(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException;

    String getUriPattern();

    List<IInterceptor> getInterceptors();

    boolean isEnabled();
}
