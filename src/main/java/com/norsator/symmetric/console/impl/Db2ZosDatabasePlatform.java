/*
 * Builds the DB2 for z/OS platform on the generic JDBC platform base. It supplies the z/OS DDL
 * builder, a DDL reader with the base behavior, and a JDBC template with the standard LOB handler
 * and this platform's database info.
 */
package com.norsator.symmetric.console.impl;

import javax.sql.DataSource;

import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
import org.norsator.db.platform.AbstractJdbcDdlReader;
import org.norsator.db.platform.IDdlBuilder;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.JdbcSqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.sql.SymmetricLobHandler;

/**
 * The DB2 for z/OS platform. Its name, "db2zos", selects the z/OS DDL builder and DML statement.
 */
public class Db2ZosDatabasePlatform extends AbstractJdbcDatabasePlatform {

    public Db2ZosDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    @Override
    public String getName() {
        return "db2zos";
    }

    @Override
    protected IDdlBuilder createDdlBuilder() {
        return new Db2ZosDdlBuilder();
    }

    @Override
    protected IDdlReader createDdlReader() {
        // An anonymous subclass with no overrides, so reading keeps the base reader's behavior.
        return new AbstractJdbcDdlReader(this) {
        };
    }

    @Override
    protected ISqlTemplate createSqlTemplate() {
        return new JdbcSqlTemplate(dataSource, settings, new SymmetricLobHandler(), getDatabaseInfo());
    }

}
