/*
 * Receives mined Data and transaction ends on a JdbcSqlTransaction, and errors through onError.
 */
package com.norsator.symmetric.log;

import org.norsator.db.sql.JdbcSqlTransaction;
import org.norsator.symmetric.model.Data;

public interface LogMinerCallback {

    public void onData(JdbcSqlTransaction t, Data data);

    public void onTransactionEnd(JdbcSqlTransaction t);

    public void onError(Exception e);
}
