/*
 * Adapts the generic JDBC platform to an Exasol connection. It wires in the matching DDL builder
 * and reader, builds a SQL template that uses an OracleLobHandler, and reports no catalog. It
 * looks up the current schema with a query and keeps the result after the first non-null answer.
 */
package com.norsator.symmetric.console.impl;

import javax.sql.DataSource;

import org.norsator.db.platform.AbstractJdbcDatabasePlatform;
import org.norsator.db.platform.IDdlBuilder;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.platform.oracle.OracleLobHandler;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;

public class ExasolDatabasePlatform extends AbstractJdbcDatabasePlatform {
    
    /**
     * Holds the result of SELECT CURRENT_SCHEMA and stays null until a lookup returns a value, so
     * a null result makes the next call query again.
     */
    private String cachedDefaultSchema;
    
    public static final String NAME = "exa";
    
    public ExasolDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
        this.ddlBuilder = new ExasolDdlBuilder();
        this.ddlReader = new ExasolDdlReader(this);
    }

    @Override
    public String getName() {
       return "exasol";
    }

    @Override
    protected ISqlTemplate createSqlTemplate() {
        // The LOB handler's behaviour comes from the JDBC LOB handling option of the template
        // settings.
        return new ExasolJdbcSqlTemplate(dataSource,
                settings,
                new OracleLobHandler(settings.getJdbcLobHandling()),
                getDatabaseInfo());
    }

    @Override
    public String getDefaultSchema() {
        if (cachedDefaultSchema == null) {
            cachedDefaultSchema = getSqlTemplate().queryForObject(
                    "SELECT CURRENT_SCHEMA", String.class);    
        }
        return cachedDefaultSchema;
    }
    
    @Override
    public String getDefaultCatalog() {
        return null;
    }

    @Override
    protected IDdlBuilder createDdlBuilder() {
        return new ExasolDdlBuilder();
    }

    @Override
    protected IDdlReader createDdlReader() {
        return new ExasolDdlReader(this);
    }    

}
