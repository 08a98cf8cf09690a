/*
 * Contract for the remote status service, plugged in as a built-in extension point and given the
 * engine. It covers checking an HTTP connection for remote status requests, keeping WebSocket
 * session endpoints by node, connecting to a node, and building message JSON tagged with a
 * MessageDirection. It also covers sending messages by session key, with or without an
 * IMessageHandler.
 */
package com.norsator.symmetric.console.remote;

import java.util.Map;
import java.util.Set;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.transport.http.HttpConnection;

public interface IRemoteStatusService extends IBuiltInExtensionPoint, ISymmetricEngineAware {

    public void checkForRemoteStatusRequest(HttpConnection connection);
    
    public Set<String> getConnectionRequests();
    
    public MessageContext getAndRemoveMessageContext(String messageId);
    
    public Map<String, SessionEndpoint> getSessions();
    
    public void registerEndpoint(String nodeId, ServerEndpoint endpoint);
    
    public String getWebSocketUrl(Node node);

    public String getWebSocketUrl(String nodeId);
    
    public SessionEndpoint connect(String nodeId);
    
    /**
     * This getMessageJson form alone takes the error flag and the pretty-print choice as
     * parameters.
     */
    public String getMessageJson(String messageId, MessageDirection direction,
    		String payload, boolean errorFlag, boolean prettyPrint);
    
    public String getMessageJson(String sentCommandName, MessageDirection direction, String body);

    public String getMessageJson(MessageContext sentMessage, MessageDirection direction, String body);

    public String getMessageJsonPretty(MessageContext sentMessage, MessageDirection direction, String body);
    
	public void sendMessage(final String sessionKey, final String body,
			final IMessageHandler handler);
	
	public void sendMessage(final String sessionKey, final String body);
    
    public void deRegisterEndpoint(String anEndpoint);

}
