package com.norsator.symmetric.db.mongo;

import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import org.norsator.db.model.Table;
import org.norsator.db.platform.AbstractDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;

/**
 * Platform implementation for target Mongo instances.
 *
 */
public class MongoPlatform extends AbstractDatabasePlatform {

	protected MongoClient mongoClient;
	protected MongoClientSettings mongoSettings;
	protected boolean useMongoIds;

	public MongoPlatform(SqlTemplateSettings settings, MongoClientSettings mongoSettings, String defaultDatabase) {
		super(settings);
		// Falls back to "symmetricds" when no database is given. The reader gets the same value,
		// so both use one default.
		defaultCatalog = (defaultDatabase == null) ? "symmetricds" : defaultDatabase;
		ddlBuilder = new MongoDdlBuilder("mongo");
		// The reader is built before useMongoIds is set. This is fine because the reader calls
		// isUseMongoIds() on each use.
		ddlReader = new MongoDdlReader(this, defaultCatalog);
		this.mongoSettings = mongoSettings;
		useMongoIds = settings.getProperties().is("mongodb.use.mongo.ids", false);
		// One client is created here and shared by the reader, the change stream and the initial
		// load source.
		mongoClient = MongoClients.create(mongoSettings);
	}

	public MongoClient getMongoClient(boolean create) {
		// The flag is not consulted; the client from the constructor is returned every time.
		return mongoClient;
	}

	@Override
	public Table getTableFromCache(String catalogName, String schemaName, String tableName, boolean forceReread) {
		// A null catalog is replaced by the default so cache lookups match the database the reader
		// actually reads.
		return super.getTableFromCache((catalogName == null) ? defaultCatalog : catalogName, schemaName, tableName, forceReread);
	}

	@Override
	/**
	 * For Mongo, return "mongo" as the name.
	 */
	public String getName() {
		return "mongo";
	}

	@Override
	/**
	 * There is no concept of a default schema in Mongo, so defaultSchema isn't a thing.
	 */
	public String getDefaultSchema() {
		return null;
	}

	@Override
	/**
	 * Returns the default Mongo database.
	 */
	public String getDefaultCatalog() {
		return defaultCatalog;
	}

	@Override
	/**
	 * Mongo has no data source, so this method returns null.
	 */
	public <T> T getDataSource() {
		return null;
	}

	@Override
	public ISqlTemplate getSqlTemplate() {
		// A new template is returned on each call.
		return new MongoSqlTemplate();
	}

	@Override
	public ISqlTemplate getSqlTemplateDirty() {
		return new MongoSqlTemplate();
	}

	public boolean isUseMongoIds() {
		return useMongoIds;
	}

	public void setUseMongoIds(boolean useMongoIds) {
		this.useMongoIds = useMongoIds;
	}
}
