/*
 * Buffers each Data row given to onData and inserts the whole batch through the engine's data
 * service when onTransactionEnd arrives, using that transaction. onError empties the buffer
 * without inserting, so the buffered rows are dropped.
 */
package com.norsator.symmetric.log;

import java.util.ArrayList;
import java.util.List;

import org.norsator.db.sql.JdbcSqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.service.IDataService;

public class LogMinerWriter implements LogMinerCallback {
    
    protected IDataService dataService;
    /**
     * Shared across calls, so one writer instance must not receive callbacks for two transactions
     * at once.
     */
    protected List<Data> pendingData = new ArrayList<>();
    
    public LogMinerWriter(ISymmetricEngine engine) {
        this.dataService = engine.getDataService();
    }

    @Override
    public void onData(JdbcSqlTransaction transaction, Data data) {
        pendingData.add(data);
    }

    @Override
    public void onTransactionEnd(JdbcSqlTransaction transaction) {
        dataService.insertData(transaction, pendingData);
        pendingData.clear();
    }

    @Override
    public void onError(Exception exception) {
        pendingData.clear();
    }

}
