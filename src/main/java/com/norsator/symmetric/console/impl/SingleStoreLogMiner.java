/*
 * Mines SingleStore audit log files for changes. Each hasData call reads the files onward from the
 * saved file and line, parses insert, update and delete queries with JSqlParser, and stops at the
 * first one that isReplicatedTable accepts. readData then turns that statement, together with the
 * table, trigger history and channel left in fields, into one SQL-type Data. The position is
 * currentLogFile plus the count of lines consumed in nextId: open loads both from the context
 * service and savePositionAndCommit stores them, so calls run open, then hasData and readData
 * pairs, then savePositionAndCommit.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.log.IncomingTransaction;
import com.norsator.symmetric.log.JournalDataReader;
import com.norsator.symmetric.log.LogTrigger;
import com.norsator.symmetric.log.MinerException;
import com.norsator.symmetric.log.OpenTransaction;

import java.io.File;
import java.io.LineNumberReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates the functionality required to mine changes from SingleStore audit log files.
 */
public class SingleStoreLogMiner implements JournalDataReader {
    
    private final Logger logger = LoggerFactory.getLogger(SingleStoreLogMiner.class.getName());

    protected ISymmetricEngine engine;

    /**
     * Lines of currentLogFile already consumed, used as the skip count on the next read; each
     * continuation line counts separately, so the value matches physical lines.
     */
    protected int nextId = 1;
    
    protected File currentLogFile;
    
    /**
     * Statements logged under this user are ignored unless their trigger syncs on incoming batch.
     */
    protected String targetUser;
    
    protected File[] logFiles;
    
    /**
     * Resolved on the first getUnreadLogFiles call and reused afterwards; while resolution fails
     * it stays null and is tried again on the next call.
     */
    protected String auditLogDir;
    
    protected LineNumberReader reader;
        
    protected Statement currentStatement;
    
    /**
     * triggerHistory, table and channelId are set by isReplicatedTable for the statement just
     * found, and readData reads them.
     */
    protected TriggerHistory triggerHistory;
    
    protected Table table;
    
    protected String channelId;
    
    public SingleStoreLogMiner(ISymmetricEngine engine) {
        this.engine = engine;
    }

    /**
     * Position and table lookup come from the context service and the trigger router, so these
     * setters do nothing.
     */
    public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap) {
    }

    public void setStartId(long id) {
    }

    public void setEndId(long id) {
    }

    public void setOpenTransactions(Collection<OpenTransaction> openTransactions) {
    }

    public void open() throws MinerException {
        targetUser = engine.getParameterService().getString("target.db.user");
        // With no saved count, nextId starts at 1, so reading resumes by skipping one line unless
        // getUnreadLogFiles resets it.
        nextId = engine.getContextService().getInt("log.miner.next.id", 1);

        String fullPath = engine.getContextService().getString("log.miner.log.file.name");
        if (fullPath != null) {
            currentLogFile = new File(fullPath);
        }

        this.currentStatement = null;
    }

    protected void mineLogFiles() throws MinerException {
        try {
            File[] logFiles = getUnreadLogFiles();
            logger.debug("SS Log Miner about to read " + logFiles.length + " files.");
            currentStatement = null;
            // The loop ends after the first file that yields a statement, leaving currentLogFile
            // and nextId on that file for the next call.
            for(int i=0; i<logFiles.length && currentStatement==null; i++) {
                currentLogFile = logFiles[i];  
                currentStatement = null;
                // A new processor per file drops any unfinished continuation line left over from
                // the previous file.
                BiConsumer<String, BreakableStreams.Breaker> lineProcessor = new LogLineProcessor();
                try (Stream<String> lines = Files.lines(Paths.get(logFiles[i].getAbsolutePath()))) {
                    // skip passes over consumed lines: with nextId 5, the sixth line is the first
                    // one processed.
                    BreakableStreams.consumeUntilBreak(lines.skip(nextId), lineProcessor);
                }
                if (currentStatement == null) {
                    logger.debug("SS Log Miner finished file without finding any new changes : " + currentLogFile.getName());
                    // The count is reset only for a finished file that has a later one after it,
                    // so that next file starts at its first line; after the last file, nextId
                    // stays at its line count and lines appended later are read from there.
                    if (i+1<logFiles.length) {
                        nextId = 0;
                    }
                }
            }
        } catch(Exception e) {
            throw new MinerException(e.getMessage());
        }
    }
    
    protected class LogLineProcessor implements BiConsumer<String, BreakableStreams.Breaker> {
        /**
         * Collects lines ending in a backslash until the line that completes them arrives.
         */
        StringBuffer pendingLine = new StringBuffer();
        @Override
        public void accept(String line, BreakableStreams.Breaker breakable) {
            processLine(line, breakable);
        }

        public void processLine(String line, BreakableStreams.Breaker breakable) {
            // A line ending in a backslash is only appended to pendingLine and counted; it is
            // parsed together with the lines that continue it.
            if (line != null && line.length()>0 && line.charAt(line.length()-1)=='\\') {
                pendingLine.append(line);
                nextId++;
            } else {
                try {
                    line = pendingLine.append(line).toString();
                    pendingLine = new StringBuffer();
                    // A limit of 12 keeps any commas inside the query in the last field: index 7
                    // is the user and index 11 the query; shorter lines are only counted.
                    String[] parts = line.split(",", 12);
                    if (parts.length >= 12) {
                        String query = parts[11];
                        String username = parts[7];
                        // This also drops the trailing backslashes kept from joined continuation
                        // lines.
                        query = query.replace("\\", "");
                        // The verb check is case-insensitive but not trimmed, so a query with
                        // leading spaces is counted and skipped.
                        if (query.length()>0 && (query.toLowerCase().startsWith("insert") || query.toLowerCase().startsWith("update") || query.toLowerCase().startsWith("delete"))) {
                            if (query.toLowerCase().contains("load extractor")) {
                            	logger.debug("Unable to process statement with 'LOAD EXTRACTOR' expression" + query);
                                currentStatement = null;
                            } else {
                                try {
                                    if (query.toLowerCase().contains("select with(")) {
                                        int initial = query.toLowerCase().indexOf("select with(");
                                        int finalIdx = query.toLowerCase().indexOf(")", initial);
                                        StringBuilder sb = new StringBuilder(query);
                                        // Cuts the with(...) clause but keeps "select ": in
                                        // "insert into t select with(x=1) a from b", the text from
                                        // initial+7 through the first ")" is removed, leaving
                                        // "insert into t select  a from b".
                                        query = sb.replace(initial + 7, finalIdx + 1, "").toString();
                                    }
                                    currentStatement = CCJSqlParserUtil.parse(query);
                                } catch (JSQLParserException e) {
                                	logger.info("Unable to parse sql statement : " + query);
                                    logger.debug("Parse exception : ", e);
                                }
                            }
                            if (currentStatement != null && isReplicatedTable(username)) {
                            	logger.debug("Insert, update, delete detected for a replicated table : " + query);
                                // stop takes effect only after this call returns, so the nextId
                                // increment below still runs and the saved position lies past this
                                // statement.
                                breakable.stop();
                            } else {
                               currentStatement = null;
                            }
                        }
                    }
                    nextId++;
                } catch(Exception e) {
                	// A failure here drops any pending change and counts the line; reading
                	// continues with the next line.
                	logger.info("Unable to parse log ", e);
                    currentStatement = null;
                    nextId++;
                }
            }
        }
        
    }
    
    /**
     * A statement counts when its table has trigger history and either the trigger syncs on
     * incoming batch or the log line's user differs from target.db.user. As a side effect, the
     * method records the table, trigger history and channel for readData.
     */
    protected boolean isReplicatedTable(String username) {
        table = null;
        triggerHistory = null;
        channelId = null;
        if(currentStatement instanceof Insert) {
            table = ((Insert)currentStatement).getTable();
        } else if(currentStatement instanceof Delete) {
            table = ((Delete)currentStatement).getTable();
        } else if(currentStatement instanceof Update) {
            table = ((Update)currentStatement).getTable();
        }
        String databaseName = table.getDatabase().getDatabaseName();
        // An unqualified table falls back to the target platform's default catalog.
        if(StringUtils.isBlank(databaseName)) {
            databaseName = engine.getTargetDialect().getTargetPlatform().getDefaultCatalog();
        }
        triggerHistory = engine.getTriggerRouterService().findTriggerHistory(
                databaseName, table.getSchemaName(),
                table.getName());
        if (triggerHistory==null) {
            return false;
        }
        Trigger currentTrigger = engine.getTriggerRouterService().getTriggerById(triggerHistory.getTriggerId(), false);
        channelId = currentTrigger.getChannelId();
        return (triggerHistory != null) && (currentTrigger.isSyncOnIncomingBatch() || !username.equals(targetUser));
    }

    /**
     * Lets a consumer end a stream early, which forEach cannot do: elements are pulled one at a
     * time and the Breaker is checked between them, so the element being handled always finishes.
     */
    public static class BreakableStreams {

        public static class Breaker {
          private boolean stopped = false;
          public void stop() { stopped = true; };
          boolean isStopped() { return stopped; };
        }
        
        public static <T> void consumeUntilBreak(Stream<T> stream,  BiConsumer<T, Breaker> consumer) {
          Spliterator<T> spliterator = stream.spliterator();
          Breaker breaker = new Breaker();
          boolean hadNext = true;
          while(hadNext && !breaker.isStopped()) {
              hadNext = spliterator.tryAdvance(elem -> consumer.accept(elem, breaker));
          }
        }
    
    }

    
    protected File[] getUnreadLogFiles() {
        if (auditLogDir==null) {
            // The parameter wins; otherwise the directory comes from the DATADIR global variable
            // of the node with type 'MA'.
            auditLogDir=engine.getParameterService().getString("single.store.audit.log.dir", null);
            if (auditLogDir==null) {
                try {
                    String dataDir = engine.getSqlTemplate().queryForString("select variable_value from information_schema.mv_global_variables"
                            + " where variable_name = 'DATADIR' and node_type = 'MA'");
                    // Keeps what precedes "/data" and appends "/auditlogs", so
                    // "/opt/ss/node1/data" gives "/opt/ss/node1/auditlogs".
                    auditLogDir = dataDir.substring(0,dataDir.indexOf("/data"));
                    if (auditLogDir != null) {
                        auditLogDir += "/auditlogs";
                    }
                } catch(Exception e) {
                	logger.info("SingleStore audit log directory attempted to set based on global variable - DATADIR, but unable.", e);
                }
            }
        }
        File directory = new File(auditLogDir);
        File[] files = directory.listFiles();
        // Oldest modification time first, so reading moves from older files to newer ones.
        Arrays.sort(files, new Comparator() {
            public int compareByLastModified(File f1, File f2) {
                return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
            }

            public int compare(Object f1, Object f2) {
                return compareByLastModified((File)f1, (File)f2);
            }
        });
        String filePathLastReadLog = (currentLogFile != null ? currentLogFile.getAbsolutePath() : engine.getContextService().getString("log.miner.log.file.name"));
        // With no last-read file known, every file counts as unread.
        if (filePathLastReadLog == null) {
            return files;
        }
        List<File> unreadFiles = new ArrayList<File>();
        // Returns the last-read file and every file sorted after it; if that file is gone, every
        // file is returned and reading starts at its first line.
        for(File file : files) {
            if (unreadFiles.size() > 0) {
                unreadFiles.add(file);
            }
            if (file.getAbsolutePath().equals(filePathLastReadLog)) {
                unreadFiles.add(file);
            }
        }
        if (unreadFiles.isEmpty()) {
            nextId = 0;
            return files;
        }
        return unreadFiles.toArray(new File[unreadFiles.size()]);
    }
    
    /**
     * Calling this again without readData moves past the found statement, because nextId already
     * points beyond it.
     */
    public boolean hasData() throws MinerException {
        mineLogFiles();
        return (currentStatement!=null);
    }

    public Data readData() {
        Data data = new Data();
        data.setDataEventType(DataEventType.SQL);
        // Row data is the statement as JSqlParser renders it, CSV-quoted, not the raw log text.
        data.setRowData(CsvUtils.escapeAndQuoteCsvData(currentStatement.toString()));
        data.setTriggerHistory(engine.getTriggerRouterService().findTriggerHistoryForGenericSync());
        data.setTableName(table.getName());
        data.setTriggerHistory(triggerHistory);
        data.setChannelId(channelId);
        return data;
    }

    /**
     * The id is a line count within currentLogFile, not a change or transaction id.
     */
    public long getCurrentId() {
        return nextId;
    }

    public long getTotalRowsScanned() {
        return 0;
    }

    public Collection<OpenTransaction> getOpenTransactions() {
        return null;
    }

    public boolean isWaitsForCommit() {
        return false;
    }

    public void close() {
    }

    public boolean handlesSaveOfNextID() {
        return true;
    }

    public void savePositionAndCommit(ISqlTransaction transaction) {
        if (logger.isDebugEnabled()) {
            logger.debug("Saving position at ID {} ", nextId);
        }
        // The line count is saved together with the file name below.
        if (nextId >= 0) {
            engine.getContextService().save(transaction, "log.miner.next.id",
                String.valueOf(nextId));
        }
        // Before any file is read, currentLogFile may be null, and then only the count is stored.
        if (currentLogFile != null) {
            engine.getContextService().save(transaction, "log.miner.log.file.name",
                    currentLogFile.getAbsolutePath());
        }
        logger.debug("SS Log Miner saving position (currentLineNumber=" + nextId + ", currentLogFile="
            + (currentLogFile == null ? "" : currentLogFile.getName()));
        // Committing inside this reader is what makes the stored position durable, so a restart
        // resumes at that file and line.
        transaction.commit();
    }

    public boolean needsIncomingTransactions() {
        return false;
    }

    public void setIncomingTransactions(
            Map<String, IncomingTransaction> incomingTransactions) {
    }

    public Set<String> getIncomingMinedTransactionIds() {
        return null;
    }

    public void setTransaction(ISqlTransaction transaction) {
    }

}
