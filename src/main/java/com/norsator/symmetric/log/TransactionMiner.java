/*
 * Reads row changes from a database log through a platform-specific reader and hands them out one
 * committed transaction at a time. The constructor picks the reader for the target platform. open
 * recovers transactions left pending by an earlier run and then starts reading. hasData pulls rows
 * and queues data changes per transaction id in XidDataQueue objects; on a commit that queue
 * becomes current, and on a rollback it is dropped, after which readData drains the current queue
 * as Data records. close stops the reader and rebuilds the open-transaction markers from the
 * queues still pending, so a later open can pick them up again.
 */
package com.norsator.symmetric.log;

import com.norsator.symmetric.console.impl.Db2As400DatabasePlatform;
import com.norsator.symmetric.console.impl.ConsoleLogSource;
import com.norsator.symmetric.console.impl.DataObject;
import com.norsator.symmetric.console.impl.JsonValue2;
import com.norsator.symmetric.console.impl.HexValue;
import com.norsator.symmetric.console.impl.LogReader;
import com.norsator.symmetric.console.impl.LogMinerOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.NotImplementedException;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.mariadb.MariaDBDatabasePlatform;
import org.norsator.db.platform.mysql.MySqlDatabasePlatform;
import org.norsator.db.platform.oracle.OracleDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.JdbcSqlTemplate;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionMiner implements JournalDataReader {
    
    private final Logger log = LoggerFactory.getLogger("com.norsator.symmetric.log.TransactionMiner");

    /**
     * Operation names passed to the query options in the constructor.
     */
    protected final HashSet<String> supportedOperations = new HashSet<String>(
            Arrays.asList("INSERT", "UPDATE", "DELETE", "COMMIT", "ROLLBACK",
                    "LOB_WRITE", "LOB_TRIM", "XML DOC BEGIN", "XML DOC WRITE", "XML DOC END"));

    protected ISymmetricEngine symmetricEngine;
    protected IDatabasePlatform platform;
    protected ITriggerRouterService triggerRouterService;
    protected LogReader miner;
    protected LogMinerOptions logQuery;
    protected Map<String, LogTrigger> logTriggerMap;
    protected Collection<OpenTransaction> openTransactions;

    /**
     * Id of the last row read from the log. setStartId seeds it and close resets it to 0, after
     * which getCurrentId asks the reader for its last position instead.
     */
    protected long currentId;
    /**
     * Queue of the committed transaction that readData is draining. While it still holds rows,
     * hasData returns true without reading more of the log.
     */
    protected XidDataQueue currentQueue;
    /**
     * Queues of transactions that are not yet committed or rolled back, keyed by transaction id.
     */
    protected Map<String, XidDataQueue> dataQueues = new HashMap<String, XidDataQueue>();
    /**
     * Loaded from a parameter in open and passed to each new XidDataQueue. A value of -1 also
     * makes recoverOpenTransactions skip reopening staged queues.
     */
    protected int xidQueueThreshold;
    protected long totalRowsScanned;
    /**
     * True when the target dialect encodes binary values as base64; toColumnValues then re-encodes
     * hex column values into base64.
     */
    protected boolean base64Binary;
    /**
     * Last captured change for each row id, used to rebuild data for savepoint rollback rows. It
     * is cleared whenever the current queue has been fully drained.
     */
    protected Map<String, DataObject> savedDataObjects = new HashMap<>();


    /**
     * Incoming transactions by transaction id, used to tag mined rows with their source node.
     */
    protected Map<String, IncomingTransaction> incomingTransactions;

    /**
     * Ids of incoming transactions that were seen by the miner.
     */
    protected Set<String> incomingMinedTransactionIds = new HashSet<>();

    /**
     * The data source is taken from the platform's SQL template, so that template must be a
     * JdbcSqlTemplate or the cast fails. Each supported platform type gets its own reader, and any
     * other platform throws NotImplementedException. MariaDB is tested before MySQL, which matters
     * if one platform class extends the other.
     */
    public TransactionMiner(ISymmetricEngine engine) {
        symmetricEngine = engine;
        this.triggerRouterService = engine.getTriggerRouterService();
        platform = engine.getTargetDialect().getPlatform();
        this.base64Binary = engine.getTargetDialect().getBinaryEncoding().equals(BinaryEncoding.BASE64);
        DataSource dataSource = ((JdbcSqlTemplate) platform.getSqlTemplate()).getDataSource();
        logQuery = new LogMinerOptions(dataSource);
        logQuery.setOperations(supportedOperations);
        
        if (platform instanceof OracleDatabasePlatform) {
            miner = new ConsoleLogSource(logQuery);
        } else if (platform instanceof MariaDBDatabasePlatform) {
            miner = new MariaDbLogMiner(engine, platform, logQuery);
        } else if (platform instanceof MySqlDatabasePlatform) {
            miner = new MysqlLogMiner(engine, platform, logQuery);
        } else if (platform instanceof Db2As400DatabasePlatform) {
            miner = new AS400JournalLogMiner(engine, platform, logQuery);
        } else {
            throw new NotImplementedException("No miner is available for database platform " + platform.getName());
        }
    }

    @Override
    public boolean handlesSaveOfNextID() {
        return false;
    }
    
    /**
     * Left empty, so this reader persists no position of its own.
     */
    @Override
    public void savePositionAndCommit(ISqlTransaction transaction) {
    }

    @Override
    public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap) {
        this.logTriggerMap = logTriggerMap;
    }

    /**
     * Sets both the query start and currentId, so getCurrentId reports this start until rows are
     * read.
     */
    @Override
    public void setStartId(long id) {
        logQuery.setStartScn(id);
        this.currentId = id;
    }

    /**
     * Only the query end changes; currentId is left as it is.
     */
    @Override
    public void setEndId(long id) {
        logQuery.setEndScn(id);
    }

    @Override
    public void setOpenTransactions(Collection<OpenTransaction> openTransactions) {
        this.openTransactions = openTransactions;
    }
    
    /**
     * A zero currentId, as after close, is replaced by the reader's last position and then cached.
     */
    @Override
    public long getCurrentId() {
        if (currentId == 0) {
            currentId = miner.getLastScn();
        }
        return currentId;
    }

    @Override
    public long getTotalRowsScanned() {
        return totalRowsScanned;
    }

    /**
     * Order matters here. The threshold must be loaded before recoverOpenTransactions, which
     * passes it to new queues and checks it for -1. Recovery also runs its own pass over the
     * reader before the main miner.open.
     */
    @Override
    public void open() {
        this.xidQueueThreshold = symmetricEngine.getParameterService().getInt("log.miner.xid.queue.threshold");
        totalRowsScanned = 0;
        recoverOpenTransactions();
        
        if (log.isDebugEnabled()) {
            log.debug("Scanning for {} tables: [{}]", logTriggerMap.size(), LogTrigger.buildSummaryFromMap(logTriggerMap));
        }
        
        // For the console log source, an upper-cased owner list is built from the node's triggers
        // and passed to the query options.
        if (miner instanceof ConsoleLogSource) {
            Set<String> owners = new LinkedHashSet<String>();
            boolean ownersUseSpecialSymbols = false;
            for (Trigger trigger : symmetricEngine.getTriggerRouterService().getTriggersForCurrentNode(false)) {
                // A trigger without a source schema falls back to the platform default schema.
                String owner = trigger.getSourceSchemaName() != null ? 
                        trigger.getSourceSchemaName() : platform.getDefaultSchema();
                if (!owners.contains(owner)) {
                    // An owner containing a wildcard, negation, list or variable symbol stops the
                    // loop, and the set is cleared. For example, owners A and B* give an empty
                    // owner set.
                    if (owner.contains("*") || owner.contains("!") || owner.contains(",") || owner.contains("$(")) {
                        ownersUseSpecialSymbols = true;
                        break;
                    }
                    owners.add(owner.toUpperCase());
                }
            }
            if (ownersUseSpecialSymbols) {
                owners.clear();
            }
            if (log.isDebugEnabled()) {
                log.debug("Oracle log miner will filter by the following owners: " + owners);
            }
            this.logQuery.setOwners(owners);
            ((ConsoleLogSource)miner).setOptions(logQuery);
        }

        miner.open();
        // A LogMiner reader also gets the trigger map, and only after it has been opened.
        if (miner instanceof LogMiner) {
            ((LogMiner)miner).setLogTriggerMap(logTriggerMap);
        }
    }

    /**
     * Returns true as soon as a transaction is ready in currentQueue, either from an autocommit
     * row or from a commit whose XID had queued rows. Otherwise it reads until the reader returns
     * null and then returns false. Data rows are filtered in this order: table not configured, DML
     * type not captured, loopback from an incoming transaction, and a failed sync condition. Rows
     * that pass all checks are queued by XID.
     */
    @Override
    public boolean hasData() {
        // A partly drained transaction is finished before any more of the log is read.
        if (currentQueue != null && currentQueue.size() != 0) {
            return true;
        }
        long ts = System.currentTimeMillis(), startTime = ts;
        long dataCount = 0, uncommittedCount = 0;
        DataObject row = null;
        while ((row = this.miner.nextRow()) != null) {
            currentId = row.getDataId();
            dataCount++;
            totalRowsScanned++;
            int type = row.getEventType();
            String xid = row.getTransactionId();
            // incomingTransactions is set only when incoming batches are tracked; null means none.
            IncomingTransaction incomingTransaction = incomingTransactions == null ? null : incomingTransactions.get(xid);
            if (incomingTransaction != null) {
                // This header is what lets toData set the source node on the resulting Data.
                row.putHeader("sourceNodeId", incomingTransaction.getSourceNodeId());
            }
            // An autocommit row becomes a one-row transaction at once and is not run through the
            // table and sync filters below.
            if (row.isAutoCommit()) {
                currentQueue = new XidDataQueue(symmetricEngine.getStagingManager(), xid, xidQueueThreshold);
                currentQueue.appendData(row);
                recordMinedTransaction(incomingTransaction);
                return true;
            } else if (type == 7) {
                // commit
                currentQueue = dataQueues.remove(xid);
                // Commit and rollback both drop the XID from the open list and record incoming
                // ids, even when no rows were queued for that XID.
                removeOpenTransaction(xid);
                recordMinedTransaction(incomingTransaction);
                // A commit of an XID with no queued rows, for example because every row was
                // filtered out, does not return and scanning continues.
                if (currentQueue != null) {
                    log.debug("Commit XID {}", xid);
                    return true;
                }
                
            } else if (type == 36) {
                // rollback
                XidDataQueue removeQueue = dataQueues.remove(xid);
                removeOpenTransaction(xid);
                recordMinedTransaction(incomingTransaction);
                if (removeQueue != null) {
                    log.debug("Rollback XID {}", xid);
                    // Discards the queued rows of the rolled-back XID.
                    removeQueue.destroy();
                }
                
            } else { 
                // The sync condition test below builds a full Data record via toData. Because of
                // this, a row that reaches that test is also saved for savepoint handling.
                LogTrigger logTrigger = logTriggerMap.get(row.getQualifiedTableName());
                if (logTrigger == null) {
                    log.debug("Ignoring table {} because it is not configured for capture", row.getQualifiedTableName());
                } else if (!logTrigger.matchesDmlType(row.getEventType())) {
                    log.debug("Ignoring {} event for table {} because it is not configured for capture", row.getEventType(), row.getQualifiedTableName());
                } else if (incomingTransaction != null && !logTrigger.getTrigger().isSyncOnIncomingBatch()) {
                    // Loopback prevention
                    log.debug("Loopback prevention for transaction {} from source node {}", xid, incomingTransaction.getSourceNodeId());
                } else if (logTrigger.hasSyncCondition(toDataEventType(row.getEventType())) &&
                        !logTrigger.isSyncConditionMet(toData(row))) {
                    log.debug("Ignoring {} event for table {} because it doesn't meet the sync condition", row.getEventType(), row.getQualifiedTableName());
                } else {
                    // Queue the row under its XID until a commit or rollback is seen
                    uncommittedCount++;
                    queueRow(xid, row);
                }
            }
            // Logs progress at most about once a minute. ts is reset after each log line but
            // startTime is not, so the reported seconds are the total time of this call.
            long logTs = System.currentTimeMillis() - ts;
            if (logTs > 60000) {
                log.info("Scanning to find committed data has been processing for {} seconds and {} total rows with {} matching rows", 
                        (System.currentTimeMillis()-startTime)/1000, dataCount, uncommittedCount);
                ts = System.currentTimeMillis();
            }
        }

        return false;
    }

    /**
     * Removes only the first marker with this XID, and only when a marker list has been set.
     */
    private void removeOpenTransaction(String xid) {
        if (openTransactions != null) {
            Iterator<OpenTransaction> it = openTransactions.iterator();
            OpenTransaction openTransaction;
            while (it.hasNext()) {
                openTransaction = it.next();
                if (openTransaction.getTransactionId().equals(xid)) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Creates the XID's queue on its first row and then appends rows in the order they are read.
     */
    protected void queueRow(String xid, DataObject row) {
        XidDataQueue dataQueue = dataQueues.get(xid);
        if (dataQueue == null) {
            dataQueue = new XidDataQueue(symmetricEngine.getStagingManager(), xid, xidQueueThreshold);
            dataQueues.put(xid, dataQueue);
        }
        dataQueue.appendData(row);
    }

    /**
     * Null is ignored, so only transactions found in the incoming map are recorded.
     */
    protected void recordMinedTransaction(IncomingTransaction incomingTransaction) {
        if (incomingTransaction != null) {
            incomingMinedTransactionIds.add(incomingTransaction.getTransactionId());
        }
    }
    
    /**
     * Takes one row per call from currentQueue. When that empties the queue, the saved row changes
     * are cleared and the queue is destroyed, so the next hasData reads further. Returns null when
     * there is no current queue or it was already empty.
     */
    @Override
    public Data readData() {
        Data data = null;
        if (currentQueue != null) {
            if (currentQueue.size() > 0) {
                data = toData(currentQueue.takeRequired());
            }
            if (currentQueue.size() == 0) {
                savedDataObjects.clear();
                currentQueue.destroy();
                currentQueue = null;   
            }
        }
        return data;
    }
    
    /**
     * Maps reader codes 1, 3 and 2 to insert, update and delete; any other code, such as a commit
     * or rollback, throws.
     */
    private DataEventType toDataEventType(int type) {
        DataEventType eventType;
        
        if (type == 1) {
            eventType = DataEventType.INSERT;
        } else if (type == 3) {
            eventType = DataEventType.UPDATE;
        } else if (type == 2) {
            eventType = DataEventType.DELETE;
        } else {
            throw new NotImplementedException("Event type of " + type + " is not supported");
        }
        return eventType;
    }
    
    /**
     * Expects the row's data to hold idData and rowData maps, plus oldData for anything other than
     * an insert. When no log trigger exists for the table, only the event type, table, transaction
     * and source node are set.
     */
    protected Data toData(DataObject dataObject) {
        String transactionId = dataObject.getTransactionId();
        String tableName = dataObject.getCollectionName();
        DataEventType eventType = null;
        
        int type = dataObject.getEventType();
        
        eventType = toDataEventType(type);
        Map<String,JsonValue2> map = dataObject.getData().getObject();
        Map<String,JsonValue2> pkData = map.get("idData").getObject();
        Map<String, JsonValue2> rowData = map.get("rowData").getObject();
        Map<String, JsonValue2> oldData = null;
        if (!eventType.equals(DataEventType.INSERT)) {
            oldData = map.get("oldData").getObject();
        }

        Data data = new Data();
        data.setDataEventType(eventType);
        data.setTableName(tableName);
        data.setTransactionId(transactionId);
        data.setSourceNodeId(dataObject.getHeader("sourceNodeId"));
        
        LogTrigger logTrigger = logTriggerMap.get(dataObject.getQualifiedTableName());
        if (logTrigger != null) {
            // A positive savepoint rollback marker swaps in data from the saved change with the
            // same row id. The key comes from that change, the row is merged with its row values,
            // and the old data becomes its row values.
            if (dataObject.getSavepointRollback() > 0) {
                log.debug("Handling rollback of savepoint");
                // Take the key and row data from the originally captured change of this row
                pkData = getOriginalPkData(dataObject);
                rowData = mergeOriginalRowData(dataObject);
                oldData = getOriginalOldData(dataObject);
            } else {
                // Remember this change so a later savepoint rollback of the row can use it
                saveDataObject(dataObject);
            }
         
            TriggerHistory triggerHistory = logTrigger.getTriggerHistory();
            Trigger trigger = logTrigger.getTrigger();
            data.setChannelId(trigger.getChannelId());
            // Wildcarded or expanded triggers keep the table name from the log row; all others use
            // the history's source table name.
            if (!trigger.isSourceWildCarded() && !trigger.isSourceTableNameExpanded()) {
                data.setTableName(triggerHistory.getSourceTableName());
            }
            data.setTriggerHistory(triggerHistory);
            // Values are ordered by the history's parsed column names, and key values by its key
            // column names.
            data.putParsedData("rowData", toColumnValues(rowData, triggerHistory.getParsedColumnNames()));
            data.putParsedData("oldData", toColumnValues(oldData, triggerHistory.getParsedColumnNames()));
            data.putParsedData("pkData", toColumnValues(pkData, triggerHistory.getParsedPkColumnNames()));
        }
        return data;
    }

    /**
     * Returns null when no change was saved for this row id.
     */
    private Map<String,JsonValue2> getOriginalPkData(DataObject dataObject) {
        DataObject originalDataObject = savedDataObjects.get(dataObject.getRowid());
        Map<String,JsonValue2> pkData = null;
        if (originalDataObject != null) {
            Map<String,JsonValue2> map = originalDataObject.getData().getObject();
            if (map != null) {
                pkData = map.get("idData").getObject();
            }
        }
        log.debug("Found pkData: " + pkData);
        return pkData;
    }

    private void saveDataObject(DataObject dataObject) {
        savedDataObjects.put(dataObject.getRowid(), dataObject);
    }

    /**
     * Returns null for a delete or when no change was saved for the row id. Columns in the new row
     * take precedence, and only missing ones are copied from the saved row. For example, a new row
     * of {A:5} and a saved row of {A:1,B:2} give {A:5,B:2}.
     */
    private Map<String,JsonValue2> mergeOriginalRowData(DataObject dataObject) {
        Map<String,JsonValue2> rowData = null;
       
        if (toDataEventType(dataObject.getEventType()) != DataEventType.DELETE) {
            Map<String,JsonValue2> originalRowData = null;
            DataObject originalDataObject = savedDataObjects.get(dataObject.getRowid());
            if (originalDataObject != null) {
                Map<String,JsonValue2> map = dataObject.getData().getObject();
                if (map != null) {
                    rowData = map.get("rowData").getObject();
                    Map<String,JsonValue2> originalMap = originalDataObject.getData().getObject();
                    if (originalMap != null) {
                        originalRowData = originalMap.get("rowData").getObject();
                        if (originalRowData != null) {
                            // fill in missing columns with previously captured values.
                            for (Map.Entry<String,JsonValue2> s: originalRowData.entrySet()) {
                                if (!rowData.containsKey(s.getKey())) {
                                    rowData.put(s.getKey(), s.getValue());
                                }
                            }
                        }
                    }
                }
            }
            log.debug("originalRowData: " + originalRowData + " rowData: " + rowData);
        }
        
        return rowData;
    }

    /**
     * Uses the saved change's rowData, not its oldData, as the old values. In the example above,
     * the old data becomes {A:1,B:2}.
     */
    private Map<String,JsonValue2> getOriginalOldData(DataObject dataObject) {
        Map<String,JsonValue2> oldData = null;
        DataObject originalDataObject = savedDataObjects.get(dataObject.getRowid());
        if (originalDataObject != null) {
            Map<String,JsonValue2> originalMap = originalDataObject.getData().getObject();
            if (originalMap != null) {
                oldData = originalMap.get("rowData").getObject();
            }
        }
        return oldData;
    }
    
    /**
     * Returns one value per column name, in order, with null for absent columns; a null or empty
     * map gives an empty array. In base64 mode, hex values are decoded and re-encoded, so hex 4869
     * becomes SGk=. Invalid hex is rethrown wrapped in a RuntimeException.
     */
    protected String[] toColumnValues(Map<String, JsonValue2> data, String[] columnNames) {
        ArrayList<String> list = new ArrayList<String>(columnNames.length);
        if (data != null && data.size() > 0) {
            for (String columnName : columnNames) {
                JsonValue2 element = data.get(columnName);
                String value = (element == null) ? null : element.toString();
                if (base64Binary && element != null && element instanceof HexValue && value != null) {
                    try {
                        value = new String(org.apache.commons.codec.binary.Base64.encodeBase64(Hex.decodeHex(value)));
                    } catch (DecoderException e) {
                        throw new RuntimeException(e);
                    }
                }
                list.add(value);
            }
        }        
        return list.toArray(new String[list.size()]);
    }

    /**
     * The list is null after recoverOpenTransactions has consumed it, and in that case it is
     * rebuilt from the pending queues.
     */
    @Override
    public Collection<OpenTransaction> getOpenTransactions() {
    	// rebuild open transactions from the pending queues
        if (openTransactions == null) {
            rebuildOpenTransactions();
        }
    	return openTransactions;
    }
    
    /**
     * Each pending XID becomes a marker holding the data id of the row that peekData returns, and
     * recovery later uses these ids to choose where to re-read from.
     */
    protected void rebuildOpenTransactions() {
    	openTransactions = new ArrayList<>();
        for (Map.Entry<String, XidDataQueue> entry : dataQueues.entrySet()) {
        	String xid = entry.getKey();
        	long dataId = entry.getValue().peekData().getDataId();
    		openTransactions.add(new OpenTransaction(xid, dataId));
        }
    }

    /**
     * Runs only when markers were set and no queues are held in memory. A marker's staged queue is
     * reopened when possible. The remaining XIDs are recovered by re-reading the log from their
     * smallest start id to one before the normal start, queueing their rows and applying their
     * commits and rollbacks. The marker list is set to null afterwards.
     */
    protected void recoverOpenTransactions() {
        Set<String> xidsToRecover = new HashSet<>();
        long minStartId = 0;
        if (openTransactions != null && dataQueues.size() == 0) {
            for (OpenTransaction marker : openTransactions) {
                XidDataQueue dataQueue = null;
                // With a threshold of -1 no staged queue is reopened, so every marker is re-read
                // from the log.
                if (xidQueueThreshold != -1) {
                    dataQueue = XidDataQueue.open(symmetricEngine.getStagingManager(), marker.getTransactionId());
                }
                if (dataQueue != null) {
                    dataQueues.put(marker.getTransactionId(), dataQueue);
                    xidsToRecover.remove(marker.getTransactionId());
                } else {
                    // A minStartId of 0 means unset; for example, markers starting at 500 and 300
                    // give 300.
                    if (marker.getStartId() < minStartId || minStartId == 0) {
                        minStartId = marker.getStartId();
                    }
                    xidsToRecover.add(marker.getTransactionId());
                }
            }
            
            openTransactions = null;
        }
        
        if (xidsToRecover.size() > 0) {
        	long ts = System.currentTimeMillis();
        	if (log.isDebugEnabled()) {
        		log.debug("Loading {} open XIDs: {}", xidsToRecover.size(), OpenTransaction.joinMarkersForLog(xidsToRecover));
        	}
            long originalStartId = logQuery.getStartScn();
            long originalEndId = logQuery.getEndScn();
            logQuery.setStartScn(minStartId);
            // Ends one before the normal start so the main read does not repeat these rows. For
            // example, with a normal start of 1000 the recovery range becomes 300..999.
            logQuery.setEndScn(originalStartId-1);
            try {
                miner.open();
                
                DataObject row = null;
                while ((row = miner.nextRow()) != null) {
                    String xid = row.getTransactionId();
                    if (xidsToRecover.contains(xid)) {
                        if (row.isDataChange()) {
                            queueRow(xid, row);
                        } else {
                            int type = row.getEventType();
                            if (type == 7) {
                                // Only the first committed XID found becomes currentQueue; later
                                // committed XIDs stay in dataQueues.
                                if (currentQueue == null) {
                                    currentQueue = dataQueues.remove(xid);
                                    if (currentQueue != null) {
                                        log.debug("Loading committed XID {}", xid);
                                    }
                                }
                            } else if (type == 36) {
                                XidDataQueue removeQueue = dataQueues.remove(xid);
                                if (removeQueue != null) {
                                    removeQueue.destroy();
                                }
                            }
                        }
                    }
                }
                // Restarts the reader after the recovery pass.
                miner.start();
                log.debug("Loading open XIDs took {} ms", System.currentTimeMillis() - ts);
            } catch (Exception e) {
                // Only fail when the recovery range was valid; otherwise just warn
                if (logQuery.getStartScn() <= logQuery.getEndScn()) {
                	throw new RuntimeException(e);
            	} else {
            		// An empty range only produces a warning. For example, a marker starting at
            		// 1000 with a normal start of 1000 gives the range 1000..999.
            		log.warn("Failed to recover {} open XIDs: {}",
            				xidsToRecover.size(), OpenTransaction.joinMarkersForLog(xidsToRecover), e);
            	}
            }
            // Reached only when no exception was rethrown, and restores the caller's range for
            // normal reads.
            logQuery.setStartScn(originalStartId);
            logQuery.setEndScn(originalEndId);
        }
    }

    /**
     * A non-empty current queue and all pending queues only have their streams closed, so their
     * rows are kept. The reader is stopped and markers are rebuilt from dataQueues, which a later
     * open can recover. currentId is reset so that getCurrentId asks the reader again.
     */
    @Override
    public void close() {
        currentId = 0;
        if (currentQueue != null) {
            if (this.currentQueue.size() == 0) {
                this.currentQueue.destroy();
                this.currentQueue = null;
            } else {
                this.currentQueue.closeStreams();
            }
        }
        for (XidDataQueue dataQueue : dataQueues.values()) {
            dataQueue.closeStreams();
        }
        miner.stop();
        rebuildOpenTransactions();
    }

    @Override
    public boolean isWaitsForCommit() {
        return false;
    }
    
    /**
     * True, so the caller supplies the incoming transaction map that hasData uses to tag and
     * filter rows.
     */
    @Override
    public boolean needsIncomingTransactions() {
        return true; 
    }

    @Override
    public void setIncomingTransactions(Map<String, IncomingTransaction> incomingTransactions) {
        this.incomingTransactions = incomingTransactions;
    }

    /**
     * Returns the live set, whose ids accumulate and are never cleared in this code.
     */
    @Override
    public Set<String> getIncomingMinedTransactionIds() {
        return incomingMinedTransactionIds;
    }

	@Override
	public void setTransaction(ISqlTransaction transaction) {
	}
}
