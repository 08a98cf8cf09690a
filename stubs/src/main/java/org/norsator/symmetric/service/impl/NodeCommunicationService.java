/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeCommunication;
import org.norsator.symmetric.model.NodeCommunication.CommunicationType;
import org.norsator.symmetric.model.RemoteNodeStatus;
import org.norsator.symmetric.model.RemoteNodeStatuses;
import org.norsator.symmetric.service.INodeCommunicationService;

/**
 * Work this node does with other nodes, one locked entry per node, queue and type (kept in the
 * node_communication table), run on a thread pool per type.
 */
public class NodeCommunicationService extends AbstractService implements INodeCommunicationService {

    protected Map<String, NodeCommunication> communications = new ModelTable<>(this, "node_communication", NodeCommunication.class,
            NodeCommunication::new, "node_id, queue").asMap(NodeCommunication::getIdentifier);

    protected Map<CommunicationType, ExecutorService> executors = new LinkedHashMap<>();

    public NodeCommunicationService(ISymmetricEngine engine) {
        super(engine);
    }

    protected int getMaxThreads(CommunicationType type) {
        return parameterService.getInt(type.name().toLowerCase().replace('_', '.') + ".thread.per.server.count", 10);
    }

    @Override
    public synchronized List<NodeCommunication> listAll(CommunicationType communicationType) {
        List<NodeCommunication> list = new ArrayList<>();
        for (NodeCommunication communication : communications.values()) {
            if (communication.getCommunicationType() == communicationType) {
                list.add(communication);
            }
        }
        return list;
    }

    @Override
    public synchronized NodeCommunication find(String nodeId, String queue, CommunicationType communicationType) {
        String key = nodeId + "-" + queue + "-" + communicationType;
        NodeCommunication communication = communications.get(key);
        if (communication == null) {
            communication = new NodeCommunication();
            communication.setNodeId(nodeId);
            communication.setQueue(queue);
            communication.setCommunicationType(communicationType);
            communications.put(key, communication);
        }
        communication.setNode(engine.getNodeService().findNode(nodeId));
        return communication;
    }

    @Override
    public synchronized int getAvailableThreads(CommunicationType communicationType) {
        int locked = 0;
        for (NodeCommunication communication : listAll(communicationType)) {
            if (communication.isLocked()) {
                locked++;
            }
        }
        return Math.max(0, getMaxThreads(communicationType) - locked);
    }

    /**
     * Locks the entry and runs the executor on the type's thread pool; false when the entry is
     * already locked.
     */
    @Override
    public boolean execute(NodeCommunication nodeCommunication, RemoteNodeStatuses statuses, INodeCommunicationExecutor executor) {
        synchronized (this) {
            if (nodeCommunication.isLocked()) {
                return false;
            }
            nodeCommunication.setLockTime(new Date());
            nodeCommunication.setLockingServerId(engine.getClusterService().getServerId());
            communications.put(nodeCommunication.getIdentifier(), nodeCommunication);
        }
        RemoteNodeStatus status = statuses.add(nodeCommunication.getNodeId(), nodeCommunication.getQueue());
        ExecutorService pool;
        synchronized (this) {
            pool = executors.computeIfAbsent(nodeCommunication.getCommunicationType(),
                    type -> Executors.newFixedThreadPool(Math.max(1, getMaxThreads(type))));
        }
        pool.execute(() -> {
            long start = System.currentTimeMillis();
            boolean failed = false;
            try {
                executor.execute(nodeCommunication, status);
            } catch (RuntimeException e) {
                failed = true;
                log.error("Failed to {} with node {}", nodeCommunication.getCommunicationType(), nodeCommunication.getNodeId(), e);
            } finally {
                long millis = System.currentTimeMillis() - start;
                synchronized (NodeCommunicationService.this) {
                    nodeCommunication.setLastLockTime(nodeCommunication.getLockTime());
                    nodeCommunication.setLastLockMillis(millis);
                    nodeCommunication.setLockTime(null);
                    if (failed) {
                        nodeCommunication.setFailCount(nodeCommunication.getFailCount() + 1);
                        nodeCommunication.setTotalFailCount(nodeCommunication.getTotalFailCount() + 1);
                        nodeCommunication.setTotalFailMillis(nodeCommunication.getTotalFailMillis() + millis);
                    } else {
                        nodeCommunication.setSuccessCount(nodeCommunication.getSuccessCount() + 1);
                        nodeCommunication.setTotalSuccessCount(nodeCommunication.getTotalSuccessCount() + 1);
                        nodeCommunication.setTotalSuccessMillis(nodeCommunication.getTotalSuccessMillis() + millis);
                    }
                    if (nodeCommunication.isDeleteOnUnlock()) {
                        communications.remove(nodeCommunication.getIdentifier());
                    } else {
                        communications.put(nodeCommunication.getIdentifier(), nodeCommunication);
                    }
                }
                status.setComplete(true);
            }
        });
        return true;
    }

    public synchronized void stop() {
        for (ExecutorService executor : executors.values()) {
            executor.shutdownNow();
        }
        executors.clear();
    }
}
