package com.norsator.symmetric.console.impl;

import javax.sql.DataSource;

import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.oracle.OracleLobHandler;
import org.norsator.db.sql.JdbcSqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;

/**
 * The JDBC template of the Exasol platform; it runs its SQL as the base template does, binding
 * large objects through the Oracle LOB handler that the platform hands in.
 */
public class ExasolJdbcSqlTemplate extends JdbcSqlTemplate {

    public ExasolJdbcSqlTemplate(DataSource dataSource, SqlTemplateSettings settings,
            OracleLobHandler lobHandler, DatabaseInfo databaseInfo) {
        super(dataSource, settings, lobHandler, databaseInfo);
    }

}
