/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.sql;

/**
 * SQL on one connection until commit or rollback. In batch mode the rows added to a prepared
 * statement are sent in batches of the batch size, and on flush.
 */
public interface ISqlTransaction {

    void setInBatchMode(boolean batchMode);

    boolean isInBatchMode();

    void prepare(String sql);

    /**
     * Binds the values to the prepared statement and runs it, or adds it to the batch in batch
     * mode; the marker names the row among the unflushed ones.
     */
    int addRow(Object marker, Object[] values, int[] types);

    /**
     * Sends the rows of the batch; the count of rows they changed.
     */
    int flush();

    int prepareAndExecute(String sql, Object... args);

    int prepareAndExecute(String sql, Object[] args, int[] types);

    /**
     * Runs an insert and answers the key that the database generated for the row.
     */
    default long insertWithGeneratedKey(String sql, Object... args) {
        throw new UnsupportedOperationException("Generated keys are not supported on " + getClass().getSimpleName());
    }

    int execute(String sql);

    <T> T queryForObject(String sql, Class<T> clazz, Object... args);

    void commit();

    void rollback();

    void close();
}
