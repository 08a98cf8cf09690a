/*
 * Client side of a remote status WebSocket link to one target node. All instances share one static
 * container, created and configured on first construction with 4 MB message buffers and with idle
 * and send timeouts read from engine parameters. connect opens a session through that container
 * and records it on this endpoint. When the session opens, onOpen attaches a WsMessageHandler for
 * the local identity node and the target node.
 */
package com.norsator.symmetric.console.remote;

import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.ContainerProvider;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.Session;
import jakarta.websocket.WebSocketContainer;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

import org.norsator.symmetric.ISymmetricEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientEndpoint extends SessionEndpoint {
	private static final Logger log = LoggerFactory.getLogger(ClientEndpoint.class);
	
	private IRemoteStatusService remoteStatusService;
	private ISymmetricEngine engine;
	private String targetNodeId;
	
	/**
	 * Static, so the buffer sizes and timeouts set once apply to every client session in the
	 * process.
	 */
	private static AtomicReference<WebSocketContainer> container = new AtomicReference<>(null);

	public ClientEndpoint(ISymmetricEngine engine, IRemoteStatusService remoteStatusService,
		String targetNodeId) {
		this.engine = engine;
		this.remoteStatusService = remoteStatusService;
		this.targetNodeId = targetNodeId;
		configureWebSocketContainer();
	}

	public Session connect(String uri) {
		try {
			// Any failure, including a container that was never created, is caught, logged at
			// debug level and turned into a null return.
			Session session = container.get().connectToServer(this, ClientEndpointConfig.Builder.create().build(), URI.create(uri));
			this.setSession(session);
			return session;
		} catch (Exception ex) {
			log.debug("Failed to connect to " + uri, ex);
		}
		return null;
	}
	
	@Override
	public void onOpen(final Session session, EndpointConfig ec) {
		super.onOpen(session, ec);
		String sourceNodeId = engine.getNodeService().findIdentityNodeId();
		log.debug("WebSocket Session opened {}->{} {}", sourceNodeId, targetNodeId, session);
		WsMessageHandler handler = new WsMessageHandler(engine, remoteStatusService, 
				sourceNodeId, targetNodeId, null);
		session.addMessageHandler(handler);
	}
	
	public String getTargetNodeId() {
		return targetNodeId;
	}

	protected void configureWebSocketContainer() {
		if (container.get() == null) {
			try {
				WebSocketContainer newWebSocketContainer = ContainerProvider.getWebSocketContainer();
				// compareAndSet lets only one of several racing constructors install and configure
				// its container; a losing constructor's container is dropped and the winner's is
				// used.
				if (container.compareAndSet(null, newWebSocketContainer)) {
					// Replies up to 4 MB; the container allocates these buffers for every session.
					container.get().setDefaultMaxBinaryMessageBufferSize(4 * 1024 * 1024);
					container.get().setDefaultMaxTextMessageBufferSize(4 * 1024 * 1024);
					container.get().setDefaultMaxSessionIdleTimeout(
							engine.getParameterService().getInt("remote.status.idle.timeout.ms"));
					container.get().setAsyncSendTimeout(
							engine.getParameterService().getInt("remote.status.send.timeout.ms"));
				}
			} catch (Exception ex) {
				log.error("Failed to create web socket container.", ex);
			}
		}
	}
}
