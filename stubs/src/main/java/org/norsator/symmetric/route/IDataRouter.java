/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.route;

import java.util.Set;

import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerRouter;

/**
 * Decides which of the candidate nodes a captured row goes to.
 */
public interface IDataRouter extends IExtensionPoint {

    Set<String> routeToNodes(SimpleRouterContext context, DataMetaData dataMetaData, Set<Node> nodes, boolean initialLoad,
            boolean initialLoadSelectUsed, TriggerRouter triggerRouter);

    boolean isConfigurable();
}
