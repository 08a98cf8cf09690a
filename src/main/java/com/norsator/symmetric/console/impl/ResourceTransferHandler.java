package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.transport.IIncomingTransport;
import org.norsator.symmetric.transport.IOutgoingWithResponseTransport;
import org.norsator.symmetric.transport.ServiceNotReadyException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves staged compare resources between the two nodes of a compare over compare push and pull
 * transports.
 */
public class ResourceTransferHandler extends AbstractCompareService {

    final protected Logger logger = LoggerFactory.getLogger(ResourceTransferHandler.class);

    public ResourceTransferHandler(ISymmetricEngine engine, ICompareService compareService) {
        this.engine = engine;
        this.compareService = compareService;
    }

    /**
     * Ask the remote node to start its side of the compare by opening a compare pull transport
     * without the download flag. This method might throw RuntimeExceptions that should be handled
     * by surrounding code.
     */
    public void pullRemoteStatus(CompareTableStatus status) {
        String localNodeId = engine.getNodeId();
        // The remote node is whichever side of the compare this node is not.
        String remoteNodeId = isSource(status) ? status.getTargetNodeId()
                : status.getSourceNodeId();
        Node localNode = findNode(localNodeId, status.getCompareRequest());
        Node remoteNode = findNode(remoteNodeId, status.getCompareRequest());
        NodeSecurity nodeSecurity = engine.getNodeService().findNodeSecurity(localNodeId);
        Map<String, String> param = buildTransportParams(status);
        IIncomingTransport transport = null;
        try {
            transport = engine.getTransportManager().getComparePullTransport(remoteNode, localNode,
                    nodeSecurity.getNodePassword(),
                    engine.getParameterService().getRegistrationUrl(), param);
            // Opening the stream sends the request; the response is not read
            transport.openStream();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (transport != null) {
                transport.close();
            }
        }
    }

    /**
     * Handle pushing or pulling resources. If the data_event_action is "P", then the local
     * resource will be pushed to the remote node. But if "W" is specified, then the remote
     * resource will be pulled back to the local node if it has not been pulled yet.
     * 
     * @param sourceNodeId
     *            The source node id. This can be the same thing as the local node id, or can be a
     *            remote one.
     * @param targetNodeId
     *            The target node id. This can be the same thing as the local node id, or can be a
     *            remote one.
     */
    public void syncResource(CompareTableStatus status, String resourceName, String sourceNodeId,
            String targetNodeId) {
        Node sourceNode = findNode(sourceNodeId, status.getCompareRequest());
        Node targetNode = findNode(targetNodeId, status.getCompareRequest());
        NodeGroupLink link = engine.getConfigurationService().getNodeGroupLinkFor(
                sourceNode.getNodeGroupId(), targetNode.getNodeGroupId(), false);
        if (link != null) {
            // Push only when this node is the sender, the link action is P and the step is NE. The
            // local resource must also be DONE.
            if (sourceNodeId.equals(engine.getNodeId())
                    && link.getDataEventAction() == NodeGroupLinkAction.P
                    && status.getStatus().equals("NE")) {
                IStagedResource resource = findResource(status, resourceName);
                if (resource != null && resource.exists()
                        && resource.getState() == IStagedResource.State.DONE) {
                    pushResource(status, resource, sourceNode, targetNode);
                }
            } else if (targetNodeId.equals(engine.getNodeId())
                    && link.getDataEventAction() == NodeGroupLinkAction.W) {
                IStagedResource resource = findResource(status, resourceName + "-remote");
                if (resource == null || !resource.exists()
                        || resource.getState() != IStagedResource.State.DONE) {
                    pullResource(status, resourceName, targetNode, sourceNode);
                }
            }
        }
    }

    /**
     * Push a staged resource to the remote node with a compare push transport and read the
     * response. This method might throw RuntimeExceptions that should be handled by surrounding
     * code.
     */
    protected void pushResource(CompareTableStatus status, IStagedResource resource, Node localNode,
            Node remoteNode) {
        NodeSecurity nodeSecurity = engine.getNodeService().findNodeSecurity(localNode.getNodeId());
        Map<String, String> param = buildTransportParams(status);
        IOutgoingWithResponseTransport transport = null;
        String queue = "";
        try {
            logger.info("Pushing resource {} to node {}", resource.getFile().getName(), remoteNode);
            transport = engine.getTransportManager().getComparePushTransport(remoteNode, localNode,
                    nodeSecurity.getNodePassword(),
                    engine.getParameterService().getRegistrationUrl(), param);
            // The same queue key is sent as threadChannel and is used in the close-failure log.
            queue = buildKey(status.getNodeCompareId(), status.getStepNumber());
            transport.getSuspendIgnoreChannelLists(engine.getConfigurationService(), queue, remoteNode);
            try (OutputStream out = transport.openStream(); InputStream in = resource.getInputStream() ) {
                    IOUtils.copy(in, out);
                    // The response is read while the output stream is still open, after the full
                    // copy.
                    transport.readResponse();
            } finally {
                resource.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (transport != null) {
                    transport.close();
                }
            } catch (Exception ex) {
                logger.warn(String.format("Exception while closing a push transport for resource=%s, node=%s, queue=%s. "
                        + "Converted to ServiceNotReady (to retry later).",
                        resource.getFile().getName(), remoteNode, queue), ex);
                // A throw from finally replaces any exception already leaving the try block,
                // including a wrapped IOException.
                throw new ServiceNotReadyException();
            }
        }
        // SE is set only after a completed push. Only the source saves it.
        status.setStatus("SE");
        if (isSource(status)) {
            compareService.updateCompareTableStatus(status);
        }
    }

    /**
     * Pulls a resource from the node that has it to the node that receives it, the node ids given
     * in the same order as to syncResource: the sending node first, the receiving node second.
     * As in syncResource, only the receiving node pulls; on the sending node this does nothing.
     */
    public void pullResource(CompareTableStatus status, String resourceName, String remoteNodeId,
            String localNodeId) {
        if (!localNodeId.equals(engine.getNodeId())) {
            return;
        }
        Node localNode = findNode(localNodeId, status.getCompareRequest());
        Node remoteNode = findNode(remoteNodeId, status.getCompareRequest());
        pullResource(status, resourceName, localNode, remoteNode);
    }

    /**
     * This handles pulling a resource from the remote node down to a local staging resource
     * named with a suffix of '-remote'. The local resource is marked done once the copy completes.
     * 
     * @param status The status object that we're synchronizing from the remote to the local.
     * @param resourceName The name of the main resource. The pulled resource will be staged with
     *            this name and a suffix of '-remote'.
     * @param localNode The local node
     * @param remoteNode The remote node to pull from
     */
    protected void pullResource(CompareTableStatus status, String resourceName, Node localNode,
            Node remoteNode) {
        NodeSecurity nodeSecurity = engine.getNodeService().findNodeSecurity(localNode.getNodeId());
        Map<String, String> param = buildTransportParams(status);
        // The download flag makes the remote handler stream the staged resource back instead of
        // starting its compare.
        param.put("download", Boolean.TRUE.toString());
        IStagedResource resource = createResource(status, resourceName + "-remote");
        IIncomingTransport transport = null;
        try {
            logger.info("Pulling resource {} from node {}", resource.getFile().getName(), remoteNode);
            transport = engine.getTransportManager().getComparePullTransport(remoteNode, localNode,
                    nodeSecurity.getNodePassword(),
                    engine.getParameterService().getRegistrationUrl(), param);
            try(InputStream in = transport.openStream();
                    OutputStream out = resource.getOutputStream()) {
                IOUtils.copy(in, out);
            } finally {
                resource.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }  finally {
            try {
                if (transport != null) {
                    transport.close();
                }
            } catch (Exception ex) {
                logger.warn(String.format("Exception while closing a pull transport for resource=%s, node=%s. "
                        + "Converted to ServiceNotReady (to retry later).",
                        resource.getFile().getName(), remoteNode), ex);
                throw new ServiceNotReadyException();
            }
        }
        status.setStatus("SE");
        if (isSource(status)) {
            compareService.updateCompareTableStatus(status);
        }
        // DONE is set last. A failure earlier leaves the -remote copy not DONE, so syncResource
        // pulls it again.
        resource.setState(IStagedResource.State.DONE);
    }

    /**
     * Build the transport params that would be sent along as part of a push or pull transport to
     * help the other node identify the correct status object to update, if one is needed.
     */
    protected Map<String, String> buildTransportParams(CompareTableStatus status) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("sourceNodeId", status.getSourceNodeId());
        param.put("compareId", String.valueOf(status.getCompareId()));
        param.put("stepNum", String.valueOf(status.getStepNumber()));
        param.put("level", status.getLevel());
        param.put("sourceNodeId", status.getSourceNodeId());
        String queue = buildKey(status.getNodeCompareId(), status.getStepNumber());
        // The remote side receives the same key that pushResource uses for its queue.
        param.put("threadChannel", queue);
        return param;
    }

}
