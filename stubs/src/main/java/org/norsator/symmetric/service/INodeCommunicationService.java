/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import java.util.List;
import java.util.Set;

import org.norsator.symmetric.model.NodeCommunication;
import org.norsator.symmetric.model.NodeCommunication.CommunicationType;
import org.norsator.symmetric.model.RemoteNodeStatus;
import org.norsator.symmetric.model.RemoteNodeStatuses;

public interface INodeCommunicationService {

    interface INodeCommunicationExecutor {

        void execute(NodeCommunication nodeCommunication, RemoteNodeStatus status);
    }

    List<NodeCommunication> listAll(CommunicationType communicationType);

    NodeCommunication find(String nodeId, String queue, CommunicationType communicationType);

    int getAvailableThreads(CommunicationType communicationType);

    boolean execute(NodeCommunication nodeCommunication, RemoteNodeStatuses statuses, INodeCommunicationExecutor executor);
}
