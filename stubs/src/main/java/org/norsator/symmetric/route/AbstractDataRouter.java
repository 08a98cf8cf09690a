/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.route;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.DataMetaData;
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

    /**
     * The row's values by upper-case column name, the old values under OLD_ names (and
     * under the plain names for a row without new values), and EXTERNAL_DATA.
     */
    protected Map<String, String> getDataMap(DataMetaData dataMetaData) {
        Map<String, String> map = new LinkedHashMap<>();
        Data data = dataMetaData.getData();
        String[] columnNames = data.getTriggerHistory() != null ? data.getTriggerHistory().getParsedColumnNames()
                : dataMetaData.getTable().getColumnNames();
        data.toColumnNameValuePairs(columnNames, CsvData.OLD_DATA).forEach((k, v) -> map.put("OLD_" + k.toUpperCase(), v));
        String key = data.getRowData() != null ? CsvData.ROW_DATA : CsvData.OLD_DATA;
        data.toColumnNameValuePairs(columnNames, key).forEach((k, v) -> map.put(k.toUpperCase(), v));
        map.put("EXTERNAL_DATA", data.getExternalData());
        return map;
    }

    @Override
    public boolean isConfigurable() {
        return false;
    }
}
