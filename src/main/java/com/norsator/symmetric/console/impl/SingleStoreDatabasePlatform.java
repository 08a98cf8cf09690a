package com.norsator.symmetric.console.impl;

import javax.sql.DataSource;

import org.norsator.db.platform.IDdlBuilder;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.platform.mysql.MySqlDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.sql.SymmetricLobHandler;

/**
 * The SingleStore platform: MySQL compatible, with its own DDL builder and reader (no foreign
 * keys) and a template that fetches 1000 rows at a time.
 */
public class SingleStoreDatabasePlatform extends MySqlDatabasePlatform {

    public SingleStoreDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    @Override
    public String getName() {
        return "singlestore";
    }

    @Override
    protected IDdlBuilder createDdlBuilder() {
        return new SingleStoreDdlBuilder();
    }

    @Override
    protected IDdlReader createDdlReader() {
        return new SingleStoreDdlReader(this);
    }

    @Override
    protected ISqlTemplate createSqlTemplate() {
        return new SingleStoreJdbcSqlTemplate(dataSource, settings, new SymmetricLobHandler(), getDatabaseInfo());
    }

}
