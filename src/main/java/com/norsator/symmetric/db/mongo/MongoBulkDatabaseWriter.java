/*
 * Loads batches into Mongo, choosing a route for each row in bulkWrite. start(Batch) must run
 * before any start(Table): it fetches the client, clears the per-batch maps and resets
 * hasHierData. start(Table) then points mongoCollection at the table's collection and records
 * whether the table builder claims that table. Queued inserts build up in pendingWrites and go to
 * whichever collection is current when they are flushed. Rows the builder claims are only written
 * in end(Batch), after the base batch end has run.
 */
package com.norsator.symmetric.db.mongo;

import com.norsator.symmetric.console.impl.TableGroupHierBuilder;
import com.norsator.symmetric.console.model.TableGroupHier;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.WriteModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.AbstractBulkDatabaseWriter;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.transform.CsvDataHier;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.service.IParameterService;

/**
 * Bulk writer for Mongo with three paths. Rows of SymmetricDS tables go through the default path.
 * Rows claimed by the table group builder are written as whole documents when the batch ends. All
 * other inserts are queued and flushed when their table ends; their SQL rows only truncate, and
 * their updates, deletes and other rows go to the engine's default writer.
 */
public class MongoBulkDatabaseWriter extends AbstractBulkDatabaseWriter {

    /**
     * Set in the constructor and fetched again at every start(Batch).
     */
    MongoClient mongoClient = null;
    MongoDatabase mongoDatabase = null;
    /**
     * The current target collection. start(Table) sets it, and end(Batch) reassigns it for each
     * root. Flushes and truncates act on whatever it holds at that moment, so queued inserts are
     * flushed in end(Table) before the next start(Table) moves it.
     */
    MongoCollection<Document> mongoCollection = null;
    /**
     * Keyed by plain table name. It is created on the first claimed table, emptied at each batch
     * start, and read by end(Batch) to find each root's collection.
     */
    Map<String, MongoCollection<Document>> collectionsByTable = null;
    /**
     * Inserts waiting for the next flush. They are emptied after every flush, even when nothing
     * was written.
     */
    List<WriteModel<Document>> pendingWrites = new ArrayList<WriteModel<Document>>();
    Map<String, List<TableGroupHier>> tableGroupHierMap;
    TableGroupHierBuilder hierHelper;
    /**
     * Keyed by the lower-case fully qualified name, in the same form end(Batch) builds for its
     * lookup. It supplies the key columns of each root row.
     */
    Map<String, Table> rootTables;
    IParameterService parameterService;
    /**
     * Tells whether the current table is claimed by the builder. It keeps end(Table) and bulkWrite
     * from treating grouped rows as plain inserts.
     */
    boolean hierTable;
    /**
     * Set by any claimed table in the batch and cleared at batch start. end(Batch) writes grouped
     * documents only when it is set.
     */
    boolean hasHierData;

    /**
     * Checked with String.matches, so the whole statement must fit the pattern and case counts:
     * "truncate table orders" matches, and so does "truncate orders".
     */
    private final static String TRUNCATE_PATTERN = "^(truncate)( table)?.*";

    public MongoBulkDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String tablePrefix,
            Map<String, List<TableGroupHier>> tableGroupHierMap, IParameterService parameterService, List<IDatabaseWriterFilter> filters) {
        super(symmetricPlatform, targetPlatform, tablePrefix);
        // The target platform must be a MongoPlatform, or this cast throws ClassCastException.
        this.mongoClient = ((MongoPlatform)targetPlatform).getMongoClient(true);
        this.tableGroupHierMap = tableGroupHierMap;
        this.hierHelper = new TableGroupHierBuilder(tableGroupHierMap);
        this.parameterService = parameterService;
        // These filters are the ones run by filterBefore and filterAfter in bulkWrite.
        this.writerSettings.setDatabaseWriterFilters(filters);
    }

    @Override
    protected Table lookupTableAtTarget(Table sourceTable) {
        // SymmetricDS tables are resolved by the base class. Any other table is taken as the
        // source sent it and registered in targetTables, which end(Batch) passes to buildDataMap.
        if (sourceTable != null && isSymmetricTable(sourceTable)) {
            return super.lookupTableAtTarget(sourceTable);
        } else {
            targetTables.put(sourceTable.getTableKey(), sourceTable);
            return sourceTable;
        }
    }

    @Override
    public boolean start(Table table) {
        // A table with no catalog uses the platform's default catalog as the database name; the
        // table name is the collection name.
        mongoDatabase = mongoClient.getDatabase(table.getCatalog() == null ? ((MongoPlatform)targetPlatform).getDefaultCatalog() : table.getCatalog());
        mongoCollection = mongoDatabase.getCollection(table.getName());
    	if (hierHelper.matchTable(table)) {
    		hierTable = true;
    		hasHierData = true;
            if (collectionsByTable == null) {
            	collectionsByTable = new HashMap<String, MongoCollection<Document>>();
            }
            collectionsByTable.put(table.getName(), mongoCollection);
    	} else {
    		hierTable = false;
    	}
        // The base start runs last, once the collection and flags for this table are set.
        return super.start(table);
    }
    
    @Override
    public void start(Batch batch) {
    	super.start(batch);
    	hasHierData = false;
		mongoClient = ((MongoPlatform)targetPlatform).getMongoClient(true);
        if (collectionsByTable != null) {
        	collectionsByTable.clear();
        }
        rootTables = new HashMap<String, Table>();
    }

    @Override
    public void end(Batch batch, boolean inError) {
        // The base batch end runs first. Grouped documents are then written only when the batch is
        // not in error and some table in it was claimed.
        super.end(batch, inError);

        if (hasHierData && !inError) {
            for (CsvDataHier hier : hierHelper.getRootHiers()) {
            	// Builds the whole nested document for one root row from the rows the builder
            	// collected.
            	Map<String, Object> dataMap = hierHelper.buildDataMap(tableGroupHierMap, targetTables, hier, null);
            	DataEventType eventType = hier.getCsvData().getDataEventType();
            	mongoCollection = collectionsByTable.get(hier.getTable());
            	List<Bson> pkFilters = new ArrayList<Bson>();
            	Table rootTable = rootTables.get(Table.getFullyQualifiedTableName(hier.getCatalogLowerCase(), hier.getSchemaLowerCase(),
            			hier.getTableLowerCase()));
            	for (Map.Entry<String, String> entry : hier.getCsvData().toKeyColumnValuePairs(rootTable).entrySet()) {
            		// An _id key value is turned into an ObjectId, so it must be a 24-digit hex
            		// string or the constructor throws IllegalArgumentException. Any other key is
            		// matched by string equality.
            		if (entry.getKey().equals("_id")) {
            			pkFilters.add(new Document(entry.getKey(), new ObjectId(entry.getValue())));
            		} else {
                    	pkFilters.add(Filters.eq(entry.getKey(), entry.getValue()));
            		}
            	}
            	// An INSERT replaces the document matching the key or, with upsert, adds one. An
            	// UPDATE replaces a match and changes nothing when no document matches. A DELETE
            	// removes one match. Any other event type writes nothing.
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
    }

    @Override
    public void end(Table table) {
        super.end(table);

        // Only plain tables queue inserts, so only they are flushed here.
        if (!isSymmetricTable(targetTable) && !hierTable) {
            flushPendingWrites();
        }
    }

    @Override
    protected void bulkWrite(CsvData data) {
        // When filterBefore rejects a row, the row is skipped entirely, including the truncate
        // check.
        if (filterBefore(data)) {
        	// Runs before routing, so a truncate statement clears the current collection even for
        	// claimed or SymmetricDS tables.
        	handleTruncateSql(data);
        	// A claimed row is kept by the builder and returns here, so filterAfter is not called
        	// for it.
        	if (hierHelper.addData(data)) {
        		if (hierHelper.isRootTable()) {
        			rootTables.put(targetTable.getFullyQualifiedTableNameLowerCase(), targetTable);
        		}
        		return;
        	}
            if (isSymmetricTable(targetTable)) {
                super.writeDefault(data);
            } else if (!hierTable && data.getDataEventType() != DataEventType.INSERT && data.getDataEventType() != DataEventType.SQL) {
                // Updates, deletes and other rows that are neither inserts nor SQL go to the
                // engine's default writer, after the inserts queued before them.
                flushPendingWrites();
                context.put("bulkWriterToUse", "default");
                super.write(data);
            } else if (!hierTable && data.getDataEventType() == DataEventType.INSERT) {
                // The _id is dropped, so the driver assigns a new one on insert. A row whose only
                // column was _id leaves an empty map and queues nothing.
                Map<String, String> dataColumnNamePairs = data.toColumnNameValuePairs(targetTable.getColumnNames(), "rowData");
                dataColumnNamePairs.remove("_id");
                Map<String, Object> newMap = new HashMap<String, Object>(dataColumnNamePairs);
                if (newMap.size() > 0) {
                    pendingWrites.add(new InsertOneModel<Document>(new Document(newMap)));
                }
            }
            filterAfter(data);
        }
    }

    protected void flushPendingWrites() {
        if (pendingWrites.size() > 0) {
            // Primary keys from the source are switched on around the write. If bulkWrite throws,
            // the flag stays on and the list is not cleared.
            toggleSourcePrimaryKeys(true);
            mongoCollection.bulkWrite(pendingWrites);
            toggleSourcePrimaryKeys(false);
        }
        pendingWrites.clear();
    }

    protected void handleTruncateSql(CsvData data) {
        // Only the first parsed field is read as the script. It is split into statements, and the
        // first one matching the pattern empties the collection, which stops the scan.
        if (data.getDataEventType() == DataEventType.SQL) {
            String[] parsedData = data.getParsedData("rowData");
            String script = parsedData[0];
            List<String> sqlStatements = getSqlStatements(script);
            for(String sql : sqlStatements) {
            	if (sql.matches(TRUNCATE_PATTERN)) {
            		deleteAllDocuments();
            		break;
            	}
            }
        }
    }

    protected void deleteAllDocuments() {
        // An empty filter matches every document; the collection itself stays.
        mongoCollection.deleteMany(new Document());
    }

    /**
     * Set on this writer's settings only, so the user's saved parameter is left as it is.
     */
    protected void toggleSourcePrimaryKeys(boolean value) {
        writerSettings.setUsePrimaryKeysFromSource(value);
    }

}
