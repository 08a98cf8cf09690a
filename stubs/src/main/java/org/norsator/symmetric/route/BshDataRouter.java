/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.route;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerRouter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import bsh.EvalError;
import bsh.Interpreter;

/**
 * Routes a row by a Bean Shell script that sees the row's columns (NAME, OLD_NAME), engine,
 * identityNodeId, initialLoad, log, dataMetaData, nodes, nodeIds and targetNodes. The script
 * returns true for every candidate node, a node id or a collection of node ids, or adds node ids
 * to targetNodes.
 */
public class BshDataRouter extends AbstractDataRouter {

    protected static final Logger log = LoggerFactory.getLogger(BshDataRouter.class);

    protected ISymmetricEngine engine;

    public BshDataRouter(ISymmetricEngine engine) {
        this.engine = engine;
    }

    @Override
    public Set<String> routeToNodes(SimpleRouterContext context, DataMetaData dataMetaData, Set<Node> nodes, boolean initialLoad,
            boolean initialLoadSelectUsed, TriggerRouter triggerRouter) {
        Set<String> nodeIds = toNodeIds(nodes, null);
        Set<String> targetNodes = new HashSet<>();
        Interpreter interpreter = new Interpreter();
        try {
            for (Map.Entry<String, String> entry : getDataMap(dataMetaData).entrySet()) {
                interpreter.set(entry.getKey(), entry.getValue());
            }
            interpreter.set("engine", engine);
            interpreter.set("identityNodeId", engine.getNodeService().findIdentityNodeId());
            interpreter.set("initialLoad", initialLoad);
            interpreter.set("log", log);
            interpreter.set("dataMetaData", dataMetaData);
            interpreter.set("nodes", nodes);
            interpreter.set("nodeIds", nodeIds);
            interpreter.set("targetNodes", targetNodes);
            Object result = interpreter.eval(triggerRouter.getRouter().getRouterExpression());
            if (Boolean.TRUE.equals(result)) {
                targetNodes.addAll(nodeIds);
            } else if (result instanceof String) {
                targetNodes.add((String) result);
            } else if (result instanceof Collection) {
                for (Object nodeId : (Collection<?>) result) {
                    targetNodes.add(String.valueOf(nodeId));
                }
            }
        } catch (EvalError e) {
            throw new IllegalStateException("The Bean Shell router " + triggerRouter.getRouter().getRouterId() + " failed: "
                    + e.getMessage(), e);
        }
        targetNodes.retainAll(nodeIds);
        return targetNodes;
    }

    @Override
    public boolean isConfigurable() {
        return true;
    }
}
