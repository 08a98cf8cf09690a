/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.RemoteNodeStatus;
import org.norsator.symmetric.service.IExtensionService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.transport.OfflineException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service that talks to other nodes and notes in their status whether they answered.
 */
public abstract class AbstractOfflineDetectorService {

    private static final Logger log = LoggerFactory.getLogger(AbstractOfflineDetectorService.class);

    protected IParameterService parameterService;

    protected IExtensionService extensionService;

    protected void fireOnline(Node remoteNode, RemoteNodeStatus status) {
        if (status != null && status.getStatus() == RemoteNodeStatus.Status.OFFLINE) {
            status.setStatus(RemoteNodeStatus.Status.NO_DATA);
        }
    }

    protected void fireOffline(Exception exception, Node remoteNode, RemoteNodeStatus status) {
        log.warn("Could not communicate with node {}: {}", remoteNode == null ? null : remoteNode.getNodeId(), exception.getMessage());
        if (status != null) {
            status.setStatus(isOffline(exception) ? RemoteNodeStatus.Status.OFFLINE : RemoteNodeStatus.Status.UNKNOWN_ERROR);
            status.setFailureMessage(exception.getMessage());
        }
    }

    protected boolean isOffline(Exception exception) {
        Throwable cause = exception;
        while (cause != null) {
            if (cause instanceof OfflineException || cause instanceof ConnectException || cause instanceof SocketTimeoutException
                    || cause instanceof UnknownHostException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }
}
