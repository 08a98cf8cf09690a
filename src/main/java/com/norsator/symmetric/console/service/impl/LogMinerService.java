/*
 * Runs a log-mining job: a platform-specific JournalDataReader reads captured changes between a
 * saved start id and the current id, and a LogMinerCallback writes them. The read position and the
 * open-transaction markers are saved to the context store in the same SQL transaction as the
 * written data. mineData takes the cluster lock unless forced. mineDataForTables then sets up the
 * range, streams rows and flushes at transaction boundaries, and savePositionAndCommit persists
 * the progress. The reader is cached in the miner field and rebuilt after a failure or when the
 * cluster lock shows a change of server. As an incoming-batch listener, the class records the
 * target transaction ids of applied batches in a map it shares with the reader, and it persists
 * that map.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.impl.EncodedString;
import com.norsator.symmetric.console.impl.SingleStoreDatabasePlatform;
import com.norsator.symmetric.console.impl.SingleStoreLogMiner;
import com.norsator.symmetric.db.cosmos.CosmosChangeFeedLogMiner;
import com.norsator.symmetric.db.cosmos.CosmosPlatform;
import com.norsator.symmetric.db.mongo.MongoChangeStreamReader;
import com.norsator.symmetric.db.mongo.MongoPlatform;
import com.norsator.symmetric.db.snowflake.SnowflakeDatabasePlatform;
import com.norsator.symmetric.log.IncomingTransaction;
import com.norsator.symmetric.log.JournalDataReader;
import com.norsator.symmetric.log.LogMinerCallback;
import com.norsator.symmetric.log.LogMinerWriter;
import com.norsator.symmetric.log.LogTrigger;
import com.norsator.symmetric.log.MinerException;
import com.norsator.symmetric.log.MsSqlChangeTableMiner;
import com.norsator.symmetric.log.OpenTransaction;
import com.norsator.symmetric.log.PgCopyDataWriter;
import com.norsator.symmetric.log.PostgresLogMiner;
import com.norsator.symmetric.log.ReplicationSlotManager;
import com.norsator.symmetric.log.StreamChangeDataReader;
import com.norsator.symmetric.log.TimeBasedMiner;
import com.norsator.symmetric.log.ChangeTrackingTriggerListener;
import com.norsator.symmetric.log.TransactionMiner;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.mssql.MsSql2008DatabasePlatform;
import org.norsator.db.platform.postgresql.PostgreSqlDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.JdbcSqlTemplate;
import org.norsator.db.sql.JdbcSqlTransaction;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.db.mariadb.MariaDBSymmetricDialect;
import org.norsator.symmetric.db.mysql.MySqlSymmetricDialect;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfoKey;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.IIncomingBatchListener;
import org.norsator.symmetric.service.ILogMinerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogMinerService implements IBuiltInExtensionPoint, ISymmetricEngineAware,
        IIncomingBatchListener, ILogMinerService {

    private final Logger log = LoggerFactory
            .getLogger(new EncodedString(new long[]{-2718665930066417092L, 3962765473865876724L, 6508867197005074990L, -3558938335506093162L, 1968799547531790172L, -2754740186739489470L, -4001349594152836165L, 8260493406960194840L, 525070168144122797L}).toString());

    /**
     * Key under which batchStarted stores the target transaction id for batchCommitted to read
     * back from the same DataContext.
     */
    private static final String XID = "xid";

    protected ISymmetricEngine engine;

    /**
     * Volatile because isInterestedInBatches reads it outside the synchronized getLogMiner. After
     * errors it is set to null so the next run builds a fresh reader.
     */
    protected volatile JournalDataReader miner;

    /**
     * True only when setSymmetricEngine found the job enabled, load.only set, time-based capture
     * off, and the incoming-transactions parameter on.
     */
    protected boolean useIncomingBatches;

    /**
     * Keyed by target transaction id. It is concurrent because batchCommitted adds entries while
     * savePositionAndCommit removes mined ids, and getLogMiner hands this same map to the reader.
     */
    protected Map<String, IncomingTransaction> incomingTransactions = new ConcurrentHashMap<String, IncomingTransaction>();

    /**
     * Returns -1 when there is no node identity or the lock is not obtained. On an exception it
     * also returns -1, because the assignment never happens; the exception is swallowed and the
     * cached reader is dropped. With force true, the lock is neither taken nor released.
     */
    public long mineData(boolean force) {
        long dataCount = -1;
        Node identity = engine.getNodeService().findIdentity();
        if (identity != null && (force || engine.getClusterService().lock("Log Miner"))) {
            ProcessInfo processInfo = engine.getStatisticManager()
                    .newProcessInfo(new ProcessInfoKey(identity.getNodeId(), null, ProcessType.LOG_MINER_JOB));
            processInfo.setStatus(ProcessInfo.ProcessStatus.PROCESSING);
            try {
                long ts = System.currentTimeMillis();
                dataCount = mineDataForTables(processInfo);
                ts = System.currentTimeMillis() - ts;
                // Logs only when something was mined or the run took longer than 30 seconds, which
                // keeps idle polling quiet.
                if (dataCount > 0 || ts > 30000) {
                    log.info("Mined {} data events in {} ms", dataCount, ts);
                }
                processInfo.setStatus(ProcessInfo.ProcessStatus.OK);
            } catch (Exception e) {
                miner = null;
                processInfo.setStatus(ProcessInfo.ProcessStatus.ERROR);
            } finally {
                if (!force) {
                    engine.getClusterService().unlock("Log Miner");
                }
            }
        }
        return dataCount;
    }

    /**
     * The returned count includes rows that are skipped for lacking trigger history. A
     * MinerException rolls back and returns the count so far. Any other exception rolls back,
     * rethrows, and clears the cached reader.
     */
    protected long mineDataForTables(ProcessInfo processInfo) {
        JdbcSqlTransaction transaction = null;
        JournalDataReader miner = null;
        LogMinerCallback writer = getLogMinerWriter();
        // Flushing happens only at a transaction boundary, so the uncommitted count can exceed
        // this size while one long transaction is still being read.
        int maxNumberOfEventsBeforeFlush = engine.getParameterService()
                .getInt("log.miner.flush.commit.size");
        long ts = System.currentTimeMillis();
        long startTime = ts;
        long dataCount = 0;
        long uncommittedCount = 0;
        boolean isError = false;
        try {
            miner = getLogMiner();
            miner.setLogTriggerMap(getLogTriggerMap());
            // The batch size comes from the bulk loader setting, so writes go out in batches of
            // that size within the shared transaction.
            transaction = (JdbcSqlTransaction) engine.getSqlTemplate().startSqlTransaction();
            if (transaction != null) {
                transaction.setInBatchMode(true);
                transaction.setBatchSize(((JdbcSqlTemplate) engine.getSqlTemplate()).getSettings()
                        .getBatchBulkLoaderSize());
            }
            miner.setTransaction(transaction);

            Collection<OpenTransaction> openTransactions = miner.getOpenTransactions();

            if (log.isDebugEnabled() && openTransactions != null && openTransactions.size() > 0) {
                log.debug("Tracking {} open XIDs: {}", openTransactions.size(),
                        OpenTransaction.joinMarkersForLog(openTransactions));
            }

            if (log.isDebugEnabled() && incomingTransactions != null
                    && incomingTransactions.size() > 0) {
                log.debug("Tracking {} incoming XIDs: {}", incomingTransactions.size(),
                        IncomingTransaction.joinIncomingForLog(
                                incomingTransactions.values()));
            }

            // A stored value of 0 means no position was saved. Readers that persist their own
            // position skip this lookup and keep startId at 0.
            long startId = 0, endId;
            if (!miner.handlesSaveOfNextID()) {
                startId = engine.getContextService().getLong("log.miner.next.id");
                log.debug("Obtained a start ID {} from sym_context", startId);
            }

            endId = miner.getCurrentId();

            // Example with endId 100: startId 0 becomes 100 with no error. A startId of 103 is
            // more than endId + 2, so it is logged as an error and reset to 100. A startId of 101
            // or 102 returns without reading. Any startId up to 100 is mined.
            if (startId == 0 || startId > endId + 2) {
                if (startId != 0) {
                    log.error(
                            "Decreasing the next ID from {} to {} because it's greater than the current ID of {}",
                            startId, endId, endId);
                }
                startId = endId;
                // Saving the reset right away means it persists even if the mining that follows
                // fails.
                savePositionAndCommit(transaction, startId, miner.getOpenTransactions());
            } else if (startId > endId) {
                // startId is ahead of the current ID, so nothing new
                // has arrived yet
                log.debug("The next ID {} has not arrived yet, since current ID is {}", startId,
                        endId);
                return dataCount;
            }

            miner.setStartId(startId);
            miner.setEndId(endId);

            log.debug("Opening miner with start ID {} and end ID {}", startId, endId);
            miner.open();

            String lastTransactionId = null;
            long lastId = 0;

            Set<String> noLongerValidTables = new HashSet<String>();
            while (miner.hasData()) {
                Data data = miner.readData();
                dataCount++;

                // A boundary is a change of transaction id from the previous row. The first row is
                // never a boundary, so a flush never splits one source transaction.
                boolean isTransactionBoundary = lastTransactionId != null
                        && !lastTransactionId.equals(data.getTransactionId());

                processInfo.setCurrentTableName(data.getTableName());
                processInfo.incrementCurrentDataCount();

                if (uncommittedCount >= maxNumberOfEventsBeforeFlush && isTransactionBoundary) {
                    /*
                     * Notice that we use the lastId here instead of the current
                     * id because the current one may be for the current row
                     * that is getting processed.
                     */
                    writer.onTransactionEnd(transaction);
                    // Example with lastId 57: a reader that waits for commit saves 57, and any
                    // other reader saves 58. Either way the current row, which is not yet written,
                    // is not skipped on restart.
                    savePositionAndCommit(transaction,
                            miner.isWaitsForCommit() ? lastId : lastId + 1,
                            miner.getOpenTransactions());
                    uncommittedCount = 0;
                }

                // Rows without trigger history are counted but not written. The warning is logged
                // once per table per run.
                if (data.getTriggerHistory() != null) {
                    writer.onData(transaction, data);
                    uncommittedCount++;
                } else {
                    String tableName = data.getTableName();
                    if (!noLongerValidTables.contains(tableName)) {
                        log.warn("Skipping data for table {} that is no longer configured to sync",
                                tableName);
                        noLongerValidTables.add(tableName);
                    }
                }

                lastTransactionId = data.getTransactionId();
                // Taken after readData, so it holds the reader's id for the row just handled.
                lastId = miner.getCurrentId();

                long logTs = System.currentTimeMillis() - ts;
                // Once a minute the cluster lock is refreshed, so a long run keeps it, and a
                // progress line is logged.
                if (logTs > 60000) {
                    engine.getClusterService().refreshLock("Log Miner");
                    log.info(
                            "Mining log has been processing for {} seconds and {} total rows with {} matching rows",
                            (System.currentTimeMillis() - startTime) / 1000,
                            miner.getTotalRowsScanned(),
                            dataCount);
                    ts = System.currentTimeMillis();
                }
            }

            // A reader that waits for commit saves endId only if at least one row was read,
            // because lastId stays 0 otherwise. Other readers always save endId + 1, so the next
            // run starts after this range.
            writer.onTransactionEnd(transaction);
            if (miner.isWaitsForCommit()) {
                if (lastId != 0) {
                    savePositionAndCommit(transaction, endId, miner.getOpenTransactions());
                }
            } else {
                savePositionAndCommit(transaction, endId + 1, miner.getOpenTransactions());
            }
            log.debug("Closing miner with start ID {} and end ID {}", startId, endId);

        } catch (MinerException minerException) {
            log.info(minerException.getMessage());
            writer.onError(minerException);
            if (transaction != null)
                transaction.rollback();
            return dataCount;
        } catch (Exception exception) {
            isError = true;
            log.error("Failed to mine the log", exception);
            writer.onError(exception);
            if (transaction != null)
                transaction.rollback();
            throw exception;
        } finally {
            // The reader is always closed, but only non-miner errors clear the cached reader, so a
            // MinerException keeps it for the next run.
            if (miner != null) {
                miner.close();
            }
            if (isError) {
                this.miner = null;
            }
            if (transaction != null)
                transaction.close();
        }

        return dataCount;
    }

    /**
     * Works on the miner field rather than a local reader. When the reader persists its own
     * position, nextId and openTransactions are not used and the reader commits for itself.
     */
    protected void savePositionAndCommit(ISqlTransaction transaction, long nextId,
            Collection<OpenTransaction> openTransactions) {

        // Removes incoming transaction ids the reader has already met, clears its list of them,
        // and saves the rest in the same transaction as the position.
        if (useIncomingBatches
                && incomingTransactions.size() > 0
                && miner.getIncomingMinedTransactionIds().size() > 0) {
            // Cleanup the incoming transactions by removing those that have
            // already
            // been mined
            incomingTransactions.keySet().removeAll(miner.getIncomingMinedTransactionIds());
            miner.getIncomingMinedTransactionIds().clear();
            if (log.isDebugEnabled()) {
                log.debug("Saving {} incoming transactions: {}", incomingTransactions.size(),
                        IncomingTransaction.joinIncomingForLog(
                                incomingTransactions.values()));
            }
            engine.getContextService().save(transaction, "log.miner.incoming.transactions",
                    IncomingTransaction.serializeIncoming(incomingTransactions.values()));
        }

        if (miner.handlesSaveOfNextID()) {
            miner.savePositionAndCommit(transaction);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Saving position at ID {} with {} open XIDs: {}", nextId,
                        openTransactions.size(), OpenTransaction.joinMarkersForLog(openTransactions));
            }
            engine.getContextService().save(transaction, "log.miner.next.id",
                    String.valueOf(nextId));
            engine.getContextService().save(transaction, "log.miner.open.transactions",
                    OpenTransaction.serializeMarkers(openTransactions));
            transaction.commit();
        }
    }

    /**
     * Synchronized so that two threads cannot build readers at once. A rebuild happens when none
     * is cached, or when cluster locking is on and the lock's last locking server is null or
     * differs from the current one. Time-based capture is checked first and overrides the platform
     * checks. Mongo is tested on the target platform rather than on the dialect platform.
     * TransactionMiner is the fallback.
     */
    protected synchronized JournalDataReader getLogMiner() {
        Lock lock = null;
        if (engine.getParameterService().is("cluster.lock.enabled")) {
            lock = engine.getClusterService().findLocks().get("Log Miner");
        }
        if (miner == null || (lock != null
                && (lock.getLastLockingServerId() == null
                        || !lock.getLastLockingServerId().equals(lock.getLockingServerId())))) {
            IDatabasePlatform platform = engine.getTargetDialect().getPlatform();
            if (engine.getParameterService().is("time.based.capture")) {
                miner = new TimeBasedMiner(engine);
                log.debug("Time based miner used.");
            } else if (platform instanceof MsSql2008DatabasePlatform) {
                miner = new MsSqlChangeTableMiner(engine);
                log.debug("MsSqlTransactionMiner used.");
            } else if (engine.getTargetDialect().getTargetPlatform() instanceof MongoPlatform) {
                miner = new MongoChangeStreamReader(engine, engine.getParameterService());
                log.debug("MongoTransactionMiner used.");
            } else if (platform instanceof PostgreSqlDatabasePlatform) {
                miner = new PostgresLogMiner(engine);
                log.debug("PostgresTransactionMiner used.");
            } else if (platform instanceof CosmosPlatform) {
                miner = new CosmosChangeFeedLogMiner(engine);
                log.debug("CosmosTransactionMinder used.");
            } else if (platform instanceof SingleStoreDatabasePlatform) {
                miner = new SingleStoreLogMiner(engine);
                log.debug("SingleStoreTransactionMiner used.");
            }  else if (platform instanceof SnowflakeDatabasePlatform) {
                miner = new StreamChangeDataReader(engine);
                log.debug("SnowflakeTransactionMiner used.");
            } else {
                miner = new TransactionMiner(engine);
                log.debug("TransactionMiner used.");
            }
            // A new reader starts from the open-transaction markers saved by the last commit, so
            // transactions still open at that point are carried over.
            String openTransactions = engine.getContextService()
                    .getString("log.miner.open.transactions");
            miner.setOpenTransactions(OpenTransaction.parseMarkers(openTransactions));
            if (useIncomingBatches) {
                // putAll merges the saved set into the existing map instead of replacing it,
                // keeping entries that batchCommitted has already recorded.
                incomingTransactions.putAll(IncomingTransaction.parseIncoming(
                        engine.getContextService().getString("log.miner.incoming.transactions")));
                miner.setIncomingTransactions(incomingTransactions);
            }
        }
        return miner;
    }

    /**
     * Chosen from the engine's database platform, not the target dialect, and built anew on every
     * run.
     */
    protected LogMinerCallback getLogMinerWriter() {
        LogMinerCallback writer = null;
        IDatabasePlatform platform = engine.getDatabasePlatform();
        if (platform instanceof PostgreSqlDatabasePlatform) {
            writer = new PgCopyDataWriter(engine);
            log.debug("PostgresLogMinerWriter used.");
        } else {
            writer = new LogMinerWriter(engine);
            log.debug("LogMinerWriter used.");
        }
        return writer;
    }

    /**
     * Maps each fully qualified source table to its trigger and history. When metadata case is
     * ignored, a case-insensitive TreeMap lets keys match regardless of case. Tables starting with
     * the table prefix are skipped.
     */
    protected Map<String, LogTrigger> getLogTriggerMap() {
        Map<String, LogTrigger> map = null;
        if (engine.getParameterService().is("db.metadata.ignore.case")) {
            map = new TreeMap<String, LogTrigger>(String.CASE_INSENSITIVE_ORDER);
        } else {
            map = new HashMap<String, LogTrigger>();
        }
        String prefix = engine.getParameterService().getTablePrefix();
        List<TriggerHistory> histories = engine.getTriggerRouterService()
                .getActiveTriggerHistoriesFromCache();
        int userTableCount = 0;
        for (TriggerHistory history : histories) {
            if (!history.getSourceTableName().startsWith(prefix)) {
                Trigger trigger = engine.getTriggerRouterService()
                        .getTriggerById(history.getTriggerId(), false);
                if (trigger != null) {
                    String tableName = history.getSourceTableName();
                    String catalog = history.getSourceCatalogName();
                    // A blank catalog or schema is replaced with the platform default, so the key
                    // has the same form as the reader's fully qualified names.
                    if (StringUtils.isBlank(catalog)) {
                        catalog = engine.getTargetDialect().getPlatform().getDefaultCatalog();
                    }
                    String schema = history.getSourceSchemaName();
                    if (StringUtils.isBlank(schema)) {
                        schema = engine.getTargetDialect().getPlatform().getDefaultSchema();
                    }
                    String key = Table.getFullyQualifiedTableName(catalog, schema, tableName);
                    map.put(key, new LogTrigger(trigger, history));
                } else {
                    log.debug("Trigger ID '{}' from trigger history {} was not found",
                            history.getTriggerId(), history.getTriggerHistoryId());
                }
                // Counted even when the trigger is missing, so the debug line can show user tables
                // that have no log trigger.
                userTableCount++;
            }
        }

        log.debug("Found {} active trigger histories, {} user tables, {} log triggers",
                histories.size(), userTableCount, map.size());
        return map;
    }

    /**
     * May build and cache the reader as a side effect when none exists yet.
     */
    public boolean isInterestedInBatches() {
        if (!useIncomingBatches) {
            return false;
        }
        JournalDataReader current = miner;
        return (current != null ? current : getLogMiner()).needsIncomingTransactions();
    }

    public void batchStarted(DataContext context, ISymmetricDialect dialect) {
        String xid = null;
        String channelId = context.getBatch().getChannelId();
        // A null channel or any listed channel is ignored, and removing XID makes batchCommitted
        // do nothing for that batch.
        if (channelId != null && !channelId.equals("config")
                && !channelId.equals("filesync")
                && !channelId.equals("filesync_reload")
                && !channelId.equals("heartbeat")
                && !channelId.equals("monitor")
                && !channelId.equals("reload")
                && !channelId.equals("system")) {
            xid = dialect.getTargetDialect().getTransactionId(context.findTargetTransaction());
            context.put(XID, xid);
        } else {
            log.debug("Ignoring incoming transaction from channel {}", channelId);
            context.remove(XID);
        }
        
    }

    /**
     * MariaDB reads the transaction id again at commit time. MySQL compares the id taken before
     * and the id taken after with their prefixes stripped. For example, 41 and 42 are accepted and
     * 42 is kept, while a gap or a non-numeric id logs a warning and records nothing. Other
     * dialects keep the id from batchStarted. The context save here is made outside any SQL
     * transaction.
     */
    public void batchCommitted(DataContext context, ISymmetricDialect dialect) {
        String xid = (String) context.get(XID);
        if (xid != null) {
            if (engine.getTargetDialect() instanceof MariaDBSymmetricDialect) {
                xid = dialect.getTargetDialect()
                        .getTransactionId(context.findTargetTransaction());
            } else if (engine.getTargetDialect() instanceof MySqlSymmetricDialect) {
                String afterXid = massageMySqlXid(dialect.getTargetDialect()
                        .getTransactionId(context.findTargetTransaction()));
                try {
                    xid = massageMySqlXid(xid);
                    if (Long.parseLong(xid) + 1 != Long.parseLong(afterXid)) {
                        log.warn(
                                "Could not determine transaction ID because multiple executed IDs occurred from {} to {}",
                                xid, afterXid);
                        return;
                    }
                } catch (RuntimeException ex) {
                    log.warn("Could not determine transaction ID from {} to {} because {}", xid,
                            afterXid, ex.getClass().getName());
                    return;
                }
                xid = afterXid;
            }
            incomingTransactions.put(xid,
                    new IncomingTransaction(xid, context.getBatch().getSourceNodeId()));
            log.debug("Incoming transaction {} from node {} was observed", xid,
                    context.getBatch().getSourceNodeId());
            if (log.isDebugEnabled()) {
                log.debug("Saving {} incoming transactions: {}", incomingTransactions.size(),
                        IncomingTransaction.joinIncomingForLog(
                                incomingTransactions.values()));
            }
            engine.getContextService().save("log.miner.incoming.transactions",
                    IncomingTransaction.serializeIncoming(incomingTransactions.values()));
        }
    }

    /**
     * Strips the prefix up to and including the first dash from a MySQL
     * transaction id, leaving the part that is needed.
     */
    protected String massageMySqlXid(String xid) {
        // For example, "x-7" becomes "7", and a value with no dash comes back unchanged.
        int index = xid.indexOf("-");
        if (index != -1) {
            xid = xid.substring(index + 1);
        }
        return xid;
    }

    /**
     * The flag and the platform listener are set up only when the job is enabled, the node is
     * load-only, and capture is not time based. Otherwise useIncomingBatches stays false.
     */
    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        IDatabasePlatform platform = engine.getTargetDialect().getPlatform();
        if (engine.getParameterService().is("start.log.miner.job")
                && engine.getParameterService().is("load.only")
                && !engine.getParameterService().is("time.based.capture")) {

            this.useIncomingBatches = engine.getParameterService()
                    .is("log.miner.use.incoming.transactions");

            if (platform instanceof MsSql2008DatabasePlatform) {
                engine.getExtensionService().addExtensionPoint(new ChangeTrackingTriggerListener(engine));
            } else if (platform instanceof PostgreSqlDatabasePlatform) {
                engine.getExtensionService().addExtensionPoint(new ReplicationSlotManager(engine));
            }

        }
    }

}
