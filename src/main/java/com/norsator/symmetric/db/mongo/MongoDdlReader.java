package com.norsator.symmetric.db.mongo;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.bson.Document;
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

/**
 * DDL Reader for Mongo DB. Some methods from the interface are stubbed out.
 *
 */
public class MongoDdlReader implements IDdlReader {

	protected MongoPlatform platform;
	protected String defaultDatabase;
	
	protected List<String> catalogNames;
	protected List<String> tableNames;

	public MongoDdlReader(MongoPlatform platform, String defaultDatabase) {
		this.platform = platform;
		this.defaultDatabase = defaultDatabase;
	}

	/**
	 * Not implemented for Mongo; returns null.
	 */
	public Database readTables(String catalog, String schema, String[] tableTypes) {
		return null;
	}

	@Override
	/**
	 * This method reads one document sample from the target Mongo collection,
	 * then creates columns based on that.
	 * @param catalog The Mongo database name
	 * @param schema This parameter is ignored
	 * @param tableName The Mongo collection name
	 */
	public Table readTable(String catalog, String schema, String tableName) {
		// Every call uses the one client the platform built in its constructor.
		MongoClient mongoClient = platform.getMongoClient(true);
		// A null catalog falls back to the default database given to the constructor.
		MongoDatabase database = mongoClient.getDatabase((catalog == null) ? defaultDatabase : catalog);
		MongoCollection<Document> collection = database.getCollection(tableName);
		// Only the first document is sampled. Fields missing from it get no column, and an empty
		// collection returns null.
		Document mongoDocument = collection.find().first();
		if (mongoDocument != null) {
			Table table = new Table();
			table.setName(tableName);
			// The catalog is stored as passed, so it stays null when the default database was
			// used.
			table.setCatalog(catalog);
			mongoDocument.keySet().forEach(key -> {
				// "_id" becomes a column only when the platform is set to use Mongo ids.
				if (!key.equals("_id") || platform.isUseMongoIds()) {
					Column c = new Column();
					c.setName(key);
					// With Mongo ids, "_id" is the only primary key. Without them, every sampled
					// field is marked primary key and required.
					if (platform.isUseMongoIds()) {
						if (key.equals("_id")) {
							c.setPrimaryKey(true);
							c.setRequired(true);
						} else {
							c.setPrimaryKey(false);
						}
					} else {
						c.setPrimaryKey(true);
						c.setRequired(true);
					}
					// Every column gets the same type code and a size of 255, whatever the sampled
					// value holds.
					c.setTypeCode(12);
					c.setSize("255");
					table.addColumn(c);
				}
			});
			return table;
		} else {
			return null;
		}
	}

	/**
	 * This transactional version of readTable() does nothing extra
	 * for Mongo, sending the call to the regular readTable() method.
	 */
	public Table readTable(ISqlTransaction transaction, String catalog, String schema, String table) {
		// The transaction is not used.
		return readTable(catalog, schema, table);
	}

	/**
	 * Table types are not supported for Mongo; returns null.
	 */
	public List<String> getTableTypes() {
		return null;
	}

	@Override
	/**
	 * This method returns a list of the database names. If it has already been populated,
	 * return what is held in the field storing those names. If not, iterate through the
	 * database name collection and store them in that field.
	 */
	public List<String> getCatalogNames() {
		// Filled on the first call and then reused, so databases created later are not listed
		// while this reader lives.
		if (catalogNames == null) {
			catalogNames = new ArrayList<String>();
			MongoClient mongoClient = platform.getMongoClient(true);
			MongoCursor<String> cursor = mongoClient.listDatabaseNames().iterator();
			// The loop stops when the cursor has no more names, so no databases gives an empty
			// list.
			while (cursor != null && cursor.hasNext()) {
				catalogNames.add(cursor.next());
			}
		}
		return catalogNames;
	}

	@Override
	/**
	 * Schemas don't really exist in Mongo, so return is empty.
	 */
	public List<String> getSchemaNames(String catalog) {
		return new ArrayList<String>();
	}

	@Override
	/**
	 * This method returns a list of the collection names for the given database (catalog).
	 * If there was no catalog provided, use the default Mongo database.
	 */
	public List<String> getTableNames(String catalog, String schema, String[] tableTypes) {
		// Unlike the catalog names, this list is rebuilt on every call and replaces the field each
		// time.
		tableNames = new ArrayList<String>();
		MongoClient mongoClient = platform.getMongoClient(true);
		// A null catalog uses the default database, the same as readTable.
		MongoDatabase mongoDatabase = mongoClient.getDatabase((catalog == null) ? defaultDatabase : catalog);
		MongoCursor<String> cursor = mongoDatabase.listCollectionNames().iterator();
		while (cursor != null && cursor.hasNext()) {
			tableNames.add(cursor.next());
		}
		return tableNames;
	}

	/**
	 * Stubbed out; returns null.
	 */
	public List<String> getColumnNames(String catalog, String schema, String tableName) {
		return null;
	}

	/**
	 * Stubbed out; returns null.
	 */
	public List<Trigger> getTriggers(String catalog, String schema, String tableName) {
		return null;
	}

	/**
	 * Stubbed out; returns null.
	 */
	@Override
	public Trigger getTriggerFor(Table table, String name) {
		return null;
	}

	/**
	 * Stubbed out; returns null.
	 */
	public Collection<ForeignKey> getExportedKeys(Table table) {
		return null;
	}

	/**
	 * Stubbed out; returns null.
	 */
	public Collection<ForeignKey> getForeignKeys(String catalog, String schema, String tableName) {
		return null;
	}

	/**
	 * Stubbed out; returns null.
	 */
	public List<TableRow> getExportedForeignTableRows(ISqlTransaction transaction, List<TableRow> tableRows,
			Set<TableRow> visited, BinaryEncoding binaryEncoding) {
		return null;
	}
	
	/**
	 * Stubbed out; returns null.
	 */
	public List<TableRow> getImportedForeignTableRows(List<TableRow> tableRows, Set<TableRow> visited, BinaryEncoding binaryEncoding) {
		return null;
	}	

	/**
	 * Stubbed out; returns an empty list.
	 */
	public List<Trigger> getApplicationTriggersForModel(String catalogName, String schemaName, String tableName, String triggerPrefix) {
		return new ArrayList<Trigger>(0);
	}
	
	/**
	 * The parameter shadows the platform field, so the name comes from the platform passed in.
	 */
	public PlatformTrigger getPlatformTrigger(IDatabasePlatform platform, Trigger trigger) {
		return new PlatformTrigger(platform.getName(), trigger.getSource());
	}
}
