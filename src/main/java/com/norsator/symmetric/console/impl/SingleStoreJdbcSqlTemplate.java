/*
 * Adapts the MySQL JDBC template for SingleStore; its only change is a row fetch size of 1000,
 * which is written into the settings object after the MySQL constructor has received that object.
 */
package com.norsator.symmetric.console.impl;

import javax.sql.DataSource;

import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.mysql.MySqlJdbcSqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.sql.SymmetricLobHandler;

public class SingleStoreJdbcSqlTemplate extends MySqlJdbcSqlTemplate {

    /** Creates a new instance of the template. */
    public SingleStoreJdbcSqlTemplate(DataSource dataSource, SqlTemplateSettings settings,
            SymmetricLobHandler lobHandler, DatabaseInfo databaseInfo) {
        super(dataSource, settings, lobHandler, databaseInfo);
        settings.setFetchSize(1000);
    }

}
