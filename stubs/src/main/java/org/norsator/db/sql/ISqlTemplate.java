/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.sql;

import java.util.List;
import java.util.Map;

/**
 * Runs SQL, each call on a connection of its own that commits at once. Values are bound as
 * parameters, by position or, where types are given, with those JDBC types.
 */
public interface ISqlTemplate {

    <T> T queryForObject(String sql, Class<T> clazz, Object... args);

    /**
     * The first mapped row, or null.
     */
    <T> T queryForObject(String sql, ISqlRowMapper<T> mapper, Object... args);

    int queryForInt(String sql, Object... args);

    long queryForLong(String sql, Object... args);

    String queryForString(String sql, Object... args);

    Row queryForRow(String sql, Object... args);

    List<Row> query(String sql);

    List<Row> query(String sql, Object... args);

    List<Row> query(String sql, Object[] args, int[] types);

    <T> List<T> query(String sql, ISqlRowMapper<T> mapper, Object... args);

    <T> List<T> query(String sql, ISqlRowMapper<T> mapper, Object[] args, int[] types);

    /**
     * The SQL names its parameters as :name; a collection value stands for a list of parameters.
     */
    <T> List<T> query(String sql, ISqlRowMapper<T> mapper, Map<String, ?> namedParams);

    <T> ISqlReadCursor<T> queryForCursor(String sql, ISqlRowMapper<T> mapper);

    <T> ISqlReadCursor<T> queryForCursor(String sql, ISqlRowMapper<T> mapper, Object[] args, int[] types);

    <T> ISqlReadCursor<T> queryForCursor(String sql, ISqlRowMapper<T> mapper, boolean returnLobObjects);

    int update(String sql, Object... args);

    int update(String sql, Object[] args, int[] types);

    /**
     * A transaction on a connection of its own, not in auto-commit.
     */
    ISqlTransaction startSqlTransaction();

    String getDatabaseProductName();

    String getDatabaseProductVersion();

    SqlException translate(Throwable e);
}
