/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.web;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.norsator.symmetric.ClientSymmetricEngine;

/**
 * An engine that the web application serves: requests to /sync/&lt;engine&gt;/... go to its URI
 * handlers through their interceptors.
 */
public class ServerSymmetricEngine extends ClientSymmetricEngine {

    protected List<IUriHandler> uriHandlers = new ArrayList<>();

    protected List<IInterceptor> customInterceptors = new ArrayList<>();

    protected AuthenticationInterceptor authInterceptor;

    protected NodeConcurrencyInterceptor concurrencyInterceptor;

    protected boolean serverInitialized;

    public ServerSymmetricEngine(File propertiesFile) {
        super(propertiesFile, true);
    }

    public ServerSymmetricEngine(Properties properties) {
        super(properties, true);
    }

    /**
     * Sets up the URI handlers once and lets the server lifecycle listeners add theirs.
     */
    protected synchronized void initServer() {
        if (serverInitialized) {
            return;
        }
        authInterceptor = new AuthenticationInterceptor(getNodeService());
        concurrencyInterceptor = new NodeConcurrencyInterceptor(getConcurrentConnectionManager());
        uriHandlers.add(new AbstractUriHandler("/ping/*", getParameterService()) {
            @Override
            public void handle(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
                res.setContentType("text/plain");
                res.getWriter().print("OK");
            }
        });
        uriHandlers.add(new AbstractUriHandler("/info/*", getParameterService()) {
            @Override
            public void handle(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
                Properties info = new Properties();
                java.util.Set<String> groups = new java.util.TreeSet<>();
                for (org.norsator.symmetric.model.NodeGroup group : getConfigurationService().getNodeGroups()) {
                    groups.add(group.getNodeGroupId());
                }
                if (getParameterService().getNodeGroupId() != null) {
                    groups.add(getParameterService().getNodeGroupId());
                }
                info.setProperty("group.ids", String.join(",", groups));
                info.setProperty("external.id", String.valueOf(getParameterService().getExternalId()));
                info.setProperty("cluster.server.id", getClusterService().getServerId());
                info.setProperty("bulk.loader.enabled", String.valueOf(getParameterService().is("bulk.loader.enabled", false)));
                res.setContentType("text/plain");
                info.store(res.getOutputStream(), null);
            }
        });
        for (IServerSymmetricEngineLifecycle lifecycle : getExtensionService().getExtensionPointList(IServerSymmetricEngineLifecycle.class)) {
            lifecycle.initServer(this, uriHandlers, customInterceptors.toArray(new IInterceptor[customInterceptors.size()]),
                    authInterceptor, concurrencyInterceptor);
        }
        serverInitialized = true;
    }

    @Override
    public synchronized boolean start() {
        initServer();
        return super.start();
    }

    public List<IUriHandler> getUriHandlers() {
        return uriHandlers;
    }

    public List<IInterceptor> getCustomInterceptors() {
        return customInterceptors;
    }

    public void addInterceptor(IInterceptor interceptor) {
        customInterceptors.add(interceptor);
    }

    /**
     * The two arrays joined into one.
     */
    public IInterceptor[] add(IInterceptor[] first, IInterceptor[] second) {
        IInterceptor[] all = new IInterceptor[(first == null ? 0 : first.length) + (second == null ? 0 : second.length)];
        int index = 0;
        for (IInterceptor[] part : new IInterceptor[][] { first, second }) {
            if (part != null) {
                System.arraycopy(part, 0, all, index, part.length);
                index += part.length;
            }
        }
        return all;
    }
}
