/*
 * Handles the JSON messages of one WebSocket connection between this node and a remote node. Each
 * message carries an id, a direction (dir), a string payload and an optional error flag. A REQUEST
 * runs a RemoteStatusCommand on the payload and replies with a RESPONSE that has the same id. A
 * RESPONSE is handed to the handler waiting in the MessageContext that the remote status service
 * holds for that id. Replies go through the Spring session when one was given, and otherwise
 * through the SessionEndpoint registered for the remote node.
 */
package com.norsator.symmetric.console.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.websocket.MessageHandler;

import org.norsator.symmetric.ISymmetricEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

public class WsMessageHandler implements MessageHandler.Whole<String> {

    final Logger logger = LoggerFactory.getLogger(getClass());
    private Gson gson = new GsonBuilder().create();
    private Gson gsonPrettyPrint = new GsonBuilder().setPrettyPrinting().create();
    private IRemoteStatusService remoteStatusService;

    ISymmetricEngine engine;
    private String sourceNodeId;
    private String targetNodeId;

    private WebSocketSession session;

    public WsMessageHandler(ISymmetricEngine engine,
            IRemoteStatusService remoteStatusService, String sourceNodeId,
            String targetNodeId, WebSocketSession session) {
        super();
        this.engine = engine;
        this.remoteStatusService = remoteStatusService;
        this.sourceNodeId = sourceNodeId;
        this.targetNodeId = targetNodeId;
        this.session = session;
    }

    @Override
    public void onMessage(String message) {
        // Malformed JSON makes Gson throw here. A missing id, dir or payload fails at the field
        // reads below, before any reply is attempted.
        JsonObject json = gson.fromJson(message, JsonObject.class);
        if (logger.isDebugEnabled()) {
            logger.debug("Receiving message on node {}:\n {}",
                    engine.getNodeId(), gsonPrettyPrint.toJson(json));
        }
        String messageId = json.get("id").getAsString();
        MessageDirection direction = MessageDirection.valueOf(json.get("dir").getAsString());
        String payload = json.get("payload").getAsString();
        // The error field is optional; only the value 1 marks the payload as an error text.
        JsonElement errorFlagJson = json.get("error");
        int errorFlag = 0;
        if (errorFlagJson != null) {
            errorFlag = json.get("error").getAsInt();
        }

        String remoteNodeId = getRemoteNodeId();
        if (direction == MessageDirection.REQUEST) {
            // A missing endpoint is only logged. The command still runs, but the reply below is
            // sent only when an endpoint is registered for the remote node.
            SessionEndpoint endpoint = remoteStatusService.getSessions().get(remoteNodeId);
            if (endpoint == null) {
                logger.debug("No SessionEndpoint found for " + getRemoteNodeId() + " available sessions: " + remoteStatusService.getSessions());
            }
            
            // The remote node id is passed along with the payload, which the command parses as its
            // own command line.
            RemoteStatusCommand command = new RemoteStatusCommand(engine, remoteNodeId, payload);
            String result;
            String resultJson = null;
            try {
                result = command.execute();
                resultJson = remoteStatusService.getMessageJson(messageId, MessageDirection.RESPONSE, result);
                if (endpoint == null) {
                    return;
                }
                // A Spring session, when present, is always used. Without one, the endpoint's
                // jakarta session must be open and offer an async remote.
                if (session != null || endpoint.checkStatus()) {
                    if (session != null || endpoint.getSession().getAsyncRemote() != null) {
                        if (session == null) {
                            endpoint.getSession().getAsyncRemote().sendText(resultJson);
                        } else {
                            session.sendMessage(new TextMessage(resultJson));
                        }
                    } else {
                        logger.debug("endpoint.getSession().getAsyncRemote() is unexpectedly null. Cannot reply to request "
                                + payload + " response: " + resultJson);
                        // The endpoint cannot be answered, so it is deregistered and the next
                        // request must find a fresh one.
                        remoteStatusService.deRegisterEndpoint(remoteNodeId);
                    }
                } else {
                    logger.debug("Endpoint session is no longer active. Cannot reply to request "
                            + payload + " response: " + resultJson);
                    remoteStatusService.deRegisterEndpoint(remoteNodeId);
                }
            } catch (Exception ex) {
                String errorJson;
                try {
                    // The exception text is sent back as a RESPONSE with the same id; the two true
                    // flags mark it for the error path on the other side.
                    errorJson = remoteStatusService.getMessageJson(messageId, MessageDirection.RESPONSE, ex.toString(), true, true);
                    if (session == null && endpoint != null) {
                        endpoint.getSession().getBasicRemote().sendText(errorJson);
                    } else if (session != null){
                        session.sendMessage(new TextMessage(errorJson));
                    }
                } catch (Exception ex1) {
                    // The original failure is kept as suppressed, so the log shows both the
                    // command error and the send error.
                    ex1.addSuppressed(ex);
                    logger.debug("Failed to send response for request " + payload + " response: " + resultJson, ex1);
                    remoteStatusService.deRegisterEndpoint(remoteNodeId);
                }
            }
        } else {
            // The context is removed as it is read, so each id is answered once and a second
            // response with the same id is discarded.
            MessageContext context = remoteStatusService.getAndRemoveMessageContext(messageId);
            if (context != null && context.getMessageHandler() != null) {
                if (errorFlag == 1) {
                    context.getMessageHandler().onError(new Exception(payload));
                } else {
                    context.getMessageHandler().onMessage(payload);
                }
            } else {
                logger.debug("No message handler found for message id {}.  Discarding message: {}",
                        messageId, payload);
            }
        }
    }
    /**
     * Returns the node at the other end of the link: with source "A" and target "B" on engine "B"
     * it gives "A", and on any other engine it gives the target.
     */
    protected String getRemoteNodeId() {
        String me = engine.getNodeId();
        if (sourceNodeId.equals(me)) {
            return targetNodeId;
        } else {
            return sourceNodeId;
        }
    }
}
