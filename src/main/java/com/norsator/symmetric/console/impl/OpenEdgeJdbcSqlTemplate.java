package com.norsator.symmetric.console.impl;

import javax.sql.DataSource;

import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.sql.JdbcSqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.sql.SymmetricLobHandler;

/**
 * The JDBC template of the OpenEdge platform; it runs its SQL as the base template does.
 */
public class OpenEdgeJdbcSqlTemplate extends JdbcSqlTemplate {

    public OpenEdgeJdbcSqlTemplate(DataSource dataSource, SqlTemplateSettings settings,
            SymmetricLobHandler lobHandler, DatabaseInfo databaseInfo) {
        super(dataSource, settings, lobHandler, databaseInfo);
    }

}
