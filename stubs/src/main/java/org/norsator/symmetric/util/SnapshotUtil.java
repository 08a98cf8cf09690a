/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.norsator.db.model.CatalogSchema;
import org.norsator.db.model.Table;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.TriggerHistory;

public class SnapshotUtil {

    /**
     * The tables the engine captures, grouped by catalog and schema.
     */
    public static HashMap<CatalogSchema, List<Table>> getTablesForCaptureByCatalogSchema(ISymmetricEngine engine) {
        HashMap<CatalogSchema, List<Table>> map = new HashMap<>();
        for (TriggerHistory history : engine.getTriggerRouterService().getActiveTriggerHistories()) {
            Table table = engine.getDatabasePlatform().getTableFromCache(history.getSourceCatalogName(), history.getSourceSchemaName(),
                    history.getSourceTableName(), false);
            if (table != null) {
                map.computeIfAbsent(new CatalogSchema(table.getCatalog(), table.getSchema()), k -> new ArrayList<>()).add(table);
            }
        }
        return map;
    }
}
