package com.norsator.symmetric;

import java.util.Properties;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.service.impl.NodeService;

/** The H2 engines the tests start, and two engines made to know each other as nodes. */
public final class H2Engines {

    private H2Engines() {
    }

    /**
     * An engine's properties on the in-memory H2 database {@code db}, kept until the JVM ends, user sa
     * without a password; its sync URL is on port 1, where nothing answers.
     */
    public static Properties properties(String name, String group, String externalId, String db) {
        Properties p = new Properties();
        p.setProperty("engine.name", name);
        p.setProperty("group.id", group);
        p.setProperty("external.id", externalId);
        p.setProperty("sync.url", "http://localhost:1/sync/" + name);
        p.setProperty("db.driver", "org.h2.Driver");
        p.setProperty("db.url", "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
        p.setProperty("db.user", "sa");
        p.setProperty("db.password", "");
        return p;
    }

    /**
     * Each of the two engines knows the other as a professional node, with its node security, its
     * node group and a group link towards it.
     */
    public static void join(ISymmetricEngine one, ISymmetricEngine other) {
        for (ISymmetricEngine[] pair : new ISymmetricEngine[][] { { one, other }, { other, one } }) {
            Node node = new Node(pair[1].getNodeId(), pair[1].getParameterService().getNodeGroupId());
            node.setExternalId(pair[1].getParameterService().getExternalId());
            node.setSyncUrl(pair[1].getSyncUrl());
            node.setSymmetricVersion("3.16.5");
            node.setDeploymentType("professional");
            ((NodeService) pair[0].getNodeService()).save(node);
            ((NodeService) pair[0].getNodeService()).save(pair[1].getNodeService().findNodeSecurity(pair[1].getNodeId()));
            pair[0].getConfigurationService().saveNodeGroup(new NodeGroup(node.getNodeGroupId()));
            pair[0].getConfigurationService().saveNodeGroupLink(new NodeGroupLink(pair[0].getParameterService().getNodeGroupId(),
                    node.getNodeGroupId()));
        }
    }
}
