/*
 * Supplies the Snowflake parts of a JDBC platform: a DDL builder, a DDL reader that is handed this
 * platform instance, and a plain JDBC SQL template with the symmetric LOB handler. The base class
 * is given the data source and settings in the constructor, and the template factory reuses both
 * fields.
 */
package com.norsator.symmetric.db.snowflake;

import javax.sql.DataSource;

import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
import org.norsator.db.platform.IDdlBuilder;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.JdbcSqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.sql.SymmetricLobHandler;

/**
 * The Snowflake platform, reached through its JDBC driver.
 */
public class SnowflakeDatabasePlatform extends AbstractJdbcDatabasePlatform {

    public SnowflakeDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    @Override
    public String getName() {
        return "snowflake";
    }

    @Override
    protected IDdlBuilder createDdlBuilder() {
        return new SnowflakeDdlBuilder();
    }

    @Override
    protected IDdlReader createDdlReader() {
        return new SnowflakeDdlReader(this);
    }

    @Override
    protected ISqlTemplate createSqlTemplate() {
        // The template gets the database info this platform reports at the moment the template is
        // created, together with the same data source and settings the constructor passed up.
        return new JdbcSqlTemplate(dataSource, settings, new SymmetricLobHandler(), getDatabaseInfo());
    }

}
