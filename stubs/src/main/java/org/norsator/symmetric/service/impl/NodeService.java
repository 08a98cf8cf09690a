/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.model.Column;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.security.INodePasswordFilter;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.INodeService;

/**
 * Nodes, their security and their hosts in the node, node_security and node_host tables. The
 * identity node is also named in the node_identity table, and read back from it at start. Node
 * passwords pass through the registered node password filter as they are stored and read.
 */
public class NodeService extends AbstractService implements INodeService {

    protected Map<String, Node> nodes = new ModelTable<>(this, "node", Node.class, Node::new, "node_id").asMap(Node::getNodeId);

    protected Map<String, NodeSecurity> securities = new ModelTable<>(this, "node_security", NodeSecurity.class, NodeSecurity::new,
            "node_id") {
        @Override
        protected NodeSecurity toModel(Row row) {
            NodeSecurity security = super.toModel(row);
            INodePasswordFilter filter = passwordFilter();
            if (filter != null) {
                security.setNodePassword(filter.onNodeSecurityRender(security.getNodePassword(), security.getNodeId()));
            }
            return security;
        }

        @Override
        protected Object[] values(NodeSecurity security, List<Column> columns) {
            Object[] values = super.values(security, columns);
            INodePasswordFilter filter = passwordFilter();
            for (int i = 0; i < values.length && filter != null; i++) {
                if (columns.get(i).getName().equalsIgnoreCase("node_password")) {
                    values[i] = filter.onNodeSecuritySave(security.getNodePassword(), security.getNodeId());
                }
            }
            return values;
        }
    }.asMap(NodeSecurity::getNodeId);

    protected ModelTable<NodeHost> hosts = new ModelTable<>(this, "node_host", NodeHost.class, NodeHost::new, "node_id");

    protected String identityNodeId;

    public NodeService(ISymmetricEngine engine) {
        super(engine);
    }

    /**
     * Reads the identity stored in the database, if there is one.
     */
    public void readIdentity() {
        List<Row> rows = getSqlTemplate().query("select n.node_id, n.node_group_id, n.external_id, n.sync_url, n.sync_enabled, "
                + "n.created_at_node_id, s.node_password, s.registration_time from " + tableName("node_identity") + " i inner join "
                + tableName("node") + " n on n.node_id = i.node_id left outer join " + tableName("node_security")
                + " s on s.node_id = n.node_id");
        if (!rows.isEmpty()) {
            identityNodeId = rows.get(0).getString("node_id");
        }
    }

    /**
     * Makes the node the engine's identity, in memory and in the database.
     */
    public void saveIdentity(Node node, NodeSecurity security) {
        getSqlTemplate().update("delete from " + tableName("node_identity"));
        getSqlTemplate().update("delete from " + tableName("node_security") + " where node_id = ?", node.getNodeId());
        getSqlTemplate().update("delete from " + tableName("node") + " where node_id = ?", node.getNodeId());
        getSqlTemplate().update("insert into " + tableName("node") + " (node_id, node_group_id, external_id, sync_enabled, sync_url, "
                + "symmetric_version, database_type, database_version, created_at_node_id) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                node.getNodeId(), node.getNodeGroupId(), node.getExternalId(), node.isSyncEnabled() ? 1 : 0, node.getSyncUrl(),
                node.getSymmetricVersion(), node.getDatabaseType(), node.getDatabaseVersion(), node.getCreatedAtNodeId());
        getSqlTemplate().update("insert into " + tableName("node_security") + " (node_id, node_password, registration_enabled, "
                + "registration_time, initial_load_enabled, created_at_node_id) values (?, ?, ?, ?, ?, ?)", security.getNodeId(),
                passwordFilter() == null ? security.getNodePassword()
                        : passwordFilter().onNodeSecuritySave(security.getNodePassword(), security.getNodeId()),
                security.isRegistrationEnabled() ? 1 : 0, timestamp(security.getRegistrationTime()),
                security.isInitialLoadEnabled() ? 1 : 0, security.getCreatedAtNodeId());
        getSqlTemplate().update("insert into " + tableName("node_identity") + " (node_id) values (?)", node.getNodeId());
        nodes.put(node.getNodeId(), node);
        securities.put(node.getNodeId(), security);
        identityNodeId = node.getNodeId();
    }

    /**
     * The registered filter that node passwords pass through on their way into and out of the
     * node_security table, or null.
     */
    protected INodePasswordFilter passwordFilter() {
        return engine.getExtensionService().getExtensionPoint(INodePasswordFilter.class);
    }

    public void save(Node node) {
        nodes.put(node.getNodeId(), node);
    }

    public void save(NodeSecurity security) {
        securities.put(security.getNodeId(), security);
    }

    @Override
    public Node findIdentity() {
        return identityNodeId == null ? null : nodes.get(identityNodeId);
    }

    @Override
    public String findIdentityNodeId() {
        return identityNodeId;
    }

    @Override
    public Node getCachedIdentity() {
        return findIdentity();
    }

    @Override
    public boolean isRegistrationServer() {
        return parameterService.isRegistrationServer();
    }

    @Override
    public Node findNode(String nodeId) {
        return nodeId == null ? null : nodes.get(nodeId);
    }

    @Override
    public Node findNode(String nodeId, boolean useCache) {
        return findNode(nodeId);
    }

    /**
     * The node that created itself; on a node further down the tree, which doesn't hold that node,
     * the farthest known node up the chain of nodes that created this one.
     */
    @Override
    public Node findRootNode() {
        for (Node node : nodes.values()) {
            if (node.getCreatedAtNodeId() == null || node.getCreatedAtNodeId().equals(node.getNodeId())) {
                return node;
            }
        }
        Node node = findIdentity();
        while (node != null && nodes.containsKey(node.getCreatedAtNodeId())) {
            node = nodes.get(node.getCreatedAtNodeId());
        }
        return node;
    }

    @Override
    public Node findNodeByExternalId(String nodeGroupId, String externalId) {
        for (Node node : nodes.values()) {
            if (node.getNodeGroupId().equals(nodeGroupId) && node.getExternalId().equals(externalId)) {
                return node;
            }
        }
        return null;
    }

    @Override
    public String getExternalId(String nodeId) {
        Node node = findNode(nodeId);
        return node == null ? nodeId : node.getExternalId();
    }

    @Override
    public List<Node> findAllNodes() {
        List<Node> list = new ArrayList<>(nodes.values());
        java.util.Collections.sort(list);
        return list;
    }

    @Override
    public List<Node> findAllNodes(boolean useCache) {
        return findAllNodes();
    }

    @Override
    public Collection<Node> findEnabledNodesFromNodeGroup(String nodeGroupId) {
        List<Node> list = new ArrayList<>();
        for (Node node : nodes.values()) {
            if (node.isSyncEnabled() && node.getNodeGroupId().equals(nodeGroupId)) {
                list.add(node);
            }
        }
        return list;
    }

    @Override
    public int countFilteredNodes(List<FilterCriterion> filters) {
        return FilterMatcher.filter(findAllNodes(), filters).size();
    }

    @Override
    public List<Node> findFilteredNodesWithLimit(int offset, int limit, List<FilterCriterion> filters, String orderColumn,
            String orderDirection) {
        return FilterMatcher.page(findAllNodes(), filters, offset, limit, orderColumn, orderDirection);
    }

    @Override
    public NodeSecurity findNodeSecurity(String nodeId) {
        return nodeId == null ? null : securities.get(nodeId);
    }

    @Override
    public NodeSecurity findNodeSecurity(String nodeId, boolean useCache) {
        return findNodeSecurity(nodeId);
    }

    @Override
    public Map<String, NodeSecurity> findAllNodeSecurity(boolean useCache) {
        return new HashMap<>(securities);
    }

    @Override
    public List<NodeHost> findNodeHosts(String nodeId) {
        return hosts.select("node_id = ?", nodeId);
    }

    @Override
    public void updateNodeHost(NodeHost nodeHost) {
        if (nodeHost.getCreateTime() == null) {
            NodeHost saved = hosts.selectOne("node_id = ? and host_name = ?", nodeHost.getNodeId(), nodeHost.getHostName());
            nodeHost.setCreateTime(saved != null && saved.getCreateTime() != null ? saved.getCreateTime() : new Date());
        }
        hosts.save(nodeHost);
    }

    @Override
    public void deleteNodeHost(String nodeId) {
        hosts.delete("node_id = ?", nodeId);
    }

    @Override
    public Map<String, Date> findLastHeartbeats() {
        Map<String, Date> heartbeats = new HashMap<>();
        for (NodeHost host : hosts.select()) {
            Date last = heartbeats.get(host.getNodeId());
            if (host.getHeartbeatTime() != null && (last == null || host.getHeartbeatTime().after(last))) {
                heartbeats.put(host.getNodeId(), host.getHeartbeatTime());
            }
        }
        return heartbeats;
    }

    @Override
    public List<Node> findOfflineNodes(int minutesOffline) {
        List<Node> offline = new ArrayList<>();
        Map<String, Date> heartbeats = findLastHeartbeats();
        long cutoff = System.currentTimeMillis() - minutesOffline * 60000L;
        for (Node node : nodes.values()) {
            Date last = heartbeats.get(node.getNodeId());
            if (!node.getNodeId().equals(identityNodeId) && (last == null || last.getTime() < cutoff)) {
                offline.add(node);
            }
        }
        return offline;
    }

    @Override
    public List<String> findOfflineNodeIds(int minutesOffline) {
        List<String> ids = new ArrayList<>();
        for (Node node : findOfflineNodes(minutesOffline)) {
            ids.add(node.getNodeId());
        }
        return ids;
    }

    @Override
    public Collection<Node> findNodesWithOpenRegistration() {
        List<Node> list = new ArrayList<>();
        for (NodeSecurity security : securities.values()) {
            if (security.isRegistrationEnabled() && nodes.containsKey(security.getNodeId())) {
                list.add(nodes.get(security.getNodeId()));
            }
        }
        return list;
    }

    /**
     * The nodes of the groups linked to this node's group, by the direction and action of the link.
     */
    protected List<Node> findLinkedNodes(boolean fromMyGroup, NodeGroupLinkAction action) {
        Node identity = findIdentity();
        List<Node> list = new ArrayList<>();
        if (identity == null) {
            return list;
        }
        Map<String, Node> linked = new LinkedHashMap<>();
        for (NodeGroupLink link : engine.getConfigurationService().getNodeGroupLinks(false)) {
            String mine = fromMyGroup ? link.getSourceNodeGroupId() : link.getTargetNodeGroupId();
            String other = fromMyGroup ? link.getTargetNodeGroupId() : link.getSourceNodeGroupId();
            if (identity.getNodeGroupId().equals(mine) && link.getDataEventAction() == action) {
                for (Node node : nodes.values()) {
                    if (node.getNodeGroupId().equals(other) && !node.getNodeId().equals(identityNodeId)) {
                        linked.put(node.getNodeId(), node);
                    }
                }
            }
        }
        list.addAll(linked.values());
        return list;
    }

    @Override
    public List<Node> findNodesToPull() {
        return findLinkedNodes(false, NodeGroupLinkAction.W);
    }

    @Override
    public List<Node> findNodesToPushTo() {
        return findLinkedNodes(true, NodeGroupLinkAction.P);
    }

    @Override
    public List<Node> findNodesWhoPullFromMe() {
        return findLinkedNodes(true, NodeGroupLinkAction.W);
    }

    @Override
    public List<Node> findNodesWhoPushToMe() {
        return findLinkedNodes(false, NodeGroupLinkAction.P);
    }

    @Override
    public void deleteNode(String nodeId, boolean syncChange) {
        nodes.remove(nodeId);
        securities.remove(nodeId);
        deleteNodeHost(nodeId);
        if (nodeId.equals(identityNodeId)) {
            identityNodeId = null;
            getSqlTemplate().update("delete from " + tableName("node_identity"));
        }
        getSqlTemplate().update("delete from " + tableName("node_security") + " where node_id = ?", nodeId);
        getSqlTemplate().update("delete from " + tableName("node") + " where node_id = ?", nodeId);
    }

    @Override
    public void resetNodeFailedLogins(String nodeId) {
        NodeSecurity security = securities.get(nodeId);
        if (security != null) {
            security.setFailedLogins(0);
            securities.put(nodeId, security);
        }
    }

    @Override
    public boolean setReverseInitialLoadEnabled(String nodeId, boolean initialLoadEnabled, boolean syncChange, long loadId,
            String createBy) {
        NodeSecurity security = securities.get(nodeId);
        if (security == null) {
            return false;
        }
        security.setRevInitialLoadEnabled(initialLoadEnabled);
        security.setRevInitialLoadId(loadId);
        if (initialLoadEnabled) {
            security.setRevInitialLoadTime(null);
        }
        securities.put(nodeId, security);
        return true;
    }

    @Override
    public AuthenticationStatus getAuthenticationStatus(String nodeId, String securityToken) {
        Node node = findNode(nodeId);
        NodeSecurity security = findNodeSecurity(nodeId);
        if (node == null || security == null) {
            return AuthenticationStatus.REGISTRATION_REQUIRED;
        }
        if (!node.isSyncEnabled()) {
            return AuthenticationStatus.SYNC_DISABLED;
        }
        if (security.getNodePassword() == null || !security.getNodePassword().equals(securityToken)) {
            security.setFailedLogins(security.getFailedLogins() + 1);
            securities.put(nodeId, security);
            return AuthenticationStatus.FORBIDDEN;
        }
        if (security.getFailedLogins() != 0) {
            security.setFailedLogins(0);
            securities.put(nodeId, security);
        }
        return AuthenticationStatus.ACCEPTED;
    }
}
