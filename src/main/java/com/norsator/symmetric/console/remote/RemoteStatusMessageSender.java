/*
 * Sends one remote status request to a target node as a task on the service's executor. call asks
 * the service for a session endpoint. It then stores a MessageContext under a new id in the shared
 * context map and writes the JSON-wrapped message, so a reply can later be matched to its handler
 * by id. When connecting or sending throws, the endpoint is closed if it has its own session, the
 * handler's onError is called, and the exception is only logged. call always returns null.
 */
package com.norsator.symmetric.console.remote;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

public class RemoteStatusMessageSender implements Callable<String> {
    static final Logger log = LoggerFactory.getLogger(RemoteStatusMessageSender.class);
    /**
     * Static, so every sender shares one counter and each generated id takes the next value.
     */
    private static AtomicInteger messageIdCounter = new AtomicInteger(0);

    final RemoteStatusOfflineCheck offlineCheck = new RemoteStatusOfflineCheck();

    private RemoteStatusService remoteStatusService;

    private Map<String, MessageContext> messageContexts;

    private String sourceNodeId;

    private String targetNodeId;

    private String message;

    private IMessageHandler messageHandler;

    public RemoteStatusMessageSender(RemoteStatusService remoteStatusService,
            Map<String, MessageContext> messageContexts, String sourceNodeId, String targetNodeId, String message,
            IMessageHandler messageHandler) {
        this.remoteStatusService = remoteStatusService;
        this.messageContexts = messageContexts;
        this.sourceNodeId = sourceNodeId;
        this.targetNodeId = targetNodeId;
        this.message = message;
        this.messageHandler = messageHandler;
    }

    @Override
    public String call() throws Exception {
        SessionEndpoint socket = null;
        try {
            // connect can return null when no endpoint is cached and no connection is attempted.
            // In that case nothing is sent and the handler is not notified.
            socket = remoteStatusService.connect(targetNodeId);
            if (socket != null) {
                sendMessageImpl(socket);
            }
        } catch (Exception ex) {
            // A server endpoint has no jakarta session to close.
            if (socket != null && socket.getSession() != null) {
                socket.close();
            }
            messageHandler.onError(ex);
            String msg = "Exception while connecting to " + targetNodeId;
            log.debug(msg, ex);
        }
        return null;

    }

    protected void sendMessageImpl(SessionEndpoint socket) throws IOException {
        String messageId = generateMessageId(targetNodeId);
        MessageContext messageContext = new MessageContext();
        messageContext.setSessionEndpoint(socket);
        messageContext.setMessageId(messageId);
        messageContext.setMessageHandler(messageHandler);
        // The context is stored before the write so that a fast reply can already find it. Each
        // failing path below removes it again.
        messageContexts.put(messageId, messageContext);
        String messageWithHeaders = remoteStatusService.getMessageJson(messageContext, MessageDirection.REQUEST,
                message);
        if (log.isDebugEnabled()) {
            String prettyPrint = remoteStatusService.getMessageJsonPretty(messageContext, MessageDirection.REQUEST,
                    message);
            log.debug("Sending message\n" + prettyPrint);
        }
        WebSocketSession session = socket.getSession(targetNodeId);
        // The endpoint's own session is preferred, otherwise the session kept for the target node.
        // Senders share a session, so each send blocks and one at a time.
        synchronized (socket) {
        try {
        if (socket.getSession() != null) {
            socket.getSession().getBasicRemote().sendText(messageWithHeaders);
            // The send time is recorded only after the write returns without an exception.
            messageContext.setSendTime(new Date());
        } else if (session != null) {
            session.sendMessage(new TextMessage(messageWithHeaders));
            messageContext.setSendTime(new Date());
        } else {
            // Neither session exists: the context is dropped and the failure is only logged. No
            // exception reaches call, so onError is not invoked.
            String prettyPrint = remoteStatusService.getMessageJsonPretty(messageContext, MessageDirection.REQUEST,
                    message);
            messageContexts.remove(messageId);
            log.debug("Failed to send message from {} to {}\n {}", sourceNodeId, targetNodeId, prettyPrint);
        }
        } catch (IOException e) {
            // Drops the context first, then rethrows so that call closes the endpoint and notifies
            // the handler.
            messageContexts.remove(messageId);
            throw e;
        }
        }
    }

    /**
     * Format is source->target-counter. For example, source A sending to B when the counter
     * reaches 7 gives A->B-7.
     */
    protected String generateMessageId(String targetNodeId) {
        return sourceNodeId + "->" + targetNodeId + "-" + messageIdCounter.incrementAndGet();
    }

}
