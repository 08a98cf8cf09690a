/*
 * Servlet interceptor that tells a calling node, through a response header, that this node wants
 * it to open a remote status connection back. It consumes the requests that
 * RemoteStatusService.connect adds to the shared connection-request set while it waits for a
 * target to dial in.
 */
package com.norsator.symmetric.console.remote;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.web.IInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteStatusInterceptor implements IInterceptor {
	protected static final Logger log = LoggerFactory.getLogger(RemoteStatusInterceptor.class);
	private ISymmetricEngine engine;

	public RemoteStatusInterceptor(ISymmetricEngine engine) {
		this.engine = engine;
	}

	@Override
	public boolean before(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {
		String nodeId = req.getParameter("nodeId");
		// A request without a nodeId parameter passes through unchanged. Returning true lets
		// request processing continue in every case.
		if (StringUtils.isEmpty(nodeId)){
			log.debug("Could not determine node id from request {}", req);
			return true;
		}
		IRemoteStatusService remoteStatusService = engine.getExtensionService().getExtensionPoint(IRemoteStatusService.class);
		// Removing the id both tests for a pending request and clears it. The header is therefore
		// added to one response only, even if that node calls again.
		boolean requestWasPresent = remoteStatusService.getConnectionRequests().remove(nodeId);
		if (requestWasPresent) {
			res.setHeader("Remote-Status-Request", engine.getNodeId());
			log.debug("Node {} responding with {} to nodeId {} on URL {}", engine.getNodeId(), "Remote-Status-Request", nodeId, req.getRequestURL());
		}
		return true;
	}

	@Override
	public void after(HttpServletRequest req, HttpServletResponse res) throws IOException,
			ServletException {
	}

}
