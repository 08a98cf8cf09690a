/*
 * Presents Cosmos DB structure as relational metadata: databases become catalogs, containers
 * become tables, and the fields of one sampled document become VARCHAR columns. Each lookup uses
 * the platform's cached sync client, and a null catalog falls back to the default database given
 * at construction. Methods for triggers, keys, schemas and column names return null or an empty
 * list.
 */
package com.norsator.symmetric.db.cosmos;

import com.azure.cosmos.CosmosClient;
import com.azure.cosmos.CosmosContainer;
import com.azure.cosmos.CosmosDatabase;
import com.azure.cosmos.models.CosmosContainerProperties;
import com.azure.cosmos.models.CosmosDatabaseProperties;
import com.azure.cosmos.models.CosmosQueryRequestOptions;
import com.azure.cosmos.util.CosmosPagedIterable;
import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.norsator.db.model.Column;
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

public class CosmosDdlReader implements IDdlReader {

    protected CosmosPlatform platform;

    /**
     * Database name used whenever a caller passes a null catalog.
     */
    protected String defaultDatabase;


    public CosmosDdlReader(CosmosPlatform cosmosPlatform, String defaultDatabase) {
        this.platform = cosmosPlatform;
        this.defaultDatabase = defaultDatabase;
    }


    @Override
    public Database readTables(String catalog, String schema, String[] tableTypes) {
        return null;
    }

    @Override
    public Table readTable(String catalog, String schema, String tableName) {
        CosmosClient cosmosClient = platform.getOrCreateSyncClient(false);
        CosmosDatabase database = cosmosClient.getDatabase(catalog == null
                ? defaultDatabase : catalog);
        if (database != null) {
            Table table = new Table();
            table.setName(tableName);
            // The catalog stored on the table is the argument as passed, null included, even when
            // the default database was used.
            table.setCatalog(catalog);
            CosmosContainer container = database.getContainer(tableName);
            // Columns are derived from the fields of the first document in the container
            CosmosPagedIterable<JsonNode> items = container.queryItems("SELECT TOP 1 * FROM c",
                    new CosmosQueryRequestOptions(), JsonNode.class);
            // An empty container gives null, not a table without columns.
            if (items != null && items.iterator().hasNext()) {
                JsonNode jsonNodes = items.iterator().next();
                Iterator<String> namesIterator = jsonNodes.fieldNames();
                while (namesIterator.hasNext()) {
                    Column column = new Column(namesIterator.next());
                    // Fields starting with an underscore, such as Cosmos system properties like
                    // _ts, are left out.
                    if (!column.getName().startsWith("_")) {
                        column.setJdbcTypeCode(Types.VARCHAR);
                        column.setMappedTypeCode(Types.VARCHAR);
                        // Only the field named "id" is a key; e.g. {"id":"1","name":"x","_ts":5}
                        // yields id as primary key and name, both VARCHAR.
                        if (column.getName().equals("id")) {
                            column.setPrimaryKey(true);
                        }
                        table.addColumn(column);
                    }
                }
                return table;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public Table readTable(ISqlTransaction transaction, String catalog, String schema, String table) {
        return readTable(catalog, schema, table);
    }



    @Override
    public List<String> getTableTypes() {
        return null;
    }

    @Override
    public List<String> getCatalogNames() {
        CosmosClient cosmosClient = platform.getOrCreateSyncClient(false);
        List<String> databases = new ArrayList<>();
        // readAllDatabases lists every database on the account, and their ids are returned as
        // catalog names.
        for (CosmosDatabaseProperties t : cosmosClient.readAllDatabases()) {
            databases.add(t.getId());
        }
        return databases;
    }

    @Override
    public List<String> getSchemaNames(String catalog) {
        return null;
    }

    @Override
    public List<String> getTableNames(String catalog, String schema, String[] tableTypes) {
        List<String> tableNameList = new ArrayList<>();
        CosmosClient cosmosClient = platform.getOrCreateSyncClient(false);
        CosmosDatabase database = cosmosClient.getDatabase(catalog == null
                ? defaultDatabase : catalog);
        if (database != null) {
            // Every container id in the database becomes a table name.
            CosmosPagedIterable<CosmosContainerProperties> tables = database.readAllContainers();
            if (tables != null) {
                for (CosmosContainerProperties table : tables) {
                    tableNameList.add(table.getId());
                }
            }
        }
        return tableNameList;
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
        // Empty rather than null, since Cosmos has no application triggers to report here.
        return new ArrayList<Trigger>(0);
    }

    @Override
    public PlatformTrigger getPlatformTrigger(IDatabasePlatform platform, Trigger trigger) {
        // Wraps the trigger's source text under this platform's name.
        return new PlatformTrigger(platform.getName(), trigger.getSource());
    }

}
