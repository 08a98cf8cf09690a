/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.web;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import jakarta.servlet.http.HttpServletRequest;

import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A handler of the requests whose path (after the engine name) matches its pattern, e.g. "/compare/*".
 */
public abstract class AbstractUriHandler implements IUriHandler {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected String uriPattern;

    protected IParameterService parameterService;

    protected List<IInterceptor> interceptors;

    protected boolean enabled = true;

    public AbstractUriHandler(String uriPattern, IParameterService parameterService, IInterceptor... interceptors) {
        this.uriPattern = uriPattern;
        this.parameterService = parameterService;
        this.interceptors = interceptors == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(interceptors));
    }

    @Override
    public String getUriPattern() {
        return uriPattern;
    }

    @Override
    public List<IInterceptor> getInterceptors() {
        return interceptors;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The request body, unzipped when the sender gzipped it.
     */
    protected InputStream createInputStream(HttpServletRequest req) throws IOException {
        InputStream is = req.getInputStream();
        String contentEncoding = req.getHeader("Content-Encoding");
        return contentEncoding != null && contentEncoding.contains("gzip") ? new GZIPInputStream(is) : is;
    }
}
