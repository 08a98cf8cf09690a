/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.web;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.norsator.symmetric.transport.IConcurrentConnectionManager;

/**
 * Counts the node requests being served.
 */
public class NodeConcurrencyInterceptor implements IInterceptor {

    protected IConcurrentConnectionManager connectionManager;

    protected AtomicInteger active = new AtomicInteger();

    public NodeConcurrencyInterceptor(IConcurrentConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    @Override
    public boolean before(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        active.incrementAndGet();
        return true;
    }

    @Override
    public void after(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        active.decrementAndGet();
    }
}
