/* Stand-in for the outside library java-saml (its Jakarta toolkit is not served), not the real one: only the members that the project calls. */
package com.onelogin.saml2.servlet.jakarta;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * The response Auth answers through: it only redirects the browser.
 */
public class JakartaSamlHttpResponse {

    private final HttpServletResponse response;

    private JakartaSamlHttpResponse(HttpServletResponse response) {
        this.response = response;
    }

    public static JakartaSamlHttpResponse makeHttpResponse(HttpServletResponse response) {
        return new JakartaSamlHttpResponse(response);
    }

    public void sendRedirect(String location) throws IOException {
        response.sendRedirect(location);
    }
}
