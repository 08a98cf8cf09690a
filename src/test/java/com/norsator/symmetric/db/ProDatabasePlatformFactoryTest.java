/*
 * Checks how the factory turns connection properties into a platform object. Properties whose URL
 * starts with "jdbc:" get a data source and yield the host platforms, and the dialect factory then
 * picks each one's dialect. Any other URL is built from its settings alone into one of the
 * project's own platforms. A last test checks that DDL builders and DML statements are chosen by
 * database name, where the DML lookup matches "db2zos" but not "DB2ZOS".
 */
package com.norsator.symmetric.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.Mockito.mock;

import com.norsator.symmetric.console.impl.Db2As400DdlBuilder;
import com.norsator.symmetric.console.impl.Db2ZosDmlStatement;
import com.norsator.symmetric.db.bigquery.BigQueryDatabasePlatform;
import com.norsator.symmetric.db.mongo.MongoPlatform;
import com.norsator.symmetric.db.opensearch.OpenSearchDatabasePlatform;

import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.h2.H2DatabasePlatform;
import org.norsator.db.platform.h2.H2DdlBuilder;
import org.norsator.db.platform.mariadb.MariaDBDatabasePlatform;
import org.norsator.db.platform.postgresql.PostgreSqlDatabasePlatform;
import org.norsator.db.sql.DmlStatement.DmlType;
import org.norsator.db.sql.DmlStatementOptions;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.symmetric.db.JdbcSymmetricDialectFactory;
import org.norsator.symmetric.db.mariadb.MariaDBSymmetricDialect;
import org.norsator.symmetric.db.postgresql.PostgreSqlSymmetricDialect;
import org.norsator.symmetric.service.IParameterService;

/**
 * Platform detection (host platforms for H2, PostgreSQL and MariaDB, the project's own for the
 * extra URLs and driver names) and the dialect, DDL and DML choices made from it.
 */
class ProDatabasePlatformFactoryTest {

    /**
     * Wraps the properties as typed template settings. It opens a data source only for a "jdbc:"
     * URL and passes null otherwise, so Mongo, BigQuery and OpenSearch are created without any
     * connection being made.
     */
    private IDatabasePlatform create(Properties properties) {
        SqlTemplateSettings settings = new SqlTemplateSettings();
        settings.setProperties(TestDatabases.typed(properties));
        // The "" default means a missing db.url counts as non-JDBC rather than failing on null.
        boolean jdbc = properties.getProperty("db.url", "").startsWith("jdbc:");
        return ProDatabasePlatformFactory.getInstance().create(jdbc ? TestDatabases.dataSource(properties) : null, settings,
                true, false, false, false);
    }

    @Test
    void detectsHostPlatformsAndTheirDialects() {
        IParameterService parameterService = mock(IParameterService.class);
        ProSymmetricDialectFactory dialects = new ProSymmetricDialectFactory();

        IDatabasePlatform h2 = create(TestDatabases.h2());
        assertInstanceOf(H2DatabasePlatform.class, h2);
        // For H2 the project's factory must give the same dialect class the base JDBC factory
        // gives, so it is compared against that rather than against a fixed class.
        assertEquals(JdbcSymmetricDialectFactory.getInstance().create(parameterService, h2).getClass(),
                dialects.create(parameterService, h2).getClass());

        // PostgreSQL and MariaDB need the live databases that TestDatabases points at; H2 runs in
        // memory.
        IDatabasePlatform postgres = create(TestDatabases.postgres());
        assertInstanceOf(PostgreSqlDatabasePlatform.class, postgres);
        assertInstanceOf(PostgreSqlSymmetricDialect.class, dialects.create(parameterService, postgres));

        IDatabasePlatform mariadb = create(TestDatabases.mariadb());
        assertInstanceOf(MariaDBDatabasePlatform.class, mariadb);
        assertInstanceOf(MariaDBSymmetricDialect.class, dialects.create(parameterService, mariadb));
    }

    @Test
    void buildsProjectPlatformsForExtraUrlsAndDrivers() {
        assertInstanceOf(MongoPlatform.class, create(TestDatabases.connection("mongodb", "mongodb://localhost:27017/sym", null, null)));
        Properties bigQuery = TestDatabases.connection("com.google.cloud.bigquery.BigQuery", " bigquery://", null, null);
        bigQuery.setProperty("google.bigquery.project.id", "sym-test");
        assertInstanceOf(BigQueryDatabasePlatform.class, create(bigQuery));
        // A plain HTTP URL with the OpenSearch client class as the driver name is enough to select
        // that platform.
        IDatabasePlatform openSearch = create(
                TestDatabases.connection("org.opensearch.client.RestClient", "http://localhost:9200", null, null));
        assertInstanceOf(OpenSearchDatabasePlatform.class, openSearch);
        // The name is checked as well as the class, since other lookups by database name depend on
        // it.
        assertEquals("opensearch", openSearch.getName());
    }

    @Test
    void picksDdlAndDmlByDatabaseName() {
        ProDdlBuilderFactory ddl = new ProDdlBuilderFactory();
        assertInstanceOf(H2DdlBuilder.class, ddl.create("h2"));
        assertInstanceOf(Db2As400DdlBuilder.class, ddl.create("DB2AS400"));

        ProDmlStatementFactory dml = new ProDmlStatementFactory();
        // The DML lookup is case-sensitive: "db2zos" gets the DB2 z/OS statement, while "DB2ZOS"
        // falls through to some other statement class.
        assertInstanceOf(Db2ZosDmlStatement.class, dml.create("db2zos", new DmlStatementOptions(DmlType.INSERT, "t")));
        assertFalse(dml.create("DB2ZOS", new DmlStatementOptions(DmlType.INSERT, "t")) instanceof Db2ZosDmlStatement);
    }
}
