/*
 * Base class for an endpoint bound to one jakarta WebSocket Session and its config. onOpen stores
 * both, and onClose clears the session so that checkStatus then reports false. getSession(nodeId)
 * returns null here, and subclasses override it to look up sessions per node.
 */
package com.norsator.symmetric.console.remote;

import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.Session;

import java.io.IOException;

import org.norsator.symmetric.model.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.WebSocketSession;

public abstract class SessionEndpoint extends Endpoint {
    private static final Logger log = LoggerFactory.getLogger(SessionEndpoint.class);
    static final int WEB_SOCKET_ERROR_MESSAGE_MAX_LENGTH = 123;

    private Node me;
    private Session session;
    private EndpointConfig config;

    @Override
    public void onOpen(Session session, EndpointConfig config) {
        log.debug("WebSocket open: {} - {}", session, config);
        this.session = session;
        this.config = config;
    }

    @Override
    public void onClose(Session session, CloseReason closeReason) {
        // Clearing the field makes checkStatus false, and close would then fail on the null
        // session.
        this.session = null;
        log.debug("WebSocket Close: {} - {}", closeReason.getCloseCode(), closeReason.getReasonPhrase());
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }
    
    public WebSocketSession getSession(String nodeId) {
        return null;
    }

    public EndpointConfig getConfig() {
        return config;
    }

    public void setConfig(EndpointConfig config) {
        this.config = config;
    }

    /**
     * True only while a session is stored and reports itself open.
     */
    protected boolean checkStatus() {
        return getSession() != null && getSession().isOpen();
    }

    public Node getMe() {
        return me;
    }

    public void setMe(Node me) {
        this.me = me;
    }

    /**
     * Expects a stored session. Only an IOException from closing is caught and logged.
     */
    public void close() {
        try {
            this.session.close();
        } catch (IOException ex) {
            // don't care
            log.debug("Exception while closing session.", ex);
        }
    }

}
