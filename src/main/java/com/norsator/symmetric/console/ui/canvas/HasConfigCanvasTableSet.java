/*
 * Base class for objects that own a HashSet of ConfigCanvasTable, with a lookup by catalog, schema
 * and name that treats a blank catalog or schema as the given default.
 */
package com.norsator.symmetric.console.ui.canvas;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public abstract class HasConfigCanvasTableSet {

    protected Set<ConfigCanvasTable> tableSet = new HashSet<>();

    public boolean containsByName(String catalog, String schema, String tableName, String defaultCatalog, String defaultSchema) {
        String searchCatalog = StringUtils.defaultIfBlank(catalog, defaultCatalog);
        String searchSchema = StringUtils.defaultIfBlank(schema, defaultSchema);
        for (ConfigCanvasTable table : tableSet) {
            String tableCatalog = StringUtils.defaultIfBlank(table.getCatalog(), defaultCatalog);
            String tableSchema = StringUtils.defaultIfBlank(table.getSchema(), defaultSchema);
            // Both sides are defaulted before the case-sensitive comparison, so a search with a
            // blank catalog and default "db" matches a table whose catalog is null or "db". A null
            // tableName throws NullPointerException.
            if (Strings.CS.equals(searchCatalog, tableCatalog)
                    && Strings.CS.equals(searchSchema, tableSchema) && tableName.equals(table.getName())) {
                return true;
            }
        }
        return false;
    }

    public Set<ConfigCanvasTable> getTableSet() {
        return tableSet;
    }
}
