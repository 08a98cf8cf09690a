/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.common;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.norsator.db.model.Table;
import org.norsator.symmetric.db.SchemaInstaller;

/**
 * The names of the engine's tables.
 */
public class TableConstants {

    /**
     * The configuration tables an export carries, in the order they load: no node tables, as the
     * nodes belong to the engine that exports.
     */
    protected static final String[] CONFIG_TABLES = { "node_group", "node_group_link", "channel", "trigger", "router", "trigger_router", "transform_table",
            "transform_column", "load_filter", "conflict", "grouplet", "grouplet_link", "trigger_router_grouplet", "file_trigger", "file_trigger_router",
            "extension", "parameter", "monitor", "notification", "table_group", "table_group_hier" };

    public static String getTableName(String prefix, String name) {
        if (prefix == null || prefix.isEmpty()) {
            return name;
        }
        return prefix + (prefix.endsWith("_") ? "" : "_") + name;
    }

    /**
     * Every table the engine installs: its own and the project's, with the prefix.
     */
    public static Set<String> getTables(String prefix) {
        Set<String> tables = new LinkedHashSet<>();
        for (String resource : new String[] { SchemaInstaller.HOST_SCHEMA, SchemaInstaller.PROJECT_SCHEMA }) {
            java.io.InputStream in = TableConstants.class.getResourceAsStream(resource);
            if (in != null) {
                for (Table table : org.norsator.db.io.DatabaseXmlUtil
                        .read(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getTables()) {
                    tables.add(getTableName(prefix, table.getName()));
                }
            }
        }
        return tables;
    }

    public static List<String> getConfigTablesForExport(String prefix) {
        List<String> tables = new java.util.ArrayList<>();
        for (String name : CONFIG_TABLES) {
            tables.add(getTableName(prefix, name));
        }
        return tables;
    }
}
