/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.model.RegistrationRequest;
import org.norsator.symmetric.model.RegistrationRequest.RegistrationStatus;
import org.norsator.symmetric.service.IRegistrationService;

/**
 * Registration of other nodes with this one: opening registration creates the node and its
 * security with a new password; requests are kept in the registration_request table.
 */
public class RegistrationService extends AbstractService implements IRegistrationService {

    protected List<RegistrationRequest> requests = new ModelTable<>(this, "registration_request", RegistrationRequest.class,
            RegistrationRequest::new, "create_time").asList();

    public RegistrationService(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    public boolean isAutoRegistration() {
        return parameterService.is("auto.registration", false);
    }

    @Override
    public boolean isRegistrationOpen(String nodeGroupId, String externalId) {
        Node node = engine.getNodeService().findNodeByExternalId(nodeGroupId, externalId);
        if (node == null) {
            return false;
        }
        NodeSecurity security = engine.getNodeService().findNodeSecurity(node.getNodeId());
        return security != null && security.isRegistrationEnabled();
    }

    @Override
    public String openRegistration(Node node) {
        return openRegistration(node.getNodeGroupId(), node.getExternalId(), node.getSyncUrl(), null, null);
    }

    @Override
    public String openRegistration(String nodeGroupId, String externalId) {
        return openRegistration(nodeGroupId, externalId, null, null, null);
    }

    @Override
    public String openRegistration(String nodeGroupId, String externalId, String remoteHost, String remoteAddress) {
        String nodeId = openRegistration(nodeGroupId, externalId, null, null, null);
        for (RegistrationRequest request : requests) {
            if (request.getNodeGroupId().equals(nodeGroupId) && request.getExternalId().equals(externalId)
                    && (remoteHost == null || remoteHost.equals(request.getHostName()))) {
                requests.remove(request);
                request.setStatus(RegistrationStatus.OK);
                request.setRegisteredNodeId(nodeId);
                request.setLastUpdateTime(new Date());
                requests.add(request);
            }
        }
        return nodeId;
    }

    @Override
    public synchronized String openRegistration(String nodeGroupId, String externalId, String syncUrl, Date notBefore, Date notAfter) {
        NodeService nodeService = (NodeService) engine.getNodeService();
        Node node = nodeService.findNodeByExternalId(nodeGroupId, externalId);
        if (node == null) {
            node = new Node(externalId, nodeGroupId);
            node.setExternalId(externalId);
            node.setSyncUrl(syncUrl);
            node.setCreatedAtNodeId(engine.getNodeId());
            nodeService.save(node);
        }
        NodeSecurity security = nodeService.findNodeSecurity(node.getNodeId());
        if (security == null) {
            security = new NodeSecurity(node.getNodeId());
            security.setCreatedAtNodeId(engine.getNodeId());
        }
        security.setNodePassword(engine.getSecurityService().nextSecureHexString(30));
        security.setRegistrationEnabled(true);
        security.setRegistrationTime(null);
        nodeService.save(security);
        return node.getNodeId();
    }

    @Override
    public void reOpenRegistration(String nodeId) {
        Node node = engine.getNodeService().findNode(nodeId);
        if (node != null) {
            openRegistration(node.getNodeGroupId(), node.getExternalId(), node.getSyncUrl(), null, null);
        }
    }

    @Override
    public synchronized List<RegistrationRequest> getRegistrationRequests(boolean includeNodesWithOpenRegistrations, boolean includeRejects) {
        List<RegistrationRequest> list = new ArrayList<>();
        for (RegistrationRequest request : requests) {
            if ((includeRejects || request.getStatus() != RegistrationStatus.RJ)
                    && (includeNodesWithOpenRegistrations || !isRegistrationOpen(request.getNodeGroupId(), request.getExternalId()))) {
                list.add(request);
            }
        }
        return list;
    }

    @Override
    public synchronized void saveRegistrationRequest(RegistrationRequest request) {
        requests.removeIf(r -> StringUtils.equals(r.getNodeGroupId(), request.getNodeGroupId())
                && StringUtils.equals(r.getExternalId(), request.getExternalId()) && StringUtils.equals(r.getHostName(), request.getHostName()));
        if (request.getCreateTime() == null) {
            request.setCreateTime(new Date());
        }
        request.setLastUpdateTime(new Date());
        requests.add(request);
    }
}
