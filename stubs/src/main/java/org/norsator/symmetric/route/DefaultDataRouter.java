/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.route;

import java.util.Set;

import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerRouter;

/**
 * Sends every row to every candidate node.
 */
public class DefaultDataRouter extends AbstractDataRouter {

    @Override
    public Set<String> routeToNodes(SimpleRouterContext context, DataMetaData dataMetaData, Set<Node> nodes, boolean initialLoad,
            boolean initialLoadSelectUsed, TriggerRouter triggerRouter) {
        return toNodeIds(nodes, null);
    }
}
