/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.route;

import java.util.HashSet;
import java.util.Set;

import org.norsator.symmetric.model.Node;

public abstract class AbstractDataRouter implements IDataRouter {

    /**
     * The ids of the nodes, added to the given set when there is one.
     */
    protected Set<String> toNodeIds(Set<Node> nodes, Set<String> nodeIds) {
        if (nodeIds == null) {
            nodeIds = new HashSet<>();
        }
        if (nodes != null) {
            for (Node node : nodes) {
                nodeIds.add(node.getNodeId());
            }
        }
        return nodeIds;
    }

    @Override
    public boolean isConfigurable() {
        return false;
    }
}
