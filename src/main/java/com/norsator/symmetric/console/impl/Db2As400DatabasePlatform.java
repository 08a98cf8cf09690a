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
 * The DB2 for IBM i (AS/400) platform. Its name, "db2as400", also keys the platform columns that
 * the reader records, which the journal log miner reads.
 */
public class Db2As400DatabasePlatform extends AbstractJdbcDatabasePlatform {

    public Db2As400DatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    @Override
    public String getName() {
        return "db2as400";
    }

    @Override
    protected IDdlBuilder createDdlBuilder() {
        return new Db2As400DdlBuilder();
    }

    @Override
    protected IDdlReader createDdlReader() {
        return new AbstractJdbcDdlReader(this) {
        };
    }

    @Override
    protected ISqlTemplate createSqlTemplate() {
        return new JdbcSqlTemplate(dataSource, settings, new SymmetricLobHandler(), getDatabaseInfo());
    }

}
