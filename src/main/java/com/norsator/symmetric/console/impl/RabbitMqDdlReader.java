/*
 * Provides a schema reader for a RabbitMQ endpoint, for code that asks a database platform for
 * table metadata. Every lookup returns null or an empty list, so callers see no catalogs, tables,
 * columns, keys or triggers. The only method that builds something is getPlatformTrigger, which
 * wraps the source of a trigger it is given. Nothing is queried and no state changes between
 * calls, so the methods can be called in any order.
 */
package com.norsator.symmetric.console.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.norsator.db.model.Database;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.PlatformTrigger;
import org.norsator.db.model.Table;
import org.norsator.db.model.Trigger;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.db.util.TableRow;

/**
 * A RabbitMQ endpoint has no schema to read: it reports no tables, columns, keys or triggers.
 */
public class RabbitMqDdlReader implements IDdlReader {

    protected IDatabasePlatform platform;

    /**
     * The platform is kept in a protected field, but none of the methods shown read it.
     */
    public RabbitMqDdlReader(IDatabasePlatform platform) {
        this.platform = platform;
    }

    @Override
    public Database readTables(String catalog, String schema, String[] tableTypes) {
        // Returns null rather than an empty Database, so a caller must check for null before
        // reading tables from the result.
        return null;
    }

    @Override
    public Table readTable(String catalog, String schema, String tableName) {
        return null;
    }

    @Override
    public Table readTable(ISqlTransaction transaction, String catalog, String schema, String tableName) {
        return null;
    }

    @Override
    public List<String> getTableTypes() {
        return null;
    }

    @Override
    public List<String> getCatalogNames() {
        return null;
    }

    @Override
    public List<String> getSchemaNames(String catalog) {
        return null;
    }

    @Override
    public List<String> getTableNames(String catalog, String schema, String[] tableTypes) {
        // Returns an empty list instead of null, so callers that loop over table names run zero
        // times without a null check.
        return new ArrayList<String>(0);
    }

    @Override
    public List<String> getColumnNames(String catalog, String schema, String tableName) {
        return null;
    }

    @Override
    public List<Trigger> getTriggers(String catalog, String schema, String tableName) {
        return null;
    }

    @Override
    public Trigger getTriggerFor(Table table, String name) {
        return null;
    }

    @Override
    public Collection<ForeignKey> getExportedKeys(Table table) {
        return null;
    }

    @Override
    public Collection<ForeignKey> getForeignKeys(String catalog, String schema, String tableName) {
        return null;
    }

    @Override
    public List<TableRow> getExportedForeignTableRows(ISqlTransaction transaction,
            List<TableRow> tableRows, Set<TableRow> visited, BinaryEncoding encoding) {
        return null;
    }

    @Override
    public List<TableRow> getImportedForeignTableRows(List<TableRow> tableRows,
            Set<TableRow> visited, BinaryEncoding encoding) {
        return null;
    }

    @Override
    public List<Trigger> getApplicationTriggersForModel(String catalog, String schema,
            String tableName, String triggerPrefix) {
        // Returns an empty list like getTableNames, so callers that iterate application triggers
        // need no null check.
        return new ArrayList<Trigger>(0);
    }

    @Override
    public PlatformTrigger getPlatformTrigger(IDatabasePlatform platform, Trigger trigger) {
        // Uses the platform passed in, not the stored field, for the name. A null platform or
        // trigger throws NullPointerException.
        return new PlatformTrigger(platform.getName(), trigger.getSource());
    }

}
