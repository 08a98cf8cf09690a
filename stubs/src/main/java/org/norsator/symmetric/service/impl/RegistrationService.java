/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import com.google.gson.Gson;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.AbstractSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.ext.INodeRegistrationAuthenticator;
import org.norsator.symmetric.ext.INodeRegistrationListener;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.model.RegistrationRequest;
import org.norsator.symmetric.model.RegistrationRequest.RegistrationStatus;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IRegistrationService;
import org.norsator.symmetric.service.ITriggerRouterService;

/**
 * Registration of other nodes with this one: opening registration creates the node and its
 * security with a new password; requests are kept in the registration_request table. A node that
 * asks at /sync/&lt;engine&gt;/registration is registered when registration is open for it (or
 * auto.registration is on) or an INodeRegistrationAuthenticator accepts its credentials. An
 * unregistered engine with a registration.url asks its server, from a thread started with the
 * engine, again after a wait or when a listener wakes the thread, and saves the identity that
 * the server answers with this server's configuration (node groups, group links, channels,
 * triggers, routers and trigger routers) and the server's own node, security and hosts in its own
 * tables, and records its own heartbeat at once. A node's deployment type goes with its request
 * and is kept on its node.
 */
public class RegistrationService extends AbstractService implements IRegistrationService {

    protected List<RegistrationRequest> requests = new ModelTable<>(this, "registration_request", RegistrationRequest.class,
            RegistrationRequest::new, "create_time").asList();

    protected volatile Thread registrationThread;

    public RegistrationService(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    public boolean isAutoRegistration() {
        return parameterService.is("auto.registration", false);
    }

    @Override
    public boolean isRegistrationOpen(String nodeGroupId, String externalId) {
        Node node = engine.getNodeService().findNodeByExternalId(nodeGroupId, externalId);
        if (node == null) {
            return false;
        }
        NodeSecurity security = engine.getNodeService().findNodeSecurity(node.getNodeId());
        return security != null && security.isRegistrationEnabled();
    }

    @Override
    public String openRegistration(Node node) {
        String nodeId = openRegistration(node.getNodeGroupId(), node.getExternalId(), node.getSyncUrl(), null, null);
        Node opened = engine.getNodeService().findNode(nodeId);
        opened.setDeploymentType(node.getDeploymentType());
        ((NodeService) engine.getNodeService()).save(opened);
        return nodeId;
    }

    @Override
    public String openRegistration(String nodeGroupId, String externalId) {
        return openRegistration(nodeGroupId, externalId, null, null, null);
    }

    @Override
    public String openRegistration(String nodeGroupId, String externalId, String remoteHost, String remoteAddress) {
        String nodeId = openRegistration(nodeGroupId, externalId, null, null, null);
        for (RegistrationRequest request : requests) {
            if (request.getNodeGroupId().equals(nodeGroupId) && request.getExternalId().equals(externalId)
                    && (remoteHost == null || remoteHost.equals(request.getHostName()))) {
                requests.remove(request);
                request.setStatus(RegistrationStatus.OK);
                request.setRegisteredNodeId(nodeId);
                request.setLastUpdateTime(new Date());
                requests.add(request);
            }
        }
        return nodeId;
    }

    @Override
    public synchronized String openRegistration(String nodeGroupId, String externalId, String syncUrl, Date notBefore, Date notAfter) {
        NodeService nodeService = (NodeService) engine.getNodeService();
        Node node = nodeService.findNodeByExternalId(nodeGroupId, externalId);
        if (node == null) {
            node = new Node(externalId, nodeGroupId);
            node.setExternalId(externalId);
            node.setSyncUrl(syncUrl);
            node.setCreatedAtNodeId(engine.getNodeId());
            nodeService.save(node);
        }
        NodeSecurity security = nodeService.findNodeSecurity(node.getNodeId());
        if (security == null) {
            security = new NodeSecurity(node.getNodeId());
            security.setCreatedAtNodeId(engine.getNodeId());
        }
        security.setNodePassword(engine.getSecurityService().nextSecureHexString(30));
        security.setRegistrationEnabled(true);
        security.setRegistrationTime(null);
        nodeService.save(security);
        return node.getNodeId();
    }

    @Override
    public void reOpenRegistration(String nodeId) {
        Node node = engine.getNodeService().findNode(nodeId);
        if (node != null) {
            openRegistration(node.getNodeGroupId(), node.getExternalId(), node.getSyncUrl(), null, null);
        }
    }

    @Override
    public synchronized List<RegistrationRequest> getRegistrationRequests(boolean includeNodesWithOpenRegistrations, boolean includeRejects) {
        List<RegistrationRequest> list = new ArrayList<>();
        for (RegistrationRequest request : requests) {
            if ((includeRejects || request.getStatus() != RegistrationStatus.RJ)
                    && (includeNodesWithOpenRegistrations || !isRegistrationOpen(request.getNodeGroupId(), request.getExternalId()))) {
                list.add(request);
            }
        }
        return list;
    }

    @Override
    public synchronized void saveRegistrationRequest(RegistrationRequest request) {
        requests.removeIf(r -> StringUtils.equals(r.getNodeGroupId(), request.getNodeGroupId())
                && StringUtils.equals(r.getExternalId(), request.getExternalId()) && StringUtils.equals(r.getHostName(), request.getHostName()));
        if (request.getCreateTime() == null) {
            request.setCreateTime(new Date());
        }
        request.setLastUpdateTime(new Date());
        requests.add(request);
    }

    /**
     * Registers the node that asks, as the server: when registration is open for it, auto
     * registration is on, or an authenticator accepts the credentials, its node and security are
     * (created and) marked registered and its security is returned; else the request is kept for
     * the Nodes screen and null is returned.
     */
    public synchronized NodeSecurity registerNode(Node requested, String hostName, String ipAddress, String userId, String password) {
        String groupId = requested.getNodeGroupId();
        String externalId = requested.getExternalId();
        boolean accepted = isAutoRegistration() || isRegistrationOpen(groupId, externalId);
        if (!accepted && (userId != null || password != null)) {
            for (INodeRegistrationAuthenticator authenticator : engine.getExtensionService()
                    .getExtensionPointList(INodeRegistrationAuthenticator.class)) {
                if (authenticator.authenticate(userId, password)) {
                    accepted = true;
                    break;
                }
            }
        }
        RegistrationRequest request = new RegistrationRequest(requested, RegistrationStatus.RQ, hostName, ipAddress);
        for (RegistrationRequest existing : requests) {
            if (existing.getNodeGroupId().equals(groupId) && existing.getExternalId().equals(externalId)
                    && StringUtils.equals(existing.getHostName(), hostName)) {
                request = existing;
            }
        }
        request.setAttemptCount(request.getAttemptCount() + 1);
        if (!accepted) {
            saveRegistrationRequest(request);
            return null;
        }
        if (!isRegistrationOpen(groupId, externalId)) {
            openRegistration(groupId, externalId, requested.getSyncUrl(), null, null);
        }
        NodeService nodeService = (NodeService) engine.getNodeService();
        Node node = nodeService.findNodeByExternalId(groupId, externalId);
        node.setSyncUrl(requested.getSyncUrl());
        node.setSymmetricVersion(requested.getSymmetricVersion());
        node.setDatabaseType(requested.getDatabaseType());
        node.setDeploymentType(StringUtils.defaultString(requested.getDeploymentType(), node.getDeploymentType()));
        nodeService.save(node);
        NodeSecurity security = nodeService.findNodeSecurity(node.getNodeId());
        security.setRegistrationEnabled(false);
        security.setRegistrationTime(new Date());
        nodeService.save(security);
        request.setStatus(RegistrationStatus.OK);
        request.setRegisteredNodeId(node.getNodeId());
        saveRegistrationRequest(request);
        return security;
    }

    /**
     * Adds this server's configuration to a registration answer, each kind of model as JSON, with
     * this server's own node, its hosts and the security that its requests to the registered node
     * carry.
     */
    public void putConfiguration(Properties answer) {
        Gson gson = new Gson();
        IConfigurationService configurationService = engine.getConfigurationService();
        ITriggerRouterService triggerRouterService = engine.getTriggerRouterService();
        answer.setProperty("server.node", gson.toJson(engine.getNodeService().findIdentity()));
        answer.setProperty("server.node.security", gson.toJson(engine.getNodeService().findNodeSecurity(engine.getNodeId())));
        answer.setProperty("server.node.hosts", gson.toJson(engine.getNodeService().findNodeHosts(engine.getNodeId())));
        answer.setProperty("node.groups", gson.toJson(configurationService.getNodeGroups()));
        answer.setProperty("node.group.links", gson.toJson(configurationService.getNodeGroupLinks(true)));
        answer.setProperty("channels", gson.toJson(configurationService.getChannels(true).values()));
        answer.setProperty("triggers", gson.toJson(triggerRouterService.getTriggers()));
        answer.setProperty("routers", gson.toJson(triggerRouterService.getRouters()));
        answer.setProperty("trigger.routers", gson.toJson(triggerRouterService.getTriggerRouters(true)));
    }

    /**
     * Saves the configuration of a registration answer, with the server's node, security and
     * hosts, through this engine's services.
     */
    protected void saveConfiguration(Properties answer) {
        Gson gson = new Gson();
        IConfigurationService configurationService = engine.getConfigurationService();
        ITriggerRouterService triggerRouterService = engine.getTriggerRouterService();
        NodeService nodeService = (NodeService) engine.getNodeService();
        nodeService.save(gson.fromJson(answer.getProperty("server.node"), Node.class));
        nodeService.save(gson.fromJson(answer.getProperty("server.node.security"), NodeSecurity.class));
        for (NodeHost host : gson.fromJson(answer.getProperty("server.node.hosts"), NodeHost[].class)) {
            nodeService.updateNodeHost(host);
        }
        for (NodeGroup group : gson.fromJson(answer.getProperty("node.groups"), NodeGroup[].class)) {
            configurationService.saveNodeGroup(group);
        }
        for (NodeGroupLink link : gson.fromJson(answer.getProperty("node.group.links"), NodeGroupLink[].class)) {
            configurationService.saveNodeGroupLink(link);
        }
        for (Channel channel : gson.fromJson(answer.getProperty("channels"), Channel[].class)) {
            configurationService.saveChannel(channel, true);
        }
        for (Trigger trigger : gson.fromJson(answer.getProperty("triggers"), Trigger[].class)) {
            triggerRouterService.saveTrigger(trigger);
        }
        for (Router router : gson.fromJson(answer.getProperty("routers"), Router[].class)) {
            triggerRouterService.saveRouter(router);
        }
        for (TriggerRouter triggerRouter : gson.fromJson(answer.getProperty("trigger.routers"), TriggerRouter[].class)) {
            triggerRouterService.saveTriggerRouter(triggerRouter, true);
        }
    }

    /**
     * Starts the thread that registers this engine with its registration server, while it is
     * unregistered and has a registration URL.
     */
    public synchronized void startRegistration() {
        if (registrationThread == null && !engine.isRegistered() && !parameterService.isRegistrationServer()) {
            registrationThread = new Thread(this::registerWithServer, "registration-" + engine.getEngineName());
            registrationThread.setDaemon(true);
            registrationThread.start();
        }
    }

    public synchronized void stopRegistration() {
        Thread thread = registrationThread;
        registrationThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    protected void registerWithServer() {
        Thread thread = Thread.currentThread();
        while (registrationThread == thread && !engine.isRegistered()) {
            String url = parameterService.getRegistrationUrl();
            tell(listener -> listener.registrationUrlUpdated(url));
            tell(listener -> listener.registrationStarting(thread));
            try {
                if (attemptRegistration(url)) {
                    tell(INodeRegistrationListener::registrationSyncTriggers);
                    engine.syncTriggers();
                    tell(INodeRegistrationListener::registrationSuccessful);
                    break;
                }
            } catch (IOException | RuntimeException e) {
                log.warn("Could not register with {}: {}", url, e.toString());
                Throwable cause = e;
                while (cause.getMessage() == null && cause.getCause() != null) {
                    cause = cause.getCause();
                }
                String message = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
                tell(listener -> listener.registrationFailed(message));
            } catch (InterruptedException e) {
                continue;
            }
            int seconds = parameterService.getInt("registration.attempt.wait.seconds", 60);
            tell(listener -> listener.registrationNextAttemptUpdated(seconds));
            try {
                Thread.sleep(seconds * 1000L);
            } catch (InterruptedException e) {
                // woken for an attempt now, or stopped
            }
        }
        synchronized (this) {
            if (registrationThread == thread) {
                registrationThread = null;
            }
        }
    }

    /**
     * Posts this node's group, external id, sync URL and deployment type, with the listeners'
     * request properties, to the server; saves the configuration, then the identity and password,
     * that it answers, and records this node's heartbeat (its own host row). False when the server
     * refuses, after telling the listeners why.
     */
    protected boolean attemptRegistration(String url) throws IOException, InterruptedException {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("nodeGroupId", parameterService.getNodeGroupId());
        form.put("externalId", parameterService.getExternalId());
        form.put("syncUrl", parameterService.getSyncUrl());
        form.put("symmetricVersion", Version.version());
        form.put("databaseType", getPlatform().getName());
        form.put("deploymentType", ((AbstractSymmetricEngine) engine).getDeploymentType());
        for (INodeRegistrationListener listener : engine.getExtensionService().getExtensionPointList(INodeRegistrationListener.class)) {
            Map<String, String> properties = listener.getRequestProperties();
            if (properties != null) {
                form.putAll(properties);
            }
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            if (entry.getValue() != null) {
                body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
            }
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(StringUtils.removeEnd(url, "/") + "/registration"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            String message = StringUtils.defaultIfBlank(response.body(), "Registration failed with status " + response.statusCode())
                    .trim();
            tell(listener -> listener.registrationFailed(message));
            return false;
        }
        Properties answer = new Properties();
        answer.load(new StringReader(response.body()));
        saveConfiguration(answer);
        Node node = new Node(answer.getProperty("node.id"), answer.getProperty("node.group.id"));
        node.setExternalId(answer.getProperty("external.id"));
        node.setSyncUrl(parameterService.getSyncUrl());
        node.setSymmetricVersion(Version.version());
        node.setDatabaseType(getPlatform().getName());
        node.setDeploymentType(((AbstractSymmetricEngine) engine).getDeploymentType());
        node.setCreatedAtNodeId(answer.getProperty("created.at.node.id"));
        NodeSecurity security = new NodeSecurity(node.getNodeId());
        security.setNodePassword(answer.getProperty("node.password"));
        security.setRegistrationTime(new Date());
        security.setCreatedAtNodeId(node.getCreatedAtNodeId());
        ((NodeService) engine.getNodeService()).saveIdentity(node, security);
        engine.heartbeat(false);
        log.info("Registered as node {} with {}", node.getNodeId(), url);
        return true;
    }

    protected void tell(Consumer<INodeRegistrationListener> event) {
        for (INodeRegistrationListener listener : engine.getExtensionService().getExtensionPointList(INodeRegistrationListener.class)) {
            try {
                event.accept(listener);
            } catch (RuntimeException e) {
                log.warn("A registration listener failed", e);
            }
        }
    }
}
