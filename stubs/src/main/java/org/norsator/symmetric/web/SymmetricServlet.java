/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.web;

import java.io.IOException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The host engine's servlet: puts the engine holder in the servlet context at start-up, with the
 * context's deploymentType init parameter, starts the engines of the engines folder, and hands a
 * request for /&lt;engine&gt;/&lt;path&gt; to the engine's URI handler for that path, through the
 * handler's interceptors. This stand-in moves no data between nodes.
 */
public class SymmetricServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    public void init() throws ServletException {
        SymmetricEngineHolder holder = ServletUtils.getSymmetricEngineHolder(getServletContext());
        if (holder == null) {
            holder = new SymmetricEngineHolder();
            holder.setDeploymentType(getServletContext().getInitParameter("deploymentType"));
            getServletContext().setAttribute(ServletUtils.ENGINE_HOLDER_ATTRIBUTE, holder);
            holder.start();
        }
    }

    @Override
    public void destroy() {
        SymmetricEngineHolder holder = ServletUtils.getSymmetricEngineHolder(getServletContext());
        if (holder != null) {
            holder.stop();
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ServerSymmetricEngine engine = ServletUtils.findEngine(request, getServletContext());
        IUriHandler handler = engine == null ? null : findHandler(engine, request);
        if (handler == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        int passed = 0;
        try {
            for (IInterceptor interceptor : handler.getInterceptors()) {
                if (!interceptor.before(request, response)) {
                    return;
                }
                passed++;
            }
            for (IInterceptor interceptor : engine.getCustomInterceptors()) {
                if (!interceptor.before(request, response)) {
                    return;
                }
            }
            handler.handle(request, response);
        } finally {
            for (int i = 0; i < passed; i++) {
                handler.getInterceptors().get(i).after(request, response);
            }
        }
    }

    /**
     * The enabled handler whose pattern matches the path after the engine name.
     */
    protected IUriHandler findHandler(ServerSymmetricEngine engine, HttpServletRequest request) {
        String path = request.getPathInfo() == null ? "" : request.getPathInfo();
        String engineName = ServletUtils.getEngineNameFromUrl(request);
        if (engineName != null && path.startsWith("/" + engineName)) {
            path = path.substring(engineName.length() + 1);
        }
        for (IUriHandler handler : engine.getUriHandlers()) {
            String pattern = handler.getUriPattern();
            String prefix = pattern.endsWith("/*") ? pattern.substring(0, pattern.length() - 2) : pattern;
            if (handler.isEnabled() && (path.equals(prefix) || path.startsWith(prefix + "/"))) {
                return handler;
            }
        }
        return null;
    }
}
