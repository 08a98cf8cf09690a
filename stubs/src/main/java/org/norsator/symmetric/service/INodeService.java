/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.model.NodeSecurity;

public interface INodeService {

    enum AuthenticationStatus {
        ACCEPTED, REGISTRATION_REQUIRED, SYNC_DISABLED, FORBIDDEN, UNAUTHORIZED, LOCKED
    }

    Node findIdentity();

    String findIdentityNodeId();

    Node getCachedIdentity();

    boolean isRegistrationServer();

    Node findNode(String nodeId);

    Node findNode(String nodeId, boolean useCache);

    Node findRootNode();

    Node findNodeByExternalId(String nodeGroupId, String externalId);

    String getExternalId(String nodeId);

    List<Node> findAllNodes();

    List<Node> findAllNodes(boolean useCache);

    Collection<Node> findEnabledNodesFromNodeGroup(String nodeGroupId);

    int countFilteredNodes(List<FilterCriterion> filters);

    List<Node> findFilteredNodesWithLimit(int offset, int limit, List<FilterCriterion> filters, String orderColumn, String orderDirection);

    NodeSecurity findNodeSecurity(String nodeId);

    NodeSecurity findNodeSecurity(String nodeId, boolean useCache);

    Map<String, NodeSecurity> findAllNodeSecurity(boolean useCache);

    List<NodeHost> findNodeHosts(String nodeId);

    void updateNodeHost(NodeHost nodeHost);

    void deleteNodeHost(String nodeId);

    Map<String, Date> findLastHeartbeats();

    List<Node> findOfflineNodes(int minutesOffline);

    List<String> findOfflineNodeIds(int minutesOffline);

    Collection<Node> findNodesWithOpenRegistration();

    List<Node> findNodesToPull();

    List<Node> findNodesToPushTo();

    List<Node> findNodesWhoPullFromMe();

    List<Node> findNodesWhoPushToMe();

    void deleteNode(String nodeId, boolean syncChange);

    void resetNodeFailedLogins(String nodeId);

    boolean setReverseInitialLoadEnabled(String nodeId, boolean initialLoadEnabled, boolean syncChange, long loadId, String createBy);

    AuthenticationStatus getAuthenticationStatus(String nodeId, String securityToken);
}
