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
 * The Tibero platform, reached through the "tibero:thin" JDBC sub-protocol. It is not an Oracle
 * platform subclass, so the loaders and dialects that test for Tibero see it on its own.
 */
public class TiberoDatabasePlatform extends AbstractJdbcDatabasePlatform {

    public TiberoDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    @Override
    public String getName() {
        return "tibero";
    }

    @Override
    protected IDdlBuilder createDdlBuilder() {
        return new TiberoDdlBuilder();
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
