/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.sql;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.norsator.db.platform.DatabaseInfo;

/**
 * Runs SQL through JDBC on connections of the data source.
 */
public class JdbcSqlTemplate implements ISqlTemplate {

    protected DataSource dataSource;

    protected SqlTemplateSettings settings;

    protected SymmetricLobHandler lobHandler;

    protected DatabaseInfo databaseInfo;

    public JdbcSqlTemplate(DataSource dataSource, SqlTemplateSettings settings, SymmetricLobHandler lobHandler,
            DatabaseInfo databaseInfo) {
        this.dataSource = dataSource;
        this.settings = settings != null ? settings : new SqlTemplateSettings();
        this.lobHandler = lobHandler != null ? lobHandler : new SymmetricLobHandler();
        this.databaseInfo = databaseInfo;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public SqlTemplateSettings getSettings() {
        return settings;
    }

    public SymmetricLobHandler getLobHandler() {
        return lobHandler;
    }

    interface ConnectionCallback<T> {
        T execute(Connection connection) throws SQLException;
    }

    protected <T> T execute(String sql, ConnectionCallback<T> callback) {
        try (Connection connection = dataSource.getConnection()) {
            return callback.execute(connection);
        } catch (SQLException e) {
            throw translate(sql, e);
        }
    }

    @Override
    public <T> T queryForObject(String sql, Class<T> clazz, Object... args) {
        Row row = queryForRow(sql, args);
        return row == null ? null : convert(row.isEmpty() ? null : row.values().iterator().next(), clazz);
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> clazz) {
        if (value == null || clazz.isInstance(value)) {
            return (T) value;
        } else if (clazz == String.class) {
            return (T) value.toString();
        } else if (value instanceof Number) {
            Number number = (Number) value;
            if (clazz == Integer.class || clazz == int.class) {
                return (T) Integer.valueOf(number.intValue());
            } else if (clazz == Long.class || clazz == long.class) {
                return (T) Long.valueOf(number.longValue());
            } else if (clazz == BigDecimal.class) {
                return (T) new BigDecimal(number.toString());
            } else if (clazz == Boolean.class) {
                return (T) Boolean.valueOf(number.intValue() != 0);
            }
        } else if (clazz == Date.class || clazz == Timestamp.class) {
            Row row = new Row(1);
            row.put("value", value);
            return (T) row.getDateTime("value");
        }
        return clazz.cast(value);
    }

    @Override
    public <T> T queryForObject(String sql, ISqlRowMapper<T> mapper, Object... args) {
        List<T> list = query(sql, mapper, args, null);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public int queryForInt(String sql, Object... args) {
        Number number = queryForObject(sql, Number.class, args);
        return number == null ? 0 : number.intValue();
    }

    @Override
    public long queryForLong(String sql, Object... args) {
        Number number = queryForObject(sql, Number.class, args);
        return number == null ? 0 : number.longValue();
    }

    @Override
    public String queryForString(String sql, Object... args) {
        return queryForObject(sql, String.class, args);
    }

    @Override
    public Row queryForRow(String sql, Object... args) {
        List<Row> rows = query(sql, args, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public List<Row> query(String sql) {
        return query(sql, new Object[0], null);
    }

    @Override
    public List<Row> query(String sql, Object... args) {
        return query(sql, args, null);
    }

    @Override
    public List<Row> query(String sql, Object[] args, int[] types) {
        return query(sql, row -> row, args, types);
    }

    @Override
    public <T> List<T> query(String sql, ISqlRowMapper<T> mapper, Object... args) {
        return query(sql, mapper, args, null);
    }

    @Override
    public <T> List<T> query(String sql, ISqlRowMapper<T> mapper, Object[] args, int[] types) {
        return execute(sql, connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setQueryTimeout(settings.getQueryTimeout());
                setValues(ps, args, types, lobHandler);
                try (ResultSet rs = ps.executeQuery()) {
                    List<T> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(mapper.mapRow(readRow(rs)));
                    }
                    return list;
                }
            }
        });
    }

    @Override
    public <T> List<T> query(String sql, ISqlRowMapper<T> mapper, Map<String, ?> namedParams) {
        List<Object> args = new ArrayList<>();
        String positionalSql = expandNamedParameters(sql, namedParams, args);
        return query(positionalSql, mapper, args.toArray(), null);
    }

    /**
     * Puts ? for each :name outside quoted text and adds its value to args; a collection gives
     * one ? for each element. A name missing from the map stays as it is.
     */
    static String expandNamedParameters(String sql, Map<String, ?> params, List<Object> args) {
        StringBuilder out = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            }
            int end = i + 1;
            while (!quoted && c == ':' && end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_')) {
                end++;
            }
            boolean cast = (i > 0 && sql.charAt(i - 1) == ':') || (i + 1 < sql.length() && sql.charAt(i + 1) == ':');
            String name = end > i + 1 ? sql.substring(i + 1, end) : null;
            if (name != null && !cast && params.containsKey(name)) {
                Object value = params.get(name);
                if (value instanceof Collection) {
                    int count = 0;
                    for (Object element : (Collection<?>) value) {
                        out.append(count++ > 0 ? ", ?" : "?");
                        args.add(element);
                    }
                } else {
                    out.append('?');
                    args.add(value);
                }
                i = end - 1;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public <T> ISqlReadCursor<T> queryForCursor(String sql, ISqlRowMapper<T> mapper) {
        return queryForCursor(sql, mapper, null, null);
    }

    /**
     * Large objects are read into strings and byte arrays either way.
     */
    @Override
    public <T> ISqlReadCursor<T> queryForCursor(String sql, ISqlRowMapper<T> mapper, boolean returnLobObjects) {
        return queryForCursor(sql, mapper, null, null);
    }

    @Override
    public <T> ISqlReadCursor<T> queryForCursor(String sql, ISqlRowMapper<T> mapper, Object[] args, int[] types) {
        return new JdbcSqlReadCursor<>(sql, mapper, args, types);
    }

    /**
     * Streams the rows: the statement runs outside auto-commit with the fetch size of the
     * settings, so that drivers read the result in pieces.
     */
    class JdbcSqlReadCursor<T> implements ISqlReadCursor<T> {

        private final ISqlRowMapper<T> mapper;

        private Connection connection;

        private PreparedStatement ps;

        private ResultSet rs;

        private boolean autoCommit;

        JdbcSqlReadCursor(String sql, ISqlRowMapper<T> mapper, Object[] args, int[] types) {
            this.mapper = mapper;
            try {
                connection = dataSource.getConnection();
                autoCommit = connection.getAutoCommit();
                connection.setAutoCommit(false);
                ps = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                ps.setFetchSize(getStreamingFetchSize(connection));
                ps.setQueryTimeout(settings.getQueryTimeout());
                setValues(ps, args, types, lobHandler);
                rs = ps.executeQuery();
            } catch (SQLException e) {
                close();
                throw translate(sql, e);
            }
        }

        @Override
        public T next() {
            try {
                while (rs != null && rs.next()) {
                    T value = mapper.mapRow(readRow(rs));
                    if (value != null) {
                        return value;
                    }
                }
                return null;
            } catch (SQLException e) {
                throw translate(e);
            }
        }

        @Override
        public void close() {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
                if (connection != null) {
                    connection.commit();
                    connection.setAutoCommit(autoCommit);
                    connection.close();
                }
            } catch (SQLException e) {
                throw translate(e);
            } finally {
                rs = null;
                ps = null;
                connection = null;
            }
        }
    }

    protected int getStreamingFetchSize(Connection connection) throws SQLException {
        return settings.getFetchSize();
    }

    @Override
    public int update(String sql, Object... args) {
        return update(sql, args, null);
    }

    /**
     * Without values the SQL runs as a plain statement, so that a ? in it stays text.
     */
    @Override
    public int update(String sql, Object[] args, int[] types) {
        return execute(sql, connection -> {
            if (args == null || args.length == 0) {
                try (Statement statement = connection.createStatement()) {
                    statement.setQueryTimeout(settings.getQueryTimeout());
                    statement.execute(sql);
                    return Math.max(statement.getUpdateCount(), 0);
                }
            }
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setQueryTimeout(settings.getQueryTimeout());
                setValues(ps, args, types, lobHandler);
                return ps.executeUpdate();
            }
        });
    }

    @Override
    public ISqlTransaction startSqlTransaction() {
        return new JdbcSqlTransaction(this);
    }

    @Override
    public String getDatabaseProductName() {
        return execute(null, connection -> connection.getMetaData().getDatabaseProductName());
    }

    @Override
    public String getDatabaseProductVersion() {
        return execute(null, connection -> {
            DatabaseMetaData metaData = connection.getMetaData();
            return metaData.getDatabaseProductVersion();
        });
    }

    @Override
    public SqlException translate(Throwable e) {
        return translate(null, e);
    }

    protected SqlException translate(String sql, Throwable e) {
        if (e instanceof SqlException) {
            return (SqlException) e;
        }
        return sql == null ? new SqlException(e) : new SqlException(e.getMessage() + " [SQL: " + sql + "]", e);
    }

    /**
     * Binds the values from index 1. A type of the types array (where given) picks how a value
     * is bound; a java.util.Date goes in as a timestamp, a null as a NULL of that type.
     */
    public static void setValues(PreparedStatement ps, Object[] args, int[] types, SymmetricLobHandler lobHandler)
            throws SQLException {
        for (int i = 0; args != null && i < args.length; i++) {
            Object value = args[i];
            int index = i + 1;
            if (types == null || i >= types.length) {
                if (value == null) {
                    ps.setNull(index, Types.NULL);
                } else if (value instanceof Date && !(value instanceof java.sql.Date || value instanceof Time)) {
                    ps.setTimestamp(index, new Timestamp(((Date) value).getTime()));
                } else {
                    ps.setObject(index, value);
                }
                continue;
            }
            int type = types[i];
            if (value == null) {
                ps.setNull(index, type);
            } else if (value instanceof Date && (type == Types.TIMESTAMP || type == Types.DATE || type == Types.TIME)) {
                long time = ((Date) value).getTime();
                if (type == Types.DATE) {
                    ps.setDate(index, new java.sql.Date(time));
                } else if (type == Types.TIME) {
                    ps.setTime(index, new Time(time));
                } else {
                    ps.setTimestamp(index, new Timestamp(time));
                }
            } else if (value instanceof byte[] && (type == Types.BLOB || type == Types.LONGVARBINARY)) {
                lobHandler.setBlobAsBytes(ps, index, (byte[]) value);
            } else if (value instanceof byte[]) {
                ps.setBytes(index, (byte[]) value);
            } else if (value instanceof String && (type == Types.CLOB || type == Types.LONGVARCHAR || type == Types.NCLOB)) {
                lobHandler.setClobAsString(ps, index, (String) value);
            } else {
                ps.setObject(index, value, type);
            }
        }
    }

    /**
     * The row at the cursor: large objects read into strings and byte arrays, java.time values
     * into their java.sql forms.
     */
    public static Row readRow(ResultSet rs) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        int count = metaData.getColumnCount();
        Row row = new Row(count);
        for (int i = 1; i <= count; i++) {
            Object value = rs.getObject(i);
            if (value instanceof Clob) {
                Clob clob = (Clob) value;
                value = clob.getSubString(1, (int) clob.length());
            } else if (value instanceof Blob) {
                Blob blob = (Blob) value;
                value = blob.getBytes(1, (int) blob.length());
            } else if (value instanceof LocalDateTime) {
                value = Timestamp.valueOf((LocalDateTime) value);
            } else if (value instanceof LocalDate) {
                value = java.sql.Date.valueOf((LocalDate) value);
            } else if (value instanceof LocalTime) {
                value = Time.valueOf((LocalTime) value);
            }
            row.put(metaData.getColumnLabel(i), value);
        }
        return row;
    }
}
