/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.web;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;

public class ServletUtils {

    public static final String ENGINE_HOLDER_ATTRIBUTE = SymmetricEngineHolder.class.getName();

    public static SymmetricEngineHolder getSymmetricEngineHolder(ServletContext context) {
        return (SymmetricEngineHolder) context.getAttribute(ENGINE_HOLDER_ATTRIBUTE);
    }

    /**
     * The engine is named by the path segment after the servlet path, e.g. /saml/ENGINE/acs.
     */
    public static ISymmetricEngine findEngine(HttpServletRequest request, ServletContext context) {
        SymmetricEngineHolder holder = getSymmetricEngineHolder(context);
        if (holder == null) {
            return null;
        }
        String engineName = getEngineNameFromUrl(request);
        if (engineName != null && holder.getEngines().containsKey(engineName)) {
            return holder.getEngines().get(engineName);
        }
        if (holder.getEngines().size() == 1) {
            return holder.getEngines().values().iterator().next();
        }
        return null;
    }

    public static String getEngineNameFromUrl(HttpServletRequest request) {
        String[] segments = pathSegments(request);
        return segments.length > 0 ? segments[0] : null;
    }

    public static String getEndpointNameFromUrl(HttpServletRequest request) {
        String[] segments = pathSegments(request);
        return segments.length > 1 ? segments[segments.length - 1] : null;
    }

    public static String getParameter(HttpServletRequest request, String name) {
        return request.getParameter(name);
    }

    private static String[] pathSegments(HttpServletRequest request) {
        String path = request.getPathInfo();
        if (StringUtils.isBlank(path)) {
            return new String[0];
        }
        return StringUtils.split(path, '/');
    }
}
