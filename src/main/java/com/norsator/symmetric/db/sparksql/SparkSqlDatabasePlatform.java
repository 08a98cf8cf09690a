/*
 * Defines the sparksql JDBC platform. It plugs in the Spark SQL DDL builder, DDL reader and SQL
 * template, and it reports no default schema or catalog.
 */
package com.norsator.symmetric.db.sparksql;

import javax.sql.DataSource;

import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
import org.norsator.db.platform.IDdlBuilder;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;

public class SparkSqlDatabasePlatform extends AbstractJdbcDatabasePlatform {

    public SparkSqlDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    @Override
    public String getName() {
        return "sparksql";
    }

    @Override
    public String getDefaultSchema() {
        return null;
    }

    @Override
    public String getDefaultCatalog() {
        return null;
    }

    @Override
    protected IDdlBuilder createDdlBuilder() {
        return new SparkSqlDdlBuilder();
    }

    @Override
    protected IDdlReader createDdlReader() {
        return new SparkSqlDdlReader(this);
    }

    @Override
    public ISqlTemplate getSqlTemplate() {
        // Each call builds a new SparkSqlTemplate over the same data source, settings and database
        // info. The dirty variant below is built the same way, so both methods return equivalent
        // templates.
        return new SparkSqlTemplate(dataSource, settings, null, getDatabaseInfo());
    }

    @Override
    public ISqlTemplate getSqlTemplateDirty() {
        return new SparkSqlTemplate(dataSource, settings, null, getDatabaseInfo());
    }
}
