/*
 * Declares the contract for a reader of journal data: setters for the trigger map, the start and
 * end ids, open transactions, the SQL transaction and incoming transactions; open and hasData may
 * throw MinerException; readData yields Data; and getters report the current id, rows scanned and
 * incoming mined transaction ids.
 */
package com.norsator.symmetric.log;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.model.Data;

public interface JournalDataReader {

    public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap);

    public void setStartId(long startId);

    public void setEndId(long endId);

    public void setOpenTransactions(Collection<OpenTransaction> openTransactions);

    public void open() throws MinerException;

    public boolean hasData() throws MinerException;

    public Data readData();

    public long getCurrentId();

    public long getTotalRowsScanned();

    public Collection<OpenTransaction> getOpenTransactions();

    public boolean isWaitsForCommit();

    public void close();

    public boolean handlesSaveOfNextID();

    public void savePositionAndCommit(ISqlTransaction transaction);

    public void setTransaction(ISqlTransaction transaction);
    
    public boolean needsIncomingTransactions();
    
    public void setIncomingTransactions(Map<String, IncomingTransaction> incomingTransactions);
    
    public Set<String> getIncomingMinedTransactionIds();

}
