/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.route;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.SyntaxParsingException;
import org.norsator.symmetric.model.ColumnMatchExpression;
import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerRouter;

/**
 * Routes a row to the nodes for which one of its column comparisons holds, e.g.
 * "STORE_ID=:EXTERNAL_ID or STATUS=OPEN". A value is a constant, :COLUMN for another column of the
 * row, or one of :NODE_ID, :EXTERNAL_ID, :NODE_GROUP_ID of the target node and :SOURCE_NODE_ID,
 * :SOURCE_EXTERNAL_ID, :SOURCE_NODE_GROUP_ID of the node the row came from.
 */
public class ColumnMatchDataRouter extends AbstractDataRouter {

    protected ISymmetricEngine engine;

    public ColumnMatchDataRouter(ISymmetricEngine engine) {
        this.engine = engine;
    }

    @Override
    public Set<String> routeToNodes(SimpleRouterContext context, DataMetaData dataMetaData, Set<Node> nodes, boolean initialLoad,
            boolean initialLoadSelectUsed, TriggerRouter triggerRouter) {
        List<ColumnMatchExpression> expressions;
        try {
            expressions = ColumnMatchExpression.parse(triggerRouter.getRouter().getRouterExpression());
        } catch (SyntaxParsingException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        Map<String, String> dataMap = getDataMap(dataMetaData);
        String sourceNodeId = dataMetaData.getData().getSourceNodeId();
        Node source = sourceNodeId == null ? null : engine.getNodeService().findNode(sourceNodeId);
        Set<String> nodeIds = new HashSet<>();
        for (Node node : nodes) {
            for (ColumnMatchExpression expression : expressions) {
                String value = expression.getTokens()[1];
                if (value.startsWith(":")) {
                    String name = value.substring(1).toUpperCase();
                    value = switch (name) {
                        case "NODE_ID" -> node.getNodeId();
                        case "EXTERNAL_ID" -> node.getExternalId();
                        case "NODE_GROUP_ID" -> node.getNodeGroupId();
                        case "SOURCE_NODE_ID" -> sourceNodeId;
                        case "SOURCE_EXTERNAL_ID" -> source == null ? null : source.getExternalId();
                        case "SOURCE_NODE_GROUP_ID" -> source == null ? null : source.getNodeGroupId();
                        default -> dataMap.get(name);
                    };
                }
                if (expression.run(dataMap.get(expression.getTokens()[0].toUpperCase()), value)) {
                    nodeIds.add(node.getNodeId());
                    break;
                }
            }
        }
        return nodeIds;
    }

    @Override
    public boolean isConfigurable() {
        return true;
    }
}
