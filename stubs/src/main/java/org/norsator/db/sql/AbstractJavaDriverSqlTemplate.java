/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.sql;

import java.util.List;
import java.util.Map;

/**
 * Base of the templates of platforms reached through their own client rather than JDBC: they
 * run no SQL, so every SQL call fails. Their transaction has nothing to commit or roll back.
 */
public abstract class AbstractJavaDriverSqlTemplate implements ISqlTemplate {

    @Override
    public abstract String getDatabaseProductName();

    protected UnsupportedOperationException noSql() {
        return new UnsupportedOperationException("SQL is not supported on " + getDatabaseProductName());
    }

    @Override
    public <T> T queryForObject(String sql, Class<T> clazz, Object... args) {
        throw noSql();
    }

    @Override
    public <T> T queryForObject(String sql, ISqlRowMapper<T> mapper, Object... args) {
        throw noSql();
    }

    @Override
    public int queryForInt(String sql, Object... args) {
        throw noSql();
    }

    @Override
    public long queryForLong(String sql, Object... args) {
        throw noSql();
    }

    @Override
    public String queryForString(String sql, Object... args) {
        throw noSql();
    }

    @Override
    public Row queryForRow(String sql, Object... args) {
        throw noSql();
    }

    @Override
    public List<Row> query(String sql) {
        throw noSql();
    }

    @Override
    public List<Row> query(String sql, Object... args) {
        throw noSql();
    }

    @Override
    public List<Row> query(String sql, Object[] args, int[] types) {
        throw noSql();
    }

    @Override
    public <T> List<T> query(String sql, ISqlRowMapper<T> mapper, Object... args) {
        throw noSql();
    }

    @Override
    public <T> List<T> query(String sql, ISqlRowMapper<T> mapper, Object[] args, int[] types) {
        throw noSql();
    }

    @Override
    public <T> List<T> query(String sql, ISqlRowMapper<T> mapper, Map<String, ?> namedParams) {
        throw noSql();
    }

    @Override
    public <T> ISqlReadCursor<T> queryForCursor(String sql, ISqlRowMapper<T> mapper) {
        throw noSql();
    }

    @Override
    public <T> ISqlReadCursor<T> queryForCursor(String sql, ISqlRowMapper<T> mapper, Object[] args, int[] types) {
        throw noSql();
    }

    @Override
    public <T> ISqlReadCursor<T> queryForCursor(String sql, ISqlRowMapper<T> mapper, boolean returnLobObjects) {
        throw noSql();
    }

    @Override
    public int update(String sql, Object... args) {
        throw noSql();
    }

    @Override
    public int update(String sql, Object[] args, int[] types) {
        throw noSql();
    }

    @Override
    public ISqlTransaction startSqlTransaction() {
        return new ISqlTransaction() {
            private boolean batchMode;

            @Override
            public void setInBatchMode(boolean batchMode) {
                this.batchMode = batchMode;
            }

            @Override
            public boolean isInBatchMode() {
                return batchMode;
            }

            @Override
            public void prepare(String sql) {
                throw noSql();
            }

            @Override
            public int addRow(Object marker, Object[] values, int[] types) {
                throw noSql();
            }

            @Override
            public int flush() {
                return 0;
            }

            @Override
            public int prepareAndExecute(String sql, Object... args) {
                throw noSql();
            }

            @Override
            public int prepareAndExecute(String sql, Object[] args, int[] types) {
                throw noSql();
            }

            @Override
            public int execute(String sql) {
                throw noSql();
            }

            @Override
            public <T> T queryForObject(String sql, Class<T> clazz, Object... args) {
                throw noSql();
            }

            @Override
            public void commit() {
            }

            @Override
            public void rollback() {
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public String getDatabaseProductVersion() {
        return "";
    }

    @Override
    public SqlException translate(Throwable e) {
        return e instanceof SqlException ? (SqlException) e : new SqlException(e);
    }
}
