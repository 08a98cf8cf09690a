/*
 * Receives WebSocket connections from remote nodes and passes their text messages on to a
 * per-connection WsMessageHandler. On connect it reads sourceNodeId, targetNodeId and
 * securityToken from the URL query, finds the local engine whose identity matches the target and
 * has that engine's node service authenticate the source. After that it registers itself with the
 * engine's remote status extension under the source node id and stores a State for the session. A
 * single instance serves all sessions, so per-connection data lives only in the concurrent
 * sessions map. Closing or a transport error deregisters the source node again.
 */
package com.norsator.symmetric.console.remote;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.AbstractSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.SymmetricException;
import org.norsator.symmetric.service.INodeService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.MultiValueMap;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.util.UriComponentsBuilder;

public class ServerEndpoint extends SessionEndpoint implements WebSocketHandler {

    private static final Logger log = LoggerFactory.getLogger(ServerEndpoint.class);
    /**
     * This map is shared by every connection handled by this one instance, and a concurrent map
     * lets callbacks from different sessions change it at the same time.
     */
    private Map<WebSocketSession, State> sessions = new ConcurrentHashMap<WebSocketSession, State>();
    

    /**
     * Links a session to its message handler and to both node ids, for routing messages and
     * cleaning up later.
     */
    static class State {
        WsMessageHandler handler;
        WebSocketSession session;
        String sourceNodeId;
        String targetNodeId;        
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        String sourceNodeId = null;
        String targetNodeId = null;
        try {
            URI uri = session.getUri();
            log.debug("WebSocket Session opened {}", uri);
            // getQueryParam throws when any of the three parameters is absent, and the catch below
            // then closes the session.
            MultiValueMap<String, String> queryParams = UriComponentsBuilder.fromUri(uri).build().getQueryParams();
            sourceNodeId = getQueryParam(uri, queryParams, "sourceNodeId");
            targetNodeId = getQueryParam(uri, queryParams, "targetNodeId");
            String securityToken = getQueryParam(uri, queryParams, "securityToken");
            
            if (StringUtils.isEmpty(securityToken) || StringUtils.isEmpty(sourceNodeId)) {
            	throw new SymmetricException("Failed to authenticate node due to missing sourceNodeId or securityToken " + uri);
            }
            
            // When no local engine matches the target, no State is stored, so later text messages
            // on this session are ignored.
            ISymmetricEngine engine = getSymmetricEngine(targetNodeId);
            if (engine == null) {
                return;
            }
            
            // The token is checked against the source node; any status other than ACCEPTED closes
            // the connection through the catch block.
            INodeService.AuthenticationStatus status = engine.getNodeService().getAuthenticationStatus(sourceNodeId, securityToken);
            if (!INodeService.AuthenticationStatus.ACCEPTED.equals(status)) {
            	SymmetricException ex = new SymmetricException("Failed to authenticate node " + sourceNodeId + " due to: " + status);
                log.debug("Exception while opening websocket session " + session, ex);
            	throw ex;
            }

            log.debug("WebSocket connected: {}<->{} on node {} session: {}", sourceNodeId, targetNodeId, engine.getNodeId(), session);
            
            IRemoteStatusService remoteStatusService = engine.getExtensionService().getExtensionPoint(IRemoteStatusService.class);
            // The registration is keyed by the source node id, and getSession(nodeId) later finds
            // the live session through the State stored below.
            remoteStatusService.registerEndpoint(sourceNodeId, this);
            State state = new State();
            state.handler = new WsMessageHandler(engine, remoteStatusService, sourceNodeId, targetNodeId, session);
            state.session = session;
            state.sourceNodeId = sourceNodeId;
            state.targetNodeId = targetNodeId;
            // The State is stored last, so a session that fails any earlier step never receives
            // messages.
            sessions.put(session, state);
        } catch (Exception ex) {
            String msg = "Unable to open websocket session " + sourceNodeId + "<->" + targetNodeId + " " + session;
            log.debug(msg);
            close(session, ex);
        }
    }
    
    /**
     * Does a linear scan for the first State whose source node matches. If two sessions share a
     * source node, which one is returned depends on the map's iteration order.
     */
    @Override
    public WebSocketSession getSession(String nodeId) {
        for (State state : sessions.values()) {
            if (state.sourceNodeId.equals(nodeId)) {
                return state.session;
            }
        }
        return null;
    }

    @Override
    public void handleMessage(WebSocketSession session, WebSocketMessage<?> message) throws Exception {
        // Only text frames are handled; any other message type raises, and the Spring WebSocket
        // framework deals with the exception.
        if (message instanceof TextMessage) {
            handleTextMessage(session, (TextMessage) message);
        } else  {
            throw new IllegalStateException("Unexpected WebSocket message type: " + message);
        }
    }

    /**
     * Messages on a session that never completed authentication have no State and are dropped.
     */
    public void handleTextMessage(WebSocketSession session, TextMessage message) {
        log.debug("TextMessage Received = {}, {}, {}", message.getPayload(), session.getAttributes(), session.getUri());
        State state = sessions.get(session);
        if (state != null) {
            state.handler.onMessage(message.getPayload());
        }
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) throws Exception {
        // The State is removed before deregistering, so no further messages are routed to its
        // handler.
        State state = sessions.remove(session);
        if (state != null && state.targetNodeId != null) {
            ISymmetricEngine engine = getSymmetricEngine(state.targetNodeId);
            if (engine != null) {
                engine.getExtensionService().getExtensionPoint(IRemoteStatusService.class).deRegisterEndpoint(state.sourceNodeId);
            }
        }
        log.debug("WebSocket Connection Closed");
    }

    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {
        // This clears the inherited jakarta Session field, not the Spring session; the State stays
        // in the map until afterConnectionClosed removes it.
        setSession(null);
        State state = sessions.get(session);
        if (state != null && state.targetNodeId != null) {
            ISymmetricEngine engine = getSymmetricEngine(state.targetNodeId);
            if (engine != null) {
                IRemoteStatusService remoteStatusService = engine.getExtensionService().getExtensionPoint(IRemoteStatusService.class);
                remoteStatusService.deRegisterEndpoint(state.sourceNodeId);
            }
        }
        log.debug("WebSocket exception", exception);
        close(session, exception);
    }
    
    @Override
    public boolean supportsPartialMessages() {
        return false;
    }
    
    /**
     * Always closes with PROTOCOL_ERROR; a failure to close is only logged.
     */
    protected void close(WebSocketSession session, Throwable ex) {
        try {
            session.close(CloseStatus.PROTOCOL_ERROR);
        } catch (IOException ex1) {
            log.debug("Failed to close socket after error.", ex1);
        }
    }
    
    /**
     * Scans every registered engine and returns the first whose identity node id equals nodeId, or
     * null when none does. nodeId must not be null.
     */
    protected ISymmetricEngine getSymmetricEngine(String nodeId) {
        ISymmetricEngine engine = null;
        for (ISymmetricEngine potentialEngine : AbstractSymmetricEngine.findEngines()) {
            if (nodeId.equals(potentialEngine.getNodeService().findIdentityNodeId())) {
                engine = potentialEngine;
                break;
            }
        }

        if (engine == null) {
            log.debug("Could not find engine for node id: '" + nodeId + "'");
        }
        return engine;
    }

    /**
     * Requires the key to be present and uses only its first value. Non-empty values are
     * URL-decoded as UTF-8, so "a%20b" and "a+b" both become "a b".
     */
    protected String getQueryParam(URI uri, MultiValueMap<String, String> queryParams, String queryParam) {
        if (!queryParams.containsKey(queryParam)) {
            throw new SymmetricException("URL must contain query param " + queryParam + ", but does not. (" + uri + ")");
        }
        String param = queryParams.get(queryParam).get(0);
        if (!StringUtils.isEmpty(param)) {
            try {
                param = URLDecoder.decode(param, "UTF8");
            } catch (UnsupportedEncodingException ex) {
                throw new SymmetricException("Failed to decode value '" + param + "'", ex);
            }
        }
        return param;
    }

}
