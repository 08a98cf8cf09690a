/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.route;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.SyntaxParsingException;
import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerRouter;

/**
 * Routes by a lookup table that maps a key column of the row to node external ids. Its
 * expression is a list of NAME=value settings, e.g.
 * "LOOKUP_TABLE=region_map KEY_COLUMN=region LOOKUP_KEY_COLUMN=region EXTERNAL_ID_COLUMN=store".
 */
public class LookupTableDataRouter extends AbstractDataRouter {

    protected static final String[] KEYS = { "LOOKUP_TABLE", "KEY_COLUMN", "LOOKUP_KEY_COLUMN", "EXTERNAL_ID_COLUMN", "ALL_NODES_VALUE" };

    protected ISymmetricEngine engine;

    public LookupTableDataRouter() {
    }

    public LookupTableDataRouter(ISymmetricEngine engine) {
        this.engine = engine;
    }

    public Map<String, String> parse(String expression) throws SyntaxParsingException {
        Map<String, String> settings = new LinkedHashMap<>();
        for (String token : StringUtils.split(StringUtils.defaultString(expression), " \t\r\n")) {
            int index = token.indexOf('=');
            if (index <= 0) {
                throw new SyntaxParsingException("Expected NAME=value in the lookup table expression: " + token);
            }
            String key = token.substring(0, index).trim().toUpperCase();
            if (!java.util.Arrays.asList(KEYS).contains(key)) {
                throw new SyntaxParsingException("Unknown setting in the lookup table expression: " + key);
            }
            settings.put(key, token.substring(index + 1).trim());
        }
        for (int i = 0; i < 4; i++) {
            if (!settings.containsKey(KEYS[i])) {
                throw new SyntaxParsingException("The lookup table expression needs " + KEYS[i]);
            }
        }
        return settings;
    }

    @Override
    public Set<String> routeToNodes(SimpleRouterContext context, DataMetaData dataMetaData, Set<Node> nodes, boolean initialLoad,
            boolean initialLoadSelectUsed, TriggerRouter triggerRouter) {
        Map<String, String> settings;
        try {
            settings = parse(triggerRouter.getRouter().getRouterExpression());
        } catch (SyntaxParsingException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        String value = getDataMap(dataMetaData).get(settings.get("KEY_COLUMN").toUpperCase());
        if (value != null && value.equals(settings.get("ALL_NODES_VALUE"))) {
            return toNodeIds(nodes, null);
        }
        Set<String> externalIds = new HashSet<>(engine.getSqlTemplate().query("select " + settings.get("EXTERNAL_ID_COLUMN") + " from "
                + settings.get("LOOKUP_TABLE") + " where " + settings.get("LOOKUP_KEY_COLUMN") + " = ?", row -> row.stringValue(), value));
        Set<String> nodeIds = new HashSet<>();
        for (Node node : nodes) {
            if (externalIds.contains(node.getExternalId())) {
                nodeIds.add(node.getNodeId());
            }
        }
        return nodeIds;
    }

    @Override
    public boolean isConfigurable() {
        return true;
    }
}
