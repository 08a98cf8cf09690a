/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.norsator.db.model.Database;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.PlatformTrigger;
import org.norsator.db.model.Table;
import org.norsator.db.model.Trigger;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.db.util.TableRow;

/**
 * Reads the model of a database.
 */
public interface IDdlReader {

    Database readTables(String catalog, String schema, String[] tableTypes);

    /**
     * The table with its columns, primary key, foreign keys and unique indices; null when there
     * is none.
     */
    Table readTable(String catalog, String schema, String tableName);

    Table readTable(ISqlTransaction transaction, String catalog, String schema, String tableName);

    List<String> getTableTypes();

    List<String> getCatalogNames();

    List<String> getSchemaNames(String catalog);

    List<String> getTableNames(String catalog, String schema, String[] tableTypes);

    List<String> getColumnNames(String catalog, String schema, String tableName);

    List<Trigger> getTriggers(String catalog, String schema, String tableName);

    Trigger getTriggerFor(Table table, String name);

    /**
     * The keys of other tables that refer to this one, seen from this table: the local column of
     * a reference is this table's, the foreign table is the referring one.
     */
    Collection<ForeignKey> getExportedKeys(Table table);

    Collection<ForeignKey> getForeignKeys(String catalog, String schema, String tableName);

    /**
     * The rows of other tables that refer to the given rows, and theirs in turn, skipping the
     * visited ones.
     */
    List<TableRow> getExportedForeignTableRows(ISqlTransaction transaction, List<TableRow> tableRows,
            Set<TableRow> visited, BinaryEncoding encoding);

    /**
     * The rows that the given rows refer to, and theirs in turn, skipping the visited ones.
     */
    List<TableRow> getImportedForeignTableRows(List<TableRow> tableRows, Set<TableRow> visited, BinaryEncoding encoding);

    /**
     * The triggers of the table whose names do not start with the prefix.
     */
    List<Trigger> getApplicationTriggersForModel(String catalog, String schema, String tableName, String triggerPrefix);

    PlatformTrigger getPlatformTrigger(IDatabasePlatform platform, Trigger trigger);
}
