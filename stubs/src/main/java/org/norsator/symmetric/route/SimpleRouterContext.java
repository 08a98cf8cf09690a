/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.route;

import java.util.HashMap;
import java.util.Map;

import org.norsator.symmetric.model.NodeChannel;

/**
 * What a router knows while it routes the rows of one channel.
 */
public class SimpleRouterContext {

    protected String nodeId;

    protected NodeChannel channel;

    protected Map<String, Object> contextCache = new HashMap<>();

    public SimpleRouterContext() {
    }

    public SimpleRouterContext(String nodeId, NodeChannel channel) {
        this.nodeId = nodeId;
        this.channel = channel;
    }

    public String getNodeId() {
        return nodeId;
    }

    public NodeChannel getChannel() {
        return channel;
    }

    public Map<String, Object> getContextCache() {
        return contextCache;
    }
}
