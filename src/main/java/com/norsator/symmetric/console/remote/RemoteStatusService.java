/*
 * Queues outgoing messages to target nodes on a bounded worker pool, wraps payloads in a small
 * JSON envelope, and keeps one session endpoint per node in a concurrent map. connect reuses an
 * open endpoint. When none is open and the target qualifies, it either opens a client websocket
 * itself, or records a connection request and polls until the target dials in and registers a
 * server endpoint. Message contexts are shared with each sender, so replies are matched by id
 * through getAndRemoveMessageContext. setSymmetricEngine must run before any other call, because
 * it creates the executor and resolves the node, configuration and parameter services.
 */
package com.norsator.symmetric.console.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.SymmetricException;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.transport.http.HttpConnection;
import org.norsator.util.CustomizableThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteStatusService implements IRemoteStatusService {
    static final Logger log = LoggerFactory.getLogger(RemoteStatusService.class);

    /**
     * Always true, so every endpoint that connect opens is stored in sessions.
     */
    private static final boolean USE_CACHE = true; 
    
    /**
     * Keyed by message id. RemoteStatusMessageSender fills it before each send; an entry is
     * removed on a failed send or when getAndRemoveMessageContext takes it for a reply.
     */
    private Map<String, MessageContext> messageContexts = new ConcurrentHashMap<String, MessageContext>();

    private ISymmetricEngine engine;

    private IConfigurationService configurationService;

    private INodeService nodeService;

    private IParameterService parameterService;

    /**
     * One endpoint per remote node id: either a ClientEndpoint opened by createNewSocket or a
     * ServerEndpoint registered when that node connected in.
     */
    private Map<String, SessionEndpoint> sessions = new ConcurrentHashMap<String, SessionEndpoint>();

    /**
     * One lock object per node id. Only one thread at a time can open a client socket to a given
     * node, while different nodes still connect in parallel.
     */
    private Map<String, Object> connectLocks = new ConcurrentHashMap<String, Object>();

    /**
     * Node ids asked to connect back. The same live set is returned to RemoteStatusInterceptor,
     * which removes an id when it answers that node.
     */
    private Set<String> connectionRequests = ConcurrentHashMap.newKeySet();

    private Gson gson = new GsonBuilder().create();

    private Gson gsonPrettyPrint = new GsonBuilder().setPrettyPrinting().create();

    private ThreadPoolExecutor executor;

    /**
     * Counts failed client connects. Once the count exceeds the fallback-count parameter, connect
     * treats following the link direction as switched on.
     */
    private AtomicInteger connectFailureCount = new AtomicInteger(0);

    final RemoteStatusOfflineCheck offlineCheck = new RemoteStatusOfflineCheck();

    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        this.nodeService = engine.getNodeService();
        this.configurationService = engine.getConfigurationService();
        this.parameterService = engine.getParameterService();
        // Pool size comes from a parameter. Because core threads may time out, idle workers end
        // after one minute and the pool can shrink to zero threads.
        int remoteStatusThreadCount = parameterService.getInt("remote.status.max.threads");
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(remoteStatusThreadCount,
                new CustomizableThreadFactory("remote-status-worker"));
        executor.setKeepAliveTime(1, TimeUnit.MINUTES);
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public void sendMessage(final String nodeId, final String message, final IMessageHandler messageHandler) {
        // When remote status is disabled, the message is dropped and the handler is never called.
        if (parameterService.is("remote.status.enabled", true)) {
            RemoteStatusMessageSender messageSender = new RemoteStatusMessageSender(this, messageContexts,
                    nodeService.findIdentityNodeId(), nodeId, message, messageHandler);
            executor.submit(messageSender);
        }
    }

    @Override
    public void sendMessage(final String nodeId, final String message) {
        if (parameterService.is("remote.status.enabled", true)) {
            RemoteStatusMessageSender messageSender = new RemoteStatusMessageSender(this, messageContexts,
                    nodeService.findIdentityNodeId(), nodeId, message, new DefaultMessageHandler());
            executor.submit(messageSender);
        }
    }


    @Override
    public String getMessageJsonPretty(MessageContext messageContext, MessageDirection direction, String payload) {
        // Neither overload sets the error flag. This one only adds pretty printing, which the
        // sender uses for debug logs.
        return getMessageJson(messageContext.getMessageId(), direction, payload, false, true);
    }

    @Override
    public String getMessageJson(MessageContext messageContext, MessageDirection direction, String payload) {
        return getMessageJson(messageContext.getMessageId(), direction, payload, false, false);
    }

    @Override
    public String getMessageJson(String messageId, MessageDirection direction, String payload) {
        return getMessageJson(messageId, direction, payload, false, false);
    }

    @Override
    public String getMessageJson(String messageId, MessageDirection direction, String payload, boolean errorFlag, boolean prettyPrint) {
        // The envelope holds id, dir from direction.toString() and payload, in that insertion
        // order. The error property, holding the string 1, is added only when errorFlag is true.
        JsonObject json = new JsonObject();
        json.addProperty("id", messageId);
        json.addProperty("dir", direction.toString());
        json.addProperty("payload", payload);
        if (errorFlag) {
            json.addProperty("error", "1");
        }
        if (prettyPrint) {
            return gsonPrettyPrint.toJson(json);
        } else {
            return gson.toJson(json);
        }
    }

    @Override
    public SessionEndpoint connect(String nodeId) {
        SessionEndpoint socket = sessions.get(nodeId);
        Node targetNode = getNode(nodeId);
        // A new connection is tried only when there is no open cached session and the target is
        // version 3.9.0 or later with deployment type "professional". Otherwise the cached socket
        // is returned, which may be null or closed. An endpoint that the remote node opened has no
        // jakarta session; its open Spring session for that node counts as connected.
        if ((socket == null || ((socket.getSession() == null || socket.getSession().isOpen() == false)
                && (socket.getSession(nodeId) == null || socket.getSession(nodeId).isOpen() == false)))
                && targetNode != null
                && targetNode.isVersionGreaterThanOrEqualTo(new int[] { 3, 9, 0 })
                && "professional".equals(targetNode.getDeploymentType())) {

            // Following the link direction means waiting for the target to connect in instead of
            // dialing out. Failures force it on: with a fallback count of 3, a fourth recorded
            // failure turns it on.
            boolean followGroupLinkDirection = engine.getParameterService().is("remote.status.follow.group.link.direction", false);
            if (connectFailureCount.get() > engine.getParameterService().getInt("remote.status.follow.group.link.fallback.count")) {
                followGroupLinkDirection = true;
            }

            String sourceNodeId = nodeService.findIdentityNodeId();
            NodeGroupLink link = getGroupLink(sourceNodeId, nodeId);
            if (link != null) {
                // Waiting happens only for a link whose data event action is not P. With P, the
                // source dials out itself even when following the direction is on.
                if (followGroupLinkDirection && link.getDataEventAction() != NodeGroupLinkAction.P) {
                    // Ask the target to connect back and wait for its session to register
                    connectionRequests.add(nodeId);
                    long start = System.currentTimeMillis();
                    long timeout = engine.getParameterService().getLong("remote.status.connect.timeout.ms");
                    // Polls every five seconds, so the wait can pass the timeout by up to one
                    // sleep. A 12000 ms timeout checks at about 5, 10 and 15 seconds, then stops.
                    while (System.currentTimeMillis() - start < timeout) {
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException ex) {
                            log.debug("Remote status connect interrupted. " + ex);
                            // An interrupt ends polling early and falls through to the final
                            // connected check.
                            break;
                        }
                        socket = sessions.get(nodeId);
                        if (isConnected(socket, nodeId)) {
                            break;
                        }
                    }
                    // On timeout the node id stays in connectionRequests until the interceptor
                    // consumes it.
                    if (!isConnected(socket, nodeId)) {
                        long elapsed = System.currentTimeMillis() - start;
                        throw new TimeoutException("Timeout while connecting " + sourceNodeId + "->" + nodeId + " after " + elapsed + " ms.");
                    }
                } else {
                    // Re-checks the cache under the per-node lock. A thread that waited while
                    // another connected returns that endpoint instead of opening a second one.
                    synchronized (connectLocks.computeIfAbsent(nodeId, k -> new Object())) {
                    SessionEndpoint cached = sessions.get(nodeId);
                    if (isConnected(cached, nodeId)) {
                        return cached;
                    }
                    try {
                        socket = createNewSocket(nodeId);
                        // A socket whose status check fails still counts toward the fallback, and
                        // it is still cached and returned.
                        if (socket.checkStatus() == false) {
                            connectFailureCount.incrementAndGet();
                        }
                    } catch (Exception ex) {
                        // A thrown connect error counts only when the link action is W. The
                        // exception then reaches the caller; for a sender, that leads to onError.
                        if (link.getDataEventAction() == NodeGroupLinkAction.W) {
                            connectFailureCount.incrementAndGet();
                        }
                        throw ex;
                    }
                    if(USE_CACHE){
                    	sessions.put(nodeId, socket);
                    }
                    }
                }
            } else {
                log.debug("Could not find a group link for the source node of {} and a target node of {}", sourceNodeId,
                        nodeId);
            }
        }
        // May be null when no endpoint exists and no connection was tried. May be a closed cached
        // endpoint when the target fails the version or deployment-type test.
        return socket;
    }

    private boolean isConnected(SessionEndpoint socket, String nodeId) {
        // Connected means the endpoint's own session is open or, for an endpoint without one, its
        // session kept for this node id is open.
        return socket != null && ((socket.getSession() != null && socket.getSession().isOpen())
                || (socket.getSession(nodeId) != null && socket.getSession(nodeId).isOpen()));
    }

    private ClientEndpoint createNewSocket(String targetNodeId) {
        ClientEndpoint socket = new ClientEndpoint(engine, this, targetNodeId);
        // The socket is connected before it is returned to connect and cached there.
        socket.connect(getWebSocketUrl(targetNodeId));
        return socket;
    }

    private NodeGroupLink getGroupLink(String sourceNodeId, String targetNodeId) {
        // Returns null when either node is unknown. Otherwise the link is looked up between the
        // two nodes' groups.
        Node sourceNode = getNode(sourceNodeId);
        Node targetNode = getNode(targetNodeId);
        if (sourceNode != null && targetNode != null) {
            String sourceNodeGroupId = sourceNode.getNodeGroupId();
            String targetNodeGroupId = targetNode.getNodeGroupId();
            return configurationService.getNodeGroupLinkFor(sourceNodeGroupId, targetNodeGroupId, false);
        } else {
            return null;
        }
    }

    @Override
    public String getWebSocketUrl(String nodeId) {
        Node node = getNode(nodeId);
        if (node == null) {
            log.debug("No node found for nodeId {}", nodeId);
            return null;
        }
        return getWebSocketUrl(node);
    }

    @Override
    public String getWebSocketUrl(Node node) {
        String websocketURL = node.getSyncUrl();

        // A blank sync URL falls back to the registration URL from the parameter service.
        if (StringUtils.isBlank(websocketURL)) {
            websocketURL = engine.getParameterService().getRegistrationUrl();
        }

        if (websocketURL.startsWith("https:")) {
            websocketURL = websocketURL.replaceFirst("https", "wss");
        } else if (websocketURL.startsWith("http:")) {
            websocketURL = websocketURL.replaceFirst("http", "ws");
        }
        // Everything from the first /sync/ to the end, including any query, becomes /control. A
        // URL without /sync/ keeps its path.
        websocketURL = websocketURL.replaceFirst("/sync/.*", "/control");

        String localNodeId = nodeService.findIdentity().getNodeId();
        NodeSecurity nodeSecurity = nodeService.findNodeSecurity(localNodeId, true);
        if (nodeSecurity == null) {
            throw new SymmetricException("Could not find node security entry for node " + localNodeId);
        }
        try {
            // Appends the local node id, the target node id and the local node's password as
            // securityToken, each URL-encoded as UTF-8.
            websocketURL += String.format("?sourceNodeId=%s&targetNodeId=%s&securityToken=%s",
                    URLEncoder.encode(localNodeId, "UTF-8"), URLEncoder.encode(node.getNodeId(), "UTF-8"),
                    URLEncoder.encode(nodeSecurity.getNodePassword(), "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            throw new SymmetricException("Failed to construct sync URL from websocketURL=" + websocketURL +
                    " localNodeId=" + localNodeId + " node.getNodeId()=" + node.getNodeId(), ex);
        }
        return websocketURL;
    }

    @Override
    public void registerEndpoint(String sourceNodeId, ServerEndpoint serverEndpoint) {
        // Replaces any endpoint already stored for that node, including a client endpoint opened
        // by connect.
        sessions.put(sourceNodeId, serverEndpoint);
    }

    @Override
    public void deRegisterEndpoint(String nodeId) {
        sessions.remove(nodeId);

    }

    public ISymmetricEngine getEngine() {
        return engine;
    }

    @Override
    public Map<String, SessionEndpoint> getSessions() {
        // Returns a copy, so changes to the result do not touch the live map.
        return new LinkedHashMap<>(sessions);
    }

    @Override
    public MessageContext getAndRemoveMessageContext(String messageId) {
        return messageContexts.remove(messageId);
    }

    @Override
    public Set<String> getConnectionRequests() {
        // Returns the live set, not a copy, so the interceptor's removals act on the same ids that
        // connect added.
        return connectionRequests;
    }

    @Override
    public void checkForRemoteStatusRequest(HttpConnection connection) {
        String remoteStatusHeader = connection.getHeaderField("Remote-Status-Request");
        // The header value is the id of the node that wants a session. connect runs on the
        // executor so the HTTP caller is not held up, and any error it throws is only logged.
        if (StringUtils.isEmpty(remoteStatusHeader) == false) {
            log.debug("Node {} header {} found on {}", engine.getNodeId(), remoteStatusHeader, connection.getURL());
            executor.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                	try {
						connect(remoteStatusHeader);
					} catch (Exception ex) {
                        log.debug("Exception while connecting to '" + remoteStatusHeader + "'", ex);
					}
                    return null;
                }
            });
        }

    }
    
	protected Node getNode(String nodeId) {
		// Tries the lookup with the true flag first and falls back to the one-argument findNode
		// when that returns null.
		Node node = nodeService.findNode(nodeId, true);
		if (node == null) {
		    node = nodeService.findNode(nodeId);
		}
		return node;
	}
    
}
