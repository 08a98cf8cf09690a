/*
 * Applies rows to Mongo one at a time through the insert, update and delete hooks of the dynamic
 * default writer. Each hook first offers the row to the table group builder: claimed rows return
 * SUCCESS at once and are written as whole documents in end(Batch). SymmetricDS tables use the
 * base SQL path. Other rows become insertOne, updateOne with $set, or deleteOne against the
 * collection picked in start(Table). The SQL prepare and execute hooks run the base code only for
 * SymmetricDS tables; otherwise they report one row and touch nothing.
 */
package com.norsator.symmetric.db.mongo;

import com.norsator.symmetric.console.impl.TableGroupHierBuilder;
import com.norsator.symmetric.console.model.TableGroupHier;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.transform.CsvDataHier;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterConflictResolver;
import org.norsator.symmetric.service.IParameterService;

public class MongoDatabaseWriter extends DynamicDefaultDatabaseWriter {
	
    /**
     * Stays null until start(Batch) fetches it, and start(Table) dereferences it, so a batch must
     * start before any table.
     */
    MongoClient mongoClient = null;
    MongoDatabase mongoDatabase = null;
    MongoCollection<Document> mongoCollection = null;
    /**
     * Created on the first claimed table and emptied at each batch start. end(Batch) reads a
     * root's collection from it by plain table name.
     */
    Map<String, MongoCollection<Document>> collectionsByTable = null;
    Map<String, List<TableGroupHier>> tableGroupHierMap;
    TableGroupHierBuilder hierHelper;
    /**
     * Recorded by whichever hook handles a claimed root row, under the lower-case qualified name
     * that end(Batch) rebuilds for the lookup.
     */
    Map<String, Table> rootTables;
    IParameterService parameterService;

    public MongoDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String prefix, 
            IDatabaseWriterConflictResolver conflictResolver, DatabaseWriterSettings writerSettings,
            Map<String, List<TableGroupHier>> tableGroupHierMap, IParameterService parameterService) {
        super(symmetricPlatform, targetPlatform, prefix, conflictResolver, writerSettings);
        this.tableGroupHierMap = tableGroupHierMap;
        this.hierHelper = new TableGroupHierBuilder(tableGroupHierMap);
        this.parameterService = parameterService;
    }

    @Override
    protected Table lookupTableAtTarget(Table sourceTable) {
        // SymmetricDS tables are resolved by the base class. Other tables are taken as sent and
        // registered in targetTables for buildDataMap.
        if (sourceTable != null && isSymmetricTable(sourceTable)) {
            return super.lookupTableAtTarget(sourceTable);
        } else {
            targetTables.put(sourceTable.getTableKey(), sourceTable);
            return sourceTable;
        }
    }

    @Override
    public boolean start(Table table) {
        // A table with no catalog uses the platform's default catalog; the table name is the
        // collection name.
        mongoDatabase = mongoClient.getDatabase(table.getCatalog() == null ? ((MongoPlatform)targetPlatform).getDefaultCatalog() : table.getCatalog());
        mongoCollection = mongoDatabase.getCollection(table.getName());
    	if (hierHelper.matchTable(table)) {
            if (collectionsByTable == null) {
            	collectionsByTable = new HashMap<String, MongoCollection<Document>>();
            }
            collectionsByTable.put(table.getName(), mongoCollection);
    	}
        return super.start(table);
    }
    
    @Override
    public void start(Batch batch) {
    	super.start(batch);
		mongoClient = ((MongoPlatform)targetPlatform).getMongoClient(true);
        if (collectionsByTable != null) {
        	collectionsByTable.clear();
        }
        rootTables = new HashMap<String, Table>();
    }

    @Override
    protected LoadStatus insert(CsvData data) {
    	// A claimed row is only collected here; SUCCESS does not mean anything has reached Mongo
    	// yet.
    	if (hierHelper.addData(data)) {
    		if (hierHelper.isRootTable()) {
    			rootTables.put(targetTable.getFullyQualifiedTableNameLowerCase(), targetTable);
    		}
    		return LoadStatus.SUCCESS;
    	}
        if (isSymmetricTable(targetTable)) {
            return super.insert(data);
        } else {
            // if the source node has a Mongo-generated _id column, we won't be able to duplicate that
            Map<String, String> dataColumnNamePairs = data.toColumnNameValuePairs(targetTable.getColumnNames(), "rowData");
            // The driver adds a fresh _id on insert. A row holding only _id therefore still
            // inserts a document with nothing but the new _id.
            dataColumnNamePairs.remove("_id");
            toggleSourcePrimaryKeys(true);
            Map<String, Object> newMap = new HashMap<String, Object>(dataColumnNamePairs);
            Document document = new Document(newMap);
            mongoCollection.insertOne(document);
            toggleSourcePrimaryKeys(false);
            return LoadStatus.SUCCESS;
        }
    }

    @Override
    protected LoadStatus update(CsvData data, boolean applyChangesOnly, boolean useConflictDetection) {
    	if (hierHelper.addData(data)) {
    		if (hierHelper.isRootTable()) {
    			rootTables.put(targetTable.getFullyQualifiedTableNameLowerCase(), targetTable);
    		}
    		return LoadStatus.SUCCESS;
    	}
        if (isSymmetricTable(targetTable)) {
            return super.update(data, applyChangesOnly, useConflictDetection);
        } else {
            // if the source node has a Mongo-generated _id column, we won't be able to duplicate that
            Bson updateOperation = null;
    		// Each non-_id column becomes a $set of its string value. For example, name=Ann and
    		// age=5 give combine(set(name,"Ann"), set(age,"5")). _id is skipped here whatever its
    		// case.
    		for (Map.Entry<String, String> entry : data.toColumnNameValuePairs(targetTable.getColumnNames(), "rowData").entrySet()) {
    			if (!entry.getKey().equalsIgnoreCase("_id")) {
                	updateOperation = (updateOperation == null) ? Updates.set(entry.getKey(), entry.getValue()) : Updates.combine(updateOperation,
                			Updates.set(entry.getKey(), entry.getValue()));
    			}
    		}
            // When nothing but _id was sent, the update reports success without touching Mongo.
            if (updateOperation == null) {
                return LoadStatus.SUCCESS;
            }
            toggleSourcePrimaryKeys(true);
            UpdateResult updateResult = mongoCollection.updateOne(buildKeyFilter(data), updateOperation);
            toggleSourcePrimaryKeys(false);
            // The matched count is 0 only when no document matches the key. That case reports CONFLICT.
            return updateResult.getMatchedCount() > 0 ? LoadStatus.SUCCESS : LoadStatus.CONFLICT;
        }
    }

    @Override
    protected LoadStatus delete(CsvData data, boolean useConflictDetection) {
    	if (hierHelper.addData(data)) {
    		if (hierHelper.isRootTable()) {
    			rootTables.put(targetTable.getFullyQualifiedTableNameLowerCase(), targetTable);
    		}
    		return LoadStatus.SUCCESS;
    	}
        if (isSymmetricTable(targetTable)) {
            return super.delete(data, useConflictDetection);
        } else {
            toggleSourcePrimaryKeys(true);
            // The filter comes from the row's key columns, so a key that matches no document
            // yields CONFLICT.
            DeleteResult deleteResult = mongoCollection.deleteOne(buildKeyFilter(data));
            toggleSourcePrimaryKeys(false);
            return deleteResult.getDeletedCount() > 0 ? LoadStatus.SUCCESS : LoadStatus.CONFLICT;
        }
    }

    /**
     * Joins one condition per key column with and. For example, key id=7 gives and(eq("id","7")),
     * compared as a string. An _id key, matched only in exact lower case, must be a 24-digit hex
     * string for ObjectId.
     */
    protected Bson buildKeyFilter(CsvData data) {
        List<Bson> pkFilters = new ArrayList<Bson>();
        for (Map.Entry<String, String> entry : data.toKeyColumnValuePairs(targetTable).entrySet()) {
            if (entry.getKey().equals("_id")) {
                pkFilters.add(new Document(entry.getKey(), new ObjectId(entry.getValue())));
            } else {
                pkFilters.add(Filters.eq(entry.getKey(), entry.getValue()));
            }
        }
        return Filters.and(pkFilters);
    }

    /**
     * Empty, since Mongo has no auto-increment columns to switch.
     */
    @Override
    protected void allowInsertIntoAutoIncrementColumns(boolean value, Table table) {}

    @Override
    protected boolean create(CsvData data) {
        // there is no "create table" for a noSQL DB
        return true;
    }

    /**
     * Statement preparation is skipped for collections, as their writes go through the driver.
     */
    @Override
    protected void prepare() {
        if (isSymmetricTable(targetTable)) {
            super.prepare();
        }
    }

    @Override
    public int prepareAndExecute(String sql, CsvData data) {
        if (isSymmetricTable(targetTable)) {
            return super.prepareAndExecute(sql, data);
        } else {
            // One affected row is reported without executing, so the base code sees the row as
            // applied.
            return 1;
        }
    }

    @Override
    protected int execute(CsvData data, String[] values) {
        if (isSymmetricTable(targetTable)) {
            return super.execute(data, values);
        } else {
            return 1;
        }
    }

    @Override
    public void end(Batch batch, boolean inError) {
        // In this writer, grouped documents are written before the base batch end runs, unless the batch is in error.
        if (!inError) {
            for (CsvDataHier hier : hierHelper.getRootHiers()) {
            	// Builds the full nested document for one root row from the rows the builder held
            	// during the batch.
            	Map<String, Object> dataMap = hierHelper.buildDataMap(tableGroupHierMap, targetTables, hier, null);
            	DataEventType eventType = hier.getCsvData().getDataEventType();
            	// The root's collection comes from the map filled in start(Table), not from the
            	// collection last used.
            	mongoCollection = collectionsByTable.get(hier.getTable());
            	List<Bson> pkFilters = new ArrayList<Bson>();
            	Table rootTable = rootTables.get(Table.getFullyQualifiedTableName(hier.getCatalogLowerCase(), hier.getSchemaLowerCase(),
            			hier.getTableLowerCase()));
            	for (Map.Entry<String, String> entry : hier.getCsvData().toKeyColumnValuePairs(rootTable).entrySet()) {
            		if (entry.getKey().equals("_id")) {
            			pkFilters.add(new Document(entry.getKey(), new ObjectId(entry.getValue())));
            		} else {
                    	pkFilters.add(Filters.eq(entry.getKey(), entry.getValue()));
            		}
            	}
            	// An INSERT replaces or upserts the document matching the key. An UPDATE replaces
            	// a match only. A DELETE removes one match. Other event types are ignored.
            	if (eventType.equals(DataEventType.INSERT)) {
                	Document document = new Document(dataMap);
                	mongoCollection.replaceOne(Filters.and(pkFilters), document, new ReplaceOptions().upsert(true));
            	} else if (eventType.equals(DataEventType.UPDATE)) {
                	Document document = new Document(dataMap);
                	mongoCollection.replaceOne(Filters.and(pkFilters), document);
            	} else if (eventType.equals(DataEventType.DELETE)) {
                	mongoCollection.deleteOne(Filters.and(pkFilters));
            	}
            }
        }
    	// Runs whether or not grouped documents were written.
    	super.end(batch, inError);
    }

    /**
     * Set on this writer's settings only, so the user's saved parameter is left as it is.
     */
    protected void toggleSourcePrimaryKeys(boolean value) {
        writerSettings.setUsePrimaryKeysFromSource(value);
    }

}
