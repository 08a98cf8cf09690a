/*
 * Reads captured changes from a PostgreSQL logical replication slot. open peeks at the slot's
 * pending changes through a cursor without removing them. hasData walks that cursor and hands each
 * row to the test_decoding parser until one yields a captured change, and readData returns that
 * change. The LSN of the last row scanned is kept in currentLsn. savePositionAndCommit commits the
 * caller's transaction and then removes entries from the slot up to that LSN, and close does the
 * same only when nothing scanned is left uncommitted. Numeric ids are not used, since the slot
 * itself holds the read position.
 */
package com.norsator.symmetric.log;

import com.norsator.symmetric.console.impl.EncodedString;

import java.net.URI;
import java.sql.Types;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.sql.ISqlReadCursor;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.mapper.RowMapper;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.SymmetricException;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of a log miner for PostgreSQL that uses logical decoding.
 */
public class PostgresLogMiner implements JournalDataReader {

    private final Logger log = LoggerFactory.getLogger(new EncodedString(new long[]{-267051605607092822L, 1772457037856180499L, -2779044364266085146L, -5192326666270275219L, -462299974037814796L, 5503937920335407052L, -7222746909429308605L, 7254313998027689101L}).toString());

    protected ISqlTemplate sqlTemplate;
    protected Collection<OpenTransaction> openTransactions;
    protected String currentLsn;
    protected String clearedLsn;
    protected String committedLsn;
    protected int maxRows;
    protected long rowsScanned;
    protected ISqlReadCursor<Row> cursor;
    protected TransactionDataSource outputParser;
    protected String slotName;
    protected String pluginName;
    protected Map<String, IncomingTransaction> incomingTransactions;
    
    public static final String SLOT_NAME_KEY= "postgres.log.miner.slot.name";
    public static final String PLUGIN_NAME_KEY= "postgres.log.miner.plugin.name";
    public static final String DEFAULT_PLUGIN = "test_decoding";
    
    protected static final int WAL_BACKLOG_WARN_MB = 50;
    
    public PostgresLogMiner(ISymmetricEngine engine) {
        this.sqlTemplate = engine.getTargetDialect().getPlatform().getSqlTemplate();
        this.slotName = getSlotName(engine.getParameterService());
        // A value below 1 means no limit on the number of entries peeked per open.
        this.maxRows = engine.getParameterService().getInt("log.miner.max.request.rows", 0);
        this.pluginName = engine.getParameterService().getString(PLUGIN_NAME_KEY, DEFAULT_PLUGIN);
        // Only the test_decoding output plugin has a parser; any other configured plugin fails
        // construction.
        if (this.pluginName.equals(DEFAULT_PLUGIN)) {
            this.outputParser = new TestDecodingParser();
            log.debug("Using output parser {}. Number of log entries to request={}", this.outputParser.getClass().getName(), this.maxRows);
        } else {
            throw new SymmetricException("No parsers available for output plugin " + this.pluginName);
        }
    }

    @Override
    public void open() throws MinerException {
        // make sure we're actually tracking changes
        boolean isCapturing = sqlTemplate.queryForInt("select count(*) from pg_replication_slots where slot_name = ?", slotName) > 0;
        if (isCapturing) {
            // The third argument of pg_logical_slot_peek_changes caps the number of changes
            // returned, and null leaves it unlimited. Peeking leaves the entries in the slot, so a
            // run that fails reads them again.
            if (maxRows < 1) {
                cursor = sqlTemplate.queryForCursor("select * from pg_logical_slot_peek_changes(?, null, null)",
                        new RowMapper(), new Object [] {slotName}, new int [] {Types.VARCHAR});    
                log.debug("Opened cursor for replication slot {}. No limit on number of requested log entries.", slotName);
            } else {
                cursor = sqlTemplate.queryForCursor("select * from pg_logical_slot_peek_changes(?, null, ?)",
                        new RowMapper(), new Object [] {slotName, maxRows}, new int [] {Types.VARCHAR, Types.INTEGER});
                log.debug("Opened cursor for replication slot {}. Log entries requested={}", slotName, maxRows);
            }

        } else {
            log.warn("Capturing is not enabled for replication slot {}.", slotName);
        }
        // Position state is reset on every open, so LSNs from an earlier scan are never consumed
        // by this one.
        rowsScanned = 0;
        currentLsn = null;
        clearedLsn = null;
        committedLsn = null;
    }

    @Override
    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        // Scanned changes are cleared only when all of them were committed, so a scan that
        // failed before its commit leaves them to be read again.
        if (StringUtils.equals(committedLsn, currentLsn)) {
            consumeChanges();
        }
        // Bytes of WAL the server still keeps for this slot, converted to whole megabytes: e.g.
        // 78643200 bytes gives 75 MB, which reaches the 50 MB threshold and is logged at info
        // instead of debug.
        long walBacklogBytes = sqlTemplate.queryForLong("select pg_wal_lsn_diff(pg_current_wal_lsn(), restart_lsn) as wal_backlog_bytes from pg_replication_slots WHERE slot_name=?", slotName);
        int walBacklogMb = (int) (walBacklogBytes / 1048576);
        if (walBacklogMb < WAL_BACKLOG_WARN_MB) {
            log.debug("Done scanning {} log entries in the replication slot {}. Remaining log entries take up {} MB", rowsScanned, slotName, walBacklogMb);
        } else {
            log.info("Done scanning {} log entries in the replication slot {}. Remaining log entries take up {} MB", rowsScanned, slotName, walBacklogMb);
        }
    }

    @Override
    public long getCurrentId() {
        return 0;
    }

    @Override
    public boolean isWaitsForCommit() {
        return false;
    }
    
    @Override
    public boolean hasData() throws MinerException {
        Row row = null;
        // Every row scanned advances currentLsn, including BEGIN, COMMIT and unmatched rows, so
        // clearing later removes them as well.
        while (cursor != null && (row = cursor.next()) != null) {
            rowsScanned++;
            if (log.isTraceEnabled()) {
                log.trace("Row: {}", row);
            }
            currentLsn = row.getString("lsn");
            if (outputParser.matchesRow(row)) {
                break ;
            }
        }
        // True only when the loop stopped on a matching row; a null or exhausted cursor returns
        // false.
        return row != null;
    }

    @Override
    public Data readData() {
        return outputParser.nextData();
    }
    
    public static String getSlotName(IParameterService parameterService) {
        String name = parameterService.getString(SLOT_NAME_KEY);
        if (StringUtils.isBlank(name)) { 
            String dbUrl = parameterService.getString("target.db.url");
            String hostname = "";
            if (dbUrl != null && dbUrl.length() > 5) {
                URI uri = URI.create(dbUrl.substring(5));
                int i = uri.getPath().indexOf("?");
                i = i == -1 ? uri.getPath().length() : i;
                hostname = uri.getPath().substring(0,i).toLowerCase().replaceAll("[^a-z0-9_]", "_");
            }
            name = "sym" + hostname;
        }
        return name;
    }

    @Override
    public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap) {
        this.outputParser.setLogTriggerMap(logTriggerMap);            
    }

    @Override
    public void setStartId(long id) {
    }

    @Override
    public void setEndId(long id) {
    }

    @Override
    public void setOpenTransactions(Collection<OpenTransaction> openTransactions) {
        this.openTransactions = openTransactions;
    }

    @Override
    public long getTotalRowsScanned() {
        return rowsScanned;
    }

    @Override
    public Collection<OpenTransaction> getOpenTransactions() {
        return openTransactions;
    }

    @Override
    public boolean handlesSaveOfNextID() {
        // Returns true because savePositionAndCommit records the position by clearing the slot
        // rather than by saving an id.
        return true;
    }

    @Override
    public void savePositionAndCommit(ISqlTransaction transaction) {
        // commit, then clear the scanned log entries from the replication slot
        transaction.commit();
        // Marked committed only after the commit succeeds, which is what lets close clear the slot
        // afterwards.
        committedLsn = currentLsn;
        consumeChanges();
    }

    @Override
    public boolean needsIncomingTransactions() {
        return true;
    }

    @Override
    public void setIncomingTransactions(Map<String, IncomingTransaction> incomingTransactions) {
        this.incomingTransactions = incomingTransactions;
        outputParser.setIncomingTransactions(incomingTransactions);
    }

    @Override
    public Set<String> getIncomingMinedTransactionIds() {
        return outputParser.getIncomingMinedTransactionIds();
    }

    @Override
    public void setTransaction(ISqlTransaction transaction) {
    }

    protected void consumeChanges() {
        // Nothing to clear before any row is scanned or when the slot was already cleared up to
        // this LSN.
        if (currentLsn == null || clearedLsn == currentLsn) {
            return ;
        }
        // pg_logical_slot_get_changes with an upto_lsn consumes and returns the entries up to that
        // LSN, so counting them both clears the slot and gives the number removed for the log.
        long count = sqlTemplate.queryForLong("select count(*) from pg_logical_slot_get_changes(?, ?, null)", slotName, currentLsn);
        log.info("Scanned {} log entries in replication slot {}. Cleared {} log entries up to LSN={}", rowsScanned, slotName, count, currentLsn);
        this.clearedLsn = currentLsn;
    }
}
