/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.web;

import java.io.IOException;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class ServletUtils {

    public static final String ENGINE_HOLDER_ATTRIBUTE = SymmetricEngineHolder.class.getName();

    public static SymmetricEngineHolder getSymmetricEngineHolder(ServletContext context) {
        return (SymmetricEngineHolder) context.getAttribute(ENGINE_HOLDER_ATTRIBUTE);
    }

    /**
     * The engine is named by the path segment after the servlet path, e.g. /saml/ENGINE/acs.
     */
    public static ServerSymmetricEngine findEngine(HttpServletRequest request, ServletContext context) {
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

    /**
     * The parameter as a number, or 0 when it is missing or not a number.
     */
    public static long getParameterAsNumber(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        try {
            return StringUtils.isBlank(value) ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void sendError(HttpServletResponse response, int statusCode, String message) throws IOException {
        if (!response.isCommitted()) {
            response.sendError(statusCode, message);
        }
    }

    /**
     * The address the request came from: the first one in X-Forwarded-For when a proxy set it,
     * else the remote address.
     */
    public static String whereAreYou(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (StringUtils.isNotBlank(forwarded)) {
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }

    private static String[] pathSegments(HttpServletRequest request) {
        String path = request.getPathInfo();
        if (StringUtils.isBlank(path)) {
            return new String[0];
        }
        return StringUtils.split(path, '/');
    }
}
