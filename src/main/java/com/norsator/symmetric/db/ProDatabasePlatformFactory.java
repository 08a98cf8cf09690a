/*
 * Extends the JDBC platform factory so it can build platforms for additional databases and for
 * non-JDBC targets. The constructor registers extra database names and JDBC sub-protocols in the
 * inherited maps. create first inspects the db.url and db.driver settings to build document
 * stores, search engines, object storage, message queues and a few JDBC databases directly, and
 * hands every other case to the inherited JDBC creation. The overridden name detection renames
 * some DB2 and Exasol databases to the names registered here. A lazily created shared instance is
 * available through getInstance.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.console.impl.Db2As400DatabasePlatform;
import com.norsator.symmetric.console.impl.Db2ZosDatabasePlatform;
import com.norsator.symmetric.console.impl.ExasolDatabasePlatform;
import com.norsator.symmetric.console.impl.OpenEdgeDatabasePlatform;
import com.norsator.symmetric.console.impl.RabbitMqDatabasePlatform;
import com.norsator.symmetric.console.impl.SingleStoreDatabasePlatform;
import com.norsator.symmetric.console.impl.TiberoDatabasePlatform;
import com.norsator.symmetric.db.bigquery.BigQueryDatabasePlatform;
import com.norsator.symmetric.db.bigquery.BigQueryPlatformFactory;
import com.norsator.symmetric.db.cosmos.CosmosPlatform;
import com.norsator.symmetric.db.databricks.DatabricksPlatform;
import com.norsator.symmetric.db.elasticsearch.ElasticSearchPlatformFactory;
import com.norsator.symmetric.db.mongo.MongoPlatform;
import com.norsator.symmetric.db.opensearch.OpenSearchPlatformFactory;
import com.norsator.symmetric.db.s3.S3PlatformFactory;
import com.norsator.symmetric.db.snowflake.SnowflakeDatabasePlatform;
import com.norsator.symmetric.db.sparksql.SparkSqlDatabasePlatform;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.norsator.db.platform.DatabaseVersion;
import org.norsator.db.platform.DdlException;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.IDatabasePlatformFactory;
import org.norsator.db.platform.JdbcDatabasePlatformFactory;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.properties.TypedProperties;

@SuppressWarnings("deprecation")
public class ProDatabasePlatformFactory extends JdbcDatabasePlatformFactory implements
        IDatabasePlatformFactory {

    public ProDatabasePlatformFactory() {
        // Each name is registered in the inherited platforms map against its platform class.
        addPlatform(platforms, "bigquery", BigQueryDatabasePlatform.class);
        addPlatform(platforms, "db2zos", Db2ZosDatabasePlatform.class);
        addPlatform(platforms, "db2as400", Db2As400DatabasePlatform.class);
        addPlatform(platforms, "snowflake", SnowflakeDatabasePlatform.class);
        addPlatform(platforms, "singlestore", SingleStoreDatabasePlatform.class);
        addPlatform(platforms, "openedge", OpenEdgeDatabasePlatform.class);
        addPlatform(platforms, "tibero", TiberoDatabasePlatform.class);
        addPlatform(platforms, "exasol", ExasolDatabasePlatform.class);
        addPlatform(platforms, "sparksql", SparkSqlDatabasePlatform.class);
        addPlatform(platforms, "databricks", DatabricksPlatform.class);
        // add specialized jdbc sub protocols
        jdbcSubProtocolToPlatform.put("as400", Db2As400DatabasePlatform.class);
        jdbcSubProtocolToPlatform.put("snowflake", SnowflakeDatabasePlatform.class);
        jdbcSubProtocolToPlatform.put("tibero:thin", TiberoDatabasePlatform.class);
    }

    /**
     * Holds the shared instance; it is assigned only inside the synchronized getInstance.
     */
    private static ProDatabasePlatformFactory instance;

    /**
     * The shared factory that knows the platforms registered above.
     */
    public static synchronized ProDatabasePlatformFactory getInstance() {
        // Because the method is synchronized on the class, concurrent first calls still create
        // only one shared instance.
        if (instance == null) {
            instance = new ProDatabasePlatformFactory();
        }
        return instance;
    }

    public static boolean isJdbcUrl(String url) {
        return JdbcDatabasePlatformFactory.isJdbcUrl(url);
    }

    @Override
    public IDatabasePlatform create(DataSource dataSource, SqlTemplateSettings settings,
            boolean delimitedIdentifierMode, boolean caseSensitive) throws DdlException {
        // Delegates to the full form with isLoadOnly and isLogBased both false.
        return create(dataSource, settings, delimitedIdentifierMode, caseSensitive, false, false);
    }

    @Override
    public IDatabasePlatform create(DataSource dataSource, SqlTemplateSettings settings,
            boolean delimitedIdentifierMode, boolean caseSensitive, boolean isLoadOnly, boolean isLogBased)
            throws DdlException {
        // Only db.url and db.driver decide the branch; trimming the URL lets surrounding
        // whitespace not defeat the prefix tests.
        TypedProperties properties = settings.getProperties();
        String dbUrl = properties.get("db.url");
        String dbDriver = properties.get("db.driver");
        if (dbUrl != null) {
            dbUrl = dbUrl.trim();
        }
        
        // Branches are tried in order and the first match wins; the driver tests are
        // case-sensitive substring checks, so a driver containing "Cosmos" matches but one
        // containing only "cosmos" does not.
        if (dbUrl != null && dbUrl.startsWith("bigquery://")) {
            // The location defaults to "US"; the project id and credentials path are passed
            // through even when they are null.
            return new BigQueryPlatformFactory().createDatabasePlatform(settings, 
                    properties.get("google.bigquery.project.id"), 
                    properties.get("google.bigquery.location", "US"),
                    properties.get("google.bigquery.security.credentials.path"));
        } else if (dbUrl != null && dbUrl.startsWith("mongodb")) {
            // The whole URL is parsed as a MongoDB connection string and applied to the client
            // settings; the default database comes from mongodb.default.database.
            ConnectionString connectionString = new ConnectionString(dbUrl);
            MongoClientSettings mongoSettings = MongoClientSettings.builder()
                    .applyConnectionString(connectionString).build();
            return new MongoPlatform(settings, mongoSettings, properties.get("mongodb.default.database"));
        } else if (dbDriver != null && dbDriver.contains("Cosmos")) {
            // Unlike the Elasticsearch and OpenSearch branches, this branch does not require
            // db.url, so a null URL is passed on as is.
            String dbPassword = properties.get("db.password");

            return new CosmosPlatform(settings, dbUrl, dbPassword, properties.get("cosmosdb.default.database"));
        } else if (dbUrl != null && dbDriver != null && dbDriver.contains("elasticsearch")) {
            // Elasticsearch and OpenSearch also require a URL; with a null URL the driver falls
            // through to the later checks and, failing those, to the JDBC path.
            return new ElasticSearchPlatformFactory().createDatabasePlatform(settings, dbUrl);
        } else if (dbUrl != null && dbDriver != null && dbDriver.contains("opensearch")) {
            return new OpenSearchPlatformFactory().createDatabasePlatform(settings, dbUrl);
        } else if (dbDriver != null && dbDriver.contains("s3")) {
            return new S3PlatformFactory().createDatabasePlatform(settings, dbUrl);
        } else if (dbDriver != null && dbDriver.contains("openedge")) {
            // OpenEdge, Spark SQL (a driver containing "hive") and Databricks are built on the
            // data source; the other direct branches do not use it.
            return new OpenEdgeDatabasePlatform(dataSource, settings);
        } else if (dbDriver != null && dbDriver.contains("rabbit")){
            String dbPassword = properties.get("db.password");
            String dbUser = properties.get("db.user");
            return new RabbitMqDatabasePlatform(settings, dbUrl, dbPassword, dbUser);
        } else if (dbDriver != null && dbDriver.contains("hive")){
            return new SparkSqlDatabasePlatform(dataSource, settings);
        } else if (dbDriver != null && dbDriver.contains("databricks")){
            return new DatabricksPlatform(dataSource, settings);
        } else {
            // All remaining cases, including a null URL and driver, go through the inherited JDBC
            // detection.
            return super.create(dataSource, settings, delimitedIdentifierMode, caseSensitive, isLoadOnly, isLogBased);
        }
    }

    @Override
    protected void determineDatabaseNameVersionSubprotocol(DataSource dataSource, Connection connection,
            DatabaseMetaData metaData, DatabaseVersion nameVersion) throws SQLException {
        // A protocol of as400, or a db2 protocol whose detected name is exactly "AS" ignoring
        // case, is renamed to db2as400.
        if (nameVersion.getProtocol().equalsIgnoreCase("as400") ||
             (nameVersion.getProtocol().equalsIgnoreCase("db2") && 
                 nameVersion.getName().equalsIgnoreCase("AS"))) {
            nameVersion.setName("db2as400");            
        }
        if (nameVersion.getProtocol().equalsIgnoreCase("db2")) {
            String productVersion = metaData.getDatabaseProductVersion();
            // A db2 name containing a Z anywhere, or a product version starting with "DSN",
            // becomes db2zos. This check runs after the rename above and the protocol is still
            // db2, so a DSN version turns a db2as400 name into db2zos.
            if (nameVersion.getName().toUpperCase().indexOf("Z") != -1 ||
                    (productVersion != null && productVersion.startsWith("DSN"))) {
                nameVersion.setName("db2zos");
            }            
        }
        if (nameVersion.getProtocol().equalsIgnoreCase("exa")) {
            nameVersion.setName("exasol");
        }
        // Names are adjusted before the inherited logic runs, so it sees the renamed value.
        super.determineDatabaseNameVersionSubprotocol(dataSource, connection, metaData, nameVersion);
    }


}
