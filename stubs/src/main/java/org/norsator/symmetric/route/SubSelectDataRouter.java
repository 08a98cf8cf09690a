/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.route;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerRouter;

/**
 * Routes a row to the candidate nodes that a condition on the node table selects: the expression
 * ends "select c.node_id from sym_node c where c.node_group_id = :NODE_GROUP_ID and c.sync_enabled = 1
 * and", and takes the row's columns (:NAME, :OLD_NAME), :EXTERNAL_DATA, :DATA_EVENT_TYPE and
 * :TABLE_NAME as parameters.
 */
public class SubSelectDataRouter extends AbstractDataRouter {

    protected ISymmetricEngine engine;

    public SubSelectDataRouter(ISymmetricEngine engine) {
        this.engine = engine;
    }

    @Override
    public Set<String> routeToNodes(SimpleRouterContext context, DataMetaData dataMetaData, Set<Node> nodes, boolean initialLoad,
            boolean initialLoadSelectUsed, TriggerRouter triggerRouter) {
        Map<String, Object> params = new HashMap<>(getDataMap(dataMetaData));
        params.put("NODE_GROUP_ID", triggerRouter.getRouter().getNodeGroupLink().getTargetNodeGroupId());
        params.put("DATA_EVENT_TYPE", dataMetaData.getData().getDataEventType().getCode());
        params.put("TABLE_NAME", dataMetaData.getData().getTableName());
        String sql = "select c.node_id from " + TableConstants.getTableName(engine.getParameterService().getTablePrefix(), "node")
                + " c where c.node_group_id = :NODE_GROUP_ID and c.sync_enabled = 1 and " + triggerRouter.getRouter().getRouterExpression();
        Set<String> nodeIds = new HashSet<>(engine.getSqlTemplate().query(sql, row -> row.getString("node_id"), params));
        nodeIds.retainAll(toNodeIds(nodes, null));
        return nodeIds;
    }

    @Override
    public boolean isConfigurable() {
        return true;
    }
}
