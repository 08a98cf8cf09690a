/*
 * Declares a source that tests journal rows through matchesRow, which may throw MinerException,
 * hands out Data through nextData, and takes trigger and incoming-transaction maps.
 */
package com.norsator.symmetric.log;

import java.util.Map;
import java.util.Set;

import org.norsator.db.sql.Row;
import org.norsator.symmetric.model.Data;

public interface TransactionDataSource {

    public boolean matchesRow(Row row) throws MinerException;

    public Data nextData();

    public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap);
    
    public void setIncomingTransactions(Map<String, IncomingTransaction> incomingTransactions);
    
    public Set<String> getIncomingMinedTransactionIds();

}
