/*
 * Applies replicated rows to Cosmos DB containers, either one item call per row or as nested
 * documents assembled at batch end. Every insert, update and delete first goes to the hierarchy
 * buffer; rows it takes are held until end(Batch), while rows it refuses go to the default writer
 * for SymmetricDS tables or straight to the current container. start(Batch) must run before any
 * start(Table), because the table start reads the client fetched there. Each table start replaces
 * the shared database, container and partition key column, which all later item calls use. At
 * batch end, each buffered root is turned into one document, with its children nested under their
 * table names.
 */
package com.norsator.symmetric.db.cosmos;

import com.azure.cosmos.CosmosClient;
import com.azure.cosmos.CosmosContainer;
import com.azure.cosmos.CosmosDatabase;
import com.azure.cosmos.models.CosmosItemRequestOptions;
import com.azure.cosmos.models.CosmosQueryRequestOptions;
import com.azure.cosmos.models.PartitionKey;
import com.azure.cosmos.models.SqlParameter;
import com.azure.cosmos.models.SqlQuerySpec;
import com.azure.cosmos.util.CosmosPagedIterable;
import com.norsator.symmetric.console.impl.TableGroupHierBuilder;
import com.norsator.symmetric.console.model.TableGroupHier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Strings;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.transform.CsvDataHier;
import org.norsator.symmetric.io.data.writer.AbstractDatabaseWriter;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterConflictResolver;

public class CosmosDatabaseWriter extends DynamicDefaultDatabaseWriter {
    protected CosmosClient client = null;
    protected CosmosContainer container = null;
    protected CosmosDatabase database = null;

    /**
     * Name of the current container's partition key property, looked up with a null table; when
     * null, items are created, upserted and deleted without an explicit partition key.
     */
    protected String partitionKeyColumn = null;
    /**
     * Keyed by lower-case fully qualified table names, as buildDocument looks them up; only the
     * first entry of each list is read here.
     */
    protected Map<String, List<TableGroupHier>> tableGroupHierMap;
    /**
     * Holds the rows that belong to table groups across the whole batch, so these rows reach
     * Cosmos only in end(Batch).
     */
    protected TableGroupHierBuilder hierBuffer;

    public CosmosDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String prefix, IDatabaseWriterConflictResolver conflictResolver, DatabaseWriterSettings settings, Map<String, List<TableGroupHier>> tableGroupHierMap) {
        super(symmetricPlatform, targetPlatform, prefix, conflictResolver, settings);
        this.tableGroupHierMap = tableGroupHierMap;
        this.hierBuffer = new TableGroupHierBuilder(tableGroupHierMap);
    }

    @Override
    public void start(Batch batch) {
        super.start(batch);
        // The client cached on the platform is fetched at every batch start, while the bulk writer
        // fetches it once at construction.
        this.client = ((CosmosPlatform)targetPlatform).getOrCreateSyncClient(false);
    }

    @Override
    public boolean start(Table table) {
        // Runs for every table, SymmetricDS tables included, and before any other step, so the
        // buffer is told of each table start in order.
        this.hierBuffer.matchTable(table);
        if (isSymmetricTable(table)) {
            return super.start(table);
        }
        // A table with no catalog maps to the platform's default catalog as the database, and the
        // container name is the table name with its case kept.
        this.database = this.client.getDatabase(table.getCatalog() == null ? (((CosmosPlatform)targetPlatform).getDefaultCatalog()) : table.getCatalog());
        this.container = this.database.getContainer(table.getName());
        this.partitionKeyColumn = CosmosUtils.getPartitionKeyName(this.container, null);        
        return super.start(table);
    }

    @Override
    protected LoadStatus insert(CsvData data) {
        // A buffered row is reported as SUCCESS before anything is written; failures for it
        // surface only at batch end.
        if(this.hierBuffer.addData(data)) {
            return LoadStatus.SUCCESS;
        }
        if (isSymmetricTable(targetTable)) {
            return super.insert(data);
        }

        Map<String, Object> dataMap = getRowDataMap(data);
        if(partitionKeyColumn != null) {            
            // The partition key value is read from the row map by the exact property name, so a
            // column whose name differs only in case from that property gives a null key value.
            this.container.createItem(dataMap, new PartitionKey(dataMap.get(partitionKeyColumn)), new CosmosItemRequestOptions());
        } else {
            this.container.createItem(dataMap, new CosmosItemRequestOptions());
        }
        return LoadStatus.SUCCESS;
    }

    @Override
    protected LoadStatus update(CsvData data, boolean applyChangesOnly, boolean useConflictDetection) {
        if(this.hierBuffer.addData(data)) {
            return LoadStatus.SUCCESS;
        }
        if (isSymmetricTable(targetTable)) {
            return super.update(data, applyChangesOnly, useConflictDetection);
        }

        Map<String, Object> dataMap = getRowDataMap(data);
        // Without an id column the update could not target an existing item, so the id is looked
        // up by partition key value first.
        if(dataMap != null && !dataMap.containsKey("id")) {
            setIdFromQuery(dataMap);
        }
        if(partitionKeyColumn != null) {
            // Upsert replaces the whole stored item with this row's values, so properties the row
            // lacks are dropped from the item.
            this.container.upsertItem(dataMap, new PartitionKey(dataMap.get(partitionKeyColumn)), new CosmosItemRequestOptions());
        } else {
            this.container.upsertItem(dataMap, new CosmosItemRequestOptions());
        }
        return LoadStatus.SUCCESS;
    }

    @Override
    protected LoadStatus delete(CsvData data, boolean useConflictDetection) {
        if(this.hierBuffer.addData(data)) {
            return LoadStatus.SUCCESS;
        }
        if (isSymmetricTable(targetTable)) {
            return super.delete(data, useConflictDetection);
        }
        
        // Deletes identify the item from the row's old values, since a delete carries no new row
        // data.
        Map<String, Object> deleteMap = getOldDataMap(data);
        if(deleteMap != null && !deleteMap.containsKey("id")) {
            setIdFromQuery(deleteMap);
        }
        if(partitionKeyColumn != null) {
            String id = (String)deleteMap.get("id");
            this.container.deleteItem(id, new PartitionKey(deleteMap.get(partitionKeyColumn)), new CosmosItemRequestOptions());
        } else {
            // Without a partition key column the whole map of old values is passed as the item to
            // delete.
            this.container.deleteItem(deleteMap, new CosmosItemRequestOptions());
        }
        return LoadStatus.SUCCESS;
    }

    /**
     * Builds a parameterized query for items whose partition key property equals the row's value
     * as a string. Each match overwrites "id", so the last result wins: for key region = "EU"
     * matching items a then b, the map gets id "b". With no match the map stays without an id.
     */
    protected void setIdFromQuery(Map<String,Object> dataMap) {
        SqlQuerySpec sql = new SqlQuerySpec("select * from c where c." + partitionKeyColumn + " = @value",
                new SqlParameter("@value", String.valueOf(dataMap.get(partitionKeyColumn))));
        CosmosPagedIterable<Object> items = this.container.queryItems(sql, new CosmosQueryRequestOptions(), Object.class);
        Iterator<Object> i = items.iterator();
        while(i.hasNext()) {           
            Object id = i.next();
            dataMap.put("id", ((Map)id).get("id"));
        }
    }

    /**
     * For a composite key the value comes from whichever entry the map's iterator yields first; an
     * empty or null key map gives null.
     */
    protected String getPartitionKeyValue(CsvData data) {
        Map<String, String> pkValues = data.toKeyColumnValuePairs(targetTable);
        if(pkValues != null && pkValues.size() > 0) {
            return pkValues.values().iterator().next();
        } else {
            return null;
        }
    }

    protected Map<String, Object> getOldDataMap(CsvData data) {
        // The values are copied into a new HashMap so that callers can add "id" to it.
        Map<String, Object> newMap = new HashMap<String, Object>(data.toColumnNameValuePairs(targetTable.getColumnNames(),
                CsvData.OLD_DATA));
        return newMap;
    }

    protected Map<String, Object> getRowDataMap(CsvData data) {
        // The values are copied into a new HashMap so that callers can add "id" to it and
        // buildDocument can remove parent columns from it.
        Map<String, Object> newMap = new HashMap<String, Object>(data.toColumnNameValuePairs(targetTable.getColumnNames(),
                CsvData.ROW_DATA));
        return newMap;
    }

    /**
     * Buffered roots are written before super.end finishes the batch, unless the batch is in
     * error. Every write uses the container and partition key of the most recently started table.
     */
    @Override
    public void end(Batch batch, boolean inError) {
        // Only the root row's event type decides between create, upsert and delete. Child rows are
        // carried inside the root document.
        if (!inError) {
        for(CsvDataHier hier : this.hierBuffer.getRootHiers()) {
            // A null parent table keeps every column of the root, since parent-link columns are
            // removed only from nested children.
            Map<String, Object> dataMap = this.buildDocument(hier, null);
            DataEventType eventType = hier.getCsvData().getDataEventType();
            if (eventType.equals(DataEventType.INSERT)) {
                if(partitionKeyColumn != null) {
                    this.container.createItem(dataMap, new PartitionKey(dataMap.get(partitionKeyColumn)), new CosmosItemRequestOptions());
                } else {
                    this.container.createItem(dataMap, new CosmosItemRequestOptions());
                }                
            } else if (eventType.equals(DataEventType.UPDATE)) {
                if(dataMap != null && !dataMap.containsKey("id")) {
                    setIdFromQuery(dataMap);
                }
                if(partitionKeyColumn != null) {
                    this.container.upsertItem(dataMap, new PartitionKey(dataMap.get(partitionKeyColumn)), new CosmosItemRequestOptions());
                } else {
                    this.container.upsertItem(dataMap, new CosmosItemRequestOptions());
                }
            } else if (eventType.equals(DataEventType.DELETE)) {
                // The old values are named by the root's own table, which need not be the table
                // started last.
                Table table = null;
                // Strings.CI.equals treats two nulls as equal, so a root with no catalog or schema
                // matches a table that has none either.
                for (Table targetTable : targetTables.values()) {
                    if(Strings.CI.equals(targetTable.getCatalog(), hier.getCatalog()) &&
                        Strings.CI.equals(targetTable.getSchema(), hier.getSchema()) &&
                        Strings.CI.equals(targetTable.getName(), hier.getTable()))
                    {
                        table = targetTable;
                        break;
                    }
                }
                Map<String, Object> deleteMap = new HashMap<String, Object>(hier.getCsvData().toColumnNameValuePairs(table.getColumnNames(),
                        CsvData.OLD_DATA));
                if(!deleteMap.containsKey("id")) {
                    setIdFromQuery(deleteMap);
                }
                if(partitionKeyColumn != null) {
                    String id = (String)deleteMap.get("id");
                    this.container.deleteItem(id, new PartitionKey(deleteMap.get(partitionKeyColumn)), new CosmosItemRequestOptions());
                } else {
                    this.container.deleteItem(deleteMap, new CosmosItemRequestOptions());
                }
            }
        }        
        }

        // Runs after the buffered writes and also when the batch is in error, so the base writer
        // always finishes the batch.
        super.end(batch, inError);
    }

    /**
     * Recursively turns one buffered row and its children into a map: the row's own column values,
     * plus each child's map stored under the child's table name.
     */
    private Map<String, Object> buildDocument(CsvDataHier hier, Table parentTable) {
        Map<String, Object> dataMap = new HashMap<>();

        Table table = null;
        // The same case-insensitive catalog, schema and name match as for deletes picks which
        // table's column names label this row's values.
        for (Table targetTable : targetTables.values()) {
            if(Strings.CI.equals(targetTable.getCatalog(), hier.getCatalog()) && 
                Strings.CI.equals(targetTable.getSchema(), hier.getSchema()) &&
                Strings.CI.equals(targetTable.getName(), hier.getTable())) 
            {
                table = targetTable;
                break;
            }
        }

        DataEventType eventType = hier.getCsvData().getDataEventType();
        boolean isInsert;
        boolean isUpdate;
        boolean isDelete;
        // When no event type is recorded, it is inferred from which CSV parts exist: old data
        // alone means delete, both means update, new data alone means insert.
        if(eventType != null) {
            isInsert = eventType.equals(DataEventType.INSERT);
            isUpdate = eventType.equals(DataEventType.UPDATE);
            isDelete = eventType.equals(DataEventType.DELETE);
        } else {
            String oldData = hier.getCsvData().getCsvData(CsvData.OLD_DATA);
            String newData = hier.getCsvData().getCsvData(CsvData.ROW_DATA);
            isInsert = oldData == null && newData != null;
            isUpdate = oldData != null && newData != null;
            isDelete = oldData != null && newData == null;
        }

        // A deleted row contributes no columns of its own, so a deleted child is nested as a map
        // holding only its own children, or as an empty map.
        if (isInsert || isUpdate) {
            dataMap.putAll(hier.getCsvData().toColumnNameValuePairs(table.getColumnNames(),
                CsvData.ROW_DATA));
        } 

        // Children drop the parent-link columns named by the first group entry for their table;
        // the names are upper-cased first, so for parent column customer_id only a key CUSTOMER_ID
        // is removed.
        if (parentTable != null) {
            List<TableGroupHier> tableGroupHiers = tableGroupHierMap.get(table.getFullyQualifiedTableNameLowerCase());
            if(tableGroupHiers != null && !tableGroupHiers.isEmpty()) {
                for(String pk : tableGroupHiers.get(0).getParsedParentColumnNames()) {
                    dataMap.remove(pk.toUpperCase());
                }
            }
        }
        List<CsvDataHier> children = hier.getChildren();
        if(children != null) {
            for(CsvDataHier child : children) {
                Map<String, Object> childDataMap = buildDocument(child, table);

                // Children are keyed by their bare table name, so two child tables from different
                // schemas with the same name share one key.
                Object existingChildData = dataMap.get(child.getTable());
                String relationType = child.getRelationType();
                // For ARRAY relations the children gather into a list; an earlier non-list value
                // under the key becomes the list's first element. Two ARRAY children of table line
                // give line: [ {...}, {...} ].
                if(relationType != null && relationType.equals(TableGroupHier.RelationType.ARRAY.name())) {
                    if(existingChildData instanceof List) {
                        ((List)existingChildData).add(childDataMap);
                        dataMap.put(child.getTable(), existingChildData);
                    } else {
                        List<Object> childDataList = new ArrayList<>();
                        if(existingChildData != null) {
                            childDataList.add(existingChildData);
                        }
                        childDataList.add(childDataMap);
                        dataMap.put(child.getTable(), childDataList);
                    }
                } else {
                    // For other relation types a later child under the same table name replaces
                    // the earlier one.
                    dataMap.put(child.getTable(), childDataMap);
                }
            }
        }
        return dataMap;
    }    
}
