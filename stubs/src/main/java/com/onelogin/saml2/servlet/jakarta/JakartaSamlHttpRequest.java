/* Stand-in for the outside library java-saml (its Jakarta toolkit is not served), not the real one: only the members that the project calls. */
package com.onelogin.saml2.servlet.jakarta;

import com.onelogin.saml2.http.HttpRequest;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JakartaSamlHttpRequest {

    /**
     * Copies the request's URL, parameters and query string into the library's own request type.
     */
    public static HttpRequest makeHttpRequest(HttpServletRequest request) {
        Map<String, List<String>> parameters = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            parameters.put(entry.getKey(), new ArrayList<>(Arrays.asList(entry.getValue())));
        }
        return new HttpRequest(request.getRequestURL().toString(), parameters, request.getQueryString());
    }
}
