/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.util;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp2.BasicDataSource;
import org.norsator.db.sql.SqlException;

/**
 * The connection pool of an engine. A closed pool opens again on the next request for a
 * connection.
 */
public class ResettableBasicDataSource extends BasicDataSource {

    @Override
    public Connection getConnection() throws SQLException {
        synchronized (this) {
            if (isClosed()) {
                start();
            }
        }
        return super.getConnection();
    }

    @Override
    public synchronized void close() {
        try {
            super.close();
        } catch (SQLException e) {
            throw new SqlException(e);
        }
    }
}
