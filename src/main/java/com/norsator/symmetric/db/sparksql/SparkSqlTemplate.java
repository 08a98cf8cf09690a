package com.norsator.symmetric.db.sparksql;

import javax.sql.DataSource;

import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.sql.JdbcSqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.sql.SymmetricLobHandler;

/**
 * The JDBC template of the Spark SQL platform; it runs its SQL as the base template does.
 */
public class SparkSqlTemplate extends JdbcSqlTemplate {

    public SparkSqlTemplate(DataSource dataSource, SqlTemplateSettings settings,
            SymmetricLobHandler lobHandler, DatabaseInfo databaseInfo) {
        super(dataSource, settings, lobHandler, databaseInfo);
    }

}
