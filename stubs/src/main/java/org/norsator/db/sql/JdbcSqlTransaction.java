/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * A transaction on one connection of the template's data source.
 */
public class JdbcSqlTransaction implements ISqlTransaction {

    protected JdbcSqlTemplate sqlTemplate;

    protected Connection connection;

    protected boolean oldAutoCommit;

    protected boolean inBatchMode;

    protected int batchSize;

    protected PreparedStatement pstmt;

    protected String psql;

    protected List<Object> markers = new ArrayList<>();

    public JdbcSqlTransaction(JdbcSqlTemplate sqlTemplate) {
        this.sqlTemplate = sqlTemplate;
        this.batchSize = sqlTemplate.getSettings().getBatchSize();
        try {
            connection = sqlTemplate.getDataSource().getConnection();
            oldAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw sqlTemplate.translate(e);
        }
    }

    /**
     * The live connection, for work the template does not cover.
     */
    public Connection getConnection() {
        return connection;
    }

    @Override
    public void setInBatchMode(boolean inBatchMode) {
        this.inBatchMode = inBatchMode;
    }

    @Override
    public boolean isInBatchMode() {
        return inBatchMode;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    /**
     * Sends the rows of the batch of the previous statement first.
     */
    @Override
    public void prepare(String sql) {
        try {
            if (pstmt != null && sql.equals(psql)) {
                return;
            }
            flush();
            closeStatement();
            pstmt = connection.prepareStatement(sql);
            psql = sql;
        } catch (SQLException e) {
            throw sqlTemplate.translate(sql, e);
        }
    }

    @Override
    public int addRow(Object marker, Object[] values, int[] types) {
        try {
            JdbcSqlTemplate.setValues(pstmt, values, types, sqlTemplate.getLobHandler());
            if (inBatchMode) {
                pstmt.addBatch();
                markers.add(marker);
                return markers.size() >= batchSize ? flush() : 0;
            }
            return pstmt.executeUpdate();
        } catch (SQLException e) {
            markers.clear();
            throw sqlTemplate.translate(psql, e);
        }
    }

    @Override
    public int flush() {
        if (pstmt == null || markers.isEmpty()) {
            return 0;
        }
        try {
            int count = 0;
            for (int rows : pstmt.executeBatch()) {
                count += rows == Statement.SUCCESS_NO_INFO ? 1 : Math.max(rows, 0);
            }
            return count;
        } catch (SQLException e) {
            throw sqlTemplate.translate(psql, e);
        } finally {
            markers.clear();
        }
    }

    @Override
    public int prepareAndExecute(String sql, Object... args) {
        return prepareAndExecute(sql, args, null);
    }

    @Override
    public int prepareAndExecute(String sql, Object[] args, int[] types) {
        flush();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            JdbcSqlTemplate.setValues(ps, args, types, sqlTemplate.getLobHandler());
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw sqlTemplate.translate(sql, e);
        }
    }

    @Override
    public long insertWithGeneratedKey(String sql, Object... args) {
        flush();
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            JdbcSqlTemplate.setValues(ps, args, null, sqlTemplate.getLobHandler());
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                return rs.getLong(1);
            }
        } catch (SQLException e) {
            throw sqlTemplate.translate(sql, e);
        }
    }

    @Override
    public int execute(String sql) {
        flush();
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
            return Math.max(statement.getUpdateCount(), 0);
        } catch (SQLException e) {
            throw sqlTemplate.translate(sql, e);
        }
    }

    @Override
    public <T> T queryForObject(String sql, Class<T> clazz, Object... args) {
        flush();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            JdbcSqlTemplate.setValues(ps, args, null, sqlTemplate.getLobHandler());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? JdbcSqlTemplate.convert(rs.getObject(1), clazz) : null;
            }
        } catch (SQLException e) {
            throw sqlTemplate.translate(sql, e);
        }
    }

    @Override
    public void commit() {
        try {
            flush();
            connection.commit();
        } catch (SQLException e) {
            throw sqlTemplate.translate(e);
        }
    }

    @Override
    public void rollback() {
        try {
            markers.clear();
            if (pstmt != null) {
                pstmt.clearBatch();
            }
            connection.rollback();
        } catch (SQLException e) {
            throw sqlTemplate.translate(e);
        }
    }

    /**
     * Gives the connection back; what is not committed is rolled back.
     */
    @Override
    public void close() {
        if (connection == null) {
            return;
        }
        try {
            closeStatement();
            connection.rollback();
            connection.setAutoCommit(oldAutoCommit);
            connection.close();
        } catch (SQLException e) {
            throw sqlTemplate.translate(e);
        } finally {
            connection = null;
        }
    }

    protected void closeStatement() throws SQLException {
        if (pstmt != null) {
            pstmt.close();
            pstmt = null;
            psql = null;
        }
    }
}
