/*
 * Servlet filter that, when its init parameter enabled is true, checks the X-REST-API-KEY header
 * on requests whose URI contains /engine. The key is hashed with SHA-256, Base64-encoded and
 * looked up as a property name in a static Properties. The property's value decides whether the
 * HTTP method is allowed. Rejections use sendError with status 659. Other requests, and every
 * request while disabled, pass straight down the chain.
 */
package com.norsator.symmetric.security;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.norsator.util.AppUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestApiKeyFilter implements Filter {

    private static Logger log = LoggerFactory.getLogger(RestApiKeyFilter.class);
    /**
     * Static, so all filter instances share one key table; it is replaced whole by
     * loadRestProperties.
     */
    protected static Properties prop;
    /**
     * Stays false unless init sees the parameter set to true; while false, doFilter checks
     * nothing.
     */
    private boolean enabled = false;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Boolean.valueOf yields true only for "true" in any case; a missing parameter or any
        // other text leaves the filter disabled.
        boolean filterEnabled = Boolean.valueOf(filterConfig.getInitParameter("enabled"));
        // only enable api key check if property is set to true
        if (filterEnabled) {
            enabled = true;
            loadRestProperties();
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        if (!enabled) {
            chain.doFilter(request, response);
            return;
        }

        // Casts assume an HTTP request and response.
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        String uri = httpRequest.getRequestURI();
        String apiKey = httpRequest.getHeader("X-REST-API-KEY");

        // api key check with engine interface only
        if (uri != null && uri.contains("/engine")) {
            // validate api key
            if (apiKey == null) {
                // A missing header on an /engine path is rejected before any hashing.
                httpResponse.sendError(659); /* No key provided, throw 659 */
                return;
            }

            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                log.error(e.getMessage(), e);
            }
            // Property names must therefore hold the Base64 SHA-256 hash of a key rather than the
            // key itself.
            String hashedApiKey = Base64.encodeBase64String(digest.digest(apiKey.getBytes(StandardCharsets.UTF_8)));

            if (!prop.containsKey(hashedApiKey)) {
                httpResponse.sendError(659); /* Unknown key, throw 659 */
                return;
            }

            // The property value sets the access level for this key.
            String config = prop.getProperty(hashedApiKey);
            // Upper-casing lets a method sent as "get" still match GET.
            String method = httpRequest.getMethod().toUpperCase();

            // check for read-only access
            if (config == null || (config.startsWith("readonly") && !method.equals("GET"))) {
                // A value starting with "readonly" allows only GET; any other value, such as
                // "readwrite", allows every method.
                httpResponse.sendError(659); /* Access not allowed for this key, throw 659 */
                return;
            }
        }

        // Reached for accepted keys and for every URI without /engine, for example /api/status.
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }

    /**
     * Uses the file named by sym.rest.properties.file, default security/rest.properties under the
     * install home (or the working directory when no home is known), then /rest.properties on the
     * classpath. prop is replaced before loading, so if both loads fail every /engine key is
     * rejected.
     */
    public static synchronized void loadRestProperties() {
        String symHome = AppUtils.getSymHome();
        String fileName = System.getProperty("sym.rest.properties.file", StringUtils.isNotBlank(symHome)
                ? symHome + File.separator + "security/rest.properties" : "security/rest.properties");
        // Stays false when the file is missing or fails to load, which triggers the classpath
        // fallback.
        boolean success = false;
        prop = new Properties();
        try {
            success = loadRestProperties(new FileInputStream(fileName));
            log.debug("Loaded properties from file {}", fileName);
        } catch (FileNotFoundException e) {
            log.debug("Unable to load REST properties", e);
        }
        if (!success) {
            // getResourceAsStream returns null when the resource is absent, which the helper
            // reports as false.
            if (loadRestProperties(RestApiKeyFilter.class.getResourceAsStream("/rest.properties"))) {
                log.debug("Loaded properties from classpath");
            } else {
                log.debug("No rest.properties found");
            }
        }
    }

    /**
     * Closes the stream through try-with-resources and returns true only when loading completes.
     * Load errors are logged at debug level and reported as false.
     */
    protected static boolean loadRestProperties(InputStream in) {
        if (in != null) {
            try (InputStream input = in) {
                // Loads into the current table, so entries add to whatever prop already holds; the
                // public overload clears it first by creating a new Properties.
                prop.load(input);
                return true;
            } catch (Exception e) {
                log.debug("Unable to load REST properties", e);
            }
        }
        return false;
    }
}
