/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform.mysql;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.sql.JdbcSqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.sql.SymmetricLobHandler;

/**
 * The MySQL driver streams a result row by row only with the fetch size Integer.MIN_VALUE; the
 * MariaDB driver streams with the fetch size of the settings.
 */
public class MySqlJdbcSqlTemplate extends JdbcSqlTemplate {

    public MySqlJdbcSqlTemplate(DataSource dataSource, SqlTemplateSettings settings, SymmetricLobHandler lobHandler,
            DatabaseInfo databaseInfo) {
        super(dataSource, settings, lobHandler, databaseInfo);
    }

    @Override
    protected int getStreamingFetchSize(Connection connection) throws SQLException {
        return connection.getMetaData().getDriverName().toLowerCase().contains("mariadb")
                ? super.getStreamingFetchSize(connection) : Integer.MIN_VALUE;
    }
}
