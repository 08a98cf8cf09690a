/*
 * Wraps each HTTP pull, file pull, ping, push and file push transport that the parent manager
 * builds in a remote-status transport. Each of these overrides first lets the superclass create
 * the HTTP transport, casts it to the concrete HTTP class, and passes it to the matching wrapper
 * together with one remote status service. That service is looked up lazily and shared by every
 * wrapper. checkForConnectionUpgrade gives a connection to the same service, which checks for a
 * remote-status request header.
 */
package com.norsator.symmetric.console.remote;

import java.io.IOException;
import java.util.Map;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.transport.IIncomingTransport;
import org.norsator.symmetric.transport.IOutgoingWithResponseTransport;
import org.norsator.symmetric.transport.http.HttpConnection;
import org.norsator.symmetric.transport.http.HttpIncomingTransport;
import org.norsator.symmetric.transport.http.HttpOutgoingTransport;
import org.norsator.symmetric.transport.http.HttpTransportManager;

public class RemoteStatusHttpTransportManager extends HttpTransportManager {

	/**
	 * Null until getRemoteStatusService first resolves it. It is not set in the constructor.
	 */
	private IRemoteStatusService remoteStatusService;

	public RemoteStatusHttpTransportManager(ISymmetricEngine engine) {
		super(engine);
	}

	/**
	 * Takes a live HTTP connection. If that node asked for a session, the service reads the
	 * response header and submits a connect back to that node on its own executor, so this call
	 * does not wait for the connect.
	 */
	protected void checkForConnectionUpgrade(HttpConnection conn) {
		getRemoteStatusService().checkForRemoteStatusRequest(conn);
	}


	@Override
	public IIncomingTransport getFilePullTransport(Node remote, Node local,
			String securityToken, Map<String, String> requestProperties, String registrationUrl)
			throws IOException {
		// The cast holds only while the superclass returns its HTTP incoming transport. Any other
		// type ends in a ClassCastException before the wrapper is built.
		HttpIncomingTransport incomingTransport = (HttpIncomingTransport) super.getFilePullTransport(remote, local, securityToken, requestProperties, registrationUrl);
		return new RemoteStatusHttpIncomingTransport(incomingTransport, getRemoteStatusService());
	}

	@Override
	public IIncomingTransport getPullTransport(Node remote, Node local,
			String securityToken, Map<String, String> requestProperties, String registrationUrl)
			throws IOException {
		HttpIncomingTransport incomingTransport = (HttpIncomingTransport) super.getPullTransport(remote, local, securityToken, requestProperties, registrationUrl);
		return new RemoteStatusHttpIncomingTransport(incomingTransport, getRemoteStatusService());
	}

	@Override
	public IIncomingTransport getPingTransport(Node remote, Node local, String registrationUrl) throws IOException {
		HttpIncomingTransport incomingTransport = (HttpIncomingTransport) super.getPingTransport(remote, local, registrationUrl);
		return new RemoteStatusHttpIncomingTransport(incomingTransport, getRemoteStatusService());
	}

	@Override
	public IOutgoingWithResponseTransport getPushTransport(Node remote, Node local,
			String securityToken, Map<String, String> requestProperties, String registrationUrl)
			throws IOException {
		// Same pattern for outgoing transports: the superclass result must be the HTTP outgoing
		// transport for the cast to succeed.
		HttpOutgoingTransport outgoingTransport = (HttpOutgoingTransport) super.getPushTransport(remote, local, securityToken, requestProperties, registrationUrl);
		return new RemoteStatusHttpOutgoingTransport(outgoingTransport, getRemoteStatusService());
	}

	@Override
	public IOutgoingWithResponseTransport getPushTransport(Node remote, Node local,
			String securityToken, String registrationUrl) throws IOException {
		// Push overload without request properties. It is wrapped exactly like the overload that
		// takes request properties.
		HttpOutgoingTransport outgoingTransport = (HttpOutgoingTransport) super.getPushTransport(remote, local, securityToken, registrationUrl);
		return new RemoteStatusHttpOutgoingTransport(outgoingTransport, getRemoteStatusService());
	}

	@Override
	public IOutgoingWithResponseTransport getFilePushTransport(Node remote, Node local,
			String securityToken, String registrationUrl) throws IOException {
		HttpOutgoingTransport outgoingTransport = (HttpOutgoingTransport) super.getFilePushTransport(remote, local, securityToken, registrationUrl);
		return new RemoteStatusHttpOutgoingTransport(outgoingTransport, getRemoteStatusService());
	}

	/**
	 * Asks the engine's extension service for the extension point and keeps the result in the
	 * field. A null result is looked up again on the next call.
	 */
	protected IRemoteStatusService getRemoteStatusService() {
		if (remoteStatusService == null){
			remoteStatusService = engine.getExtensionService().getExtensionPoint(IRemoteStatusService.class);
		}
		return remoteStatusService;
	}

}
