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

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.service.impl.RegistrationService;

/**
 * An engine that the web application serves: requests to /sync/&lt;engine&gt;/... go to its URI
 * handlers through their interceptors. Its own handlers answer ping, push (the pushed body is read
 * and nothing is loaded), info and registration (a node's identity and password with this
 * engine's configuration, when the registration service registers it; refused as not ready while
 * this engine has no identity of its own).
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
                res.getWriter().print("pong");
            }
        });
        uriHandlers.add(new AbstractUriHandler("/push/*", getParameterService()) {
            @Override
            public void handle(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
                createInputStream(req).transferTo(java.io.OutputStream.nullOutputStream());
                res.setContentType("text/plain");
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
        uriHandlers.add(new AbstractUriHandler("/registration/*", getParameterService()) {
            @Override
            public void handle(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
                Node requested = new Node(null, req.getParameter("nodeGroupId"));
                requested.setExternalId(req.getParameter("externalId"));
                requested.setSyncUrl(req.getParameter("syncUrl"));
                requested.setSymmetricVersion(req.getParameter("symmetricVersion"));
                requested.setDatabaseType(req.getParameter("databaseType"));
                requested.setDeploymentType(req.getParameter("deploymentType"));
                String password = req.getParameter("regPassword");
                res.setContentType("text/plain");
                if (StringUtils.isBlank(requested.getNodeGroupId()) || StringUtils.isBlank(requested.getExternalId())) {
                    res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    res.getWriter().print("A node group id and an external id are needed to register");
                    return;
                }
                if (getNodeService().findIdentity() == null) {
                    res.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                    res.getWriter().print("The registration server is not ready: it has no identity yet");
                    return;
                }
                NodeSecurity security = ((RegistrationService) getRegistrationService()).registerNode(requested, req.getRemoteHost(),
                        ServletUtils.whereAreYou(req), req.getParameter("regUserId"), password);
                if (security == null) {
                    res.setStatus(HttpServletResponse.SC_FORBIDDEN);
                    res.getWriter().print(password != null ? "Registration was refused: the credentials were not accepted"
                            : "Registration is not open for " + requested.getNodeGroupId() + ":" + requested.getExternalId());
                    return;
                }
                Node node = getNodeService().findNode(security.getNodeId());
                Properties answer = new Properties();
                answer.setProperty("node.id", node.getNodeId());
                answer.setProperty("node.group.id", node.getNodeGroupId());
                answer.setProperty("external.id", node.getExternalId());
                answer.setProperty("node.password", security.getNodePassword());
                answer.setProperty("created.at.node.id", String.valueOf(getNodeId()));
                ((RegistrationService) getRegistrationService()).putConfiguration(answer);
                answer.store(res.getOutputStream(), null);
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
