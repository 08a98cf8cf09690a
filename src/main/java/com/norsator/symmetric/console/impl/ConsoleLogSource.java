/*
 * Mines Oracle redo data through a LogMiner session and hands the results back one row at a time.
 * open() prepares two separate connections, moves a pluggable-database session to the root
 * container, fixes date formats, wires the parsing helpers to the metadata connection, settles the
 * SCN range, starts LogMiner and runs a filtered contents query whose result set feeds an
 * OracleLogReader. readRow() and nextRow() pull from that reader and work only after open() has
 * succeeded. start() and stop() tear the session down and restore the container. Failures while
 * opening are retried only for SCN-range errors that handleError can repair by shifting the range.
 */
package com.norsator.symmetric.console.impl;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Reads changes from the Oracle redo log files. It is a basic wrapper around
 * the <b>v$logmnr_contents</b> table that contains the log data. When open() is
 * called, a log miner session is started with the Oracle provided LOGMNR
 * package and the contents are queried. Each call to readRow() returns the next
 * log row, or null if no more rows are left on the current result set; nextRow()
 * additionally converts the row into a DataObject. start() ends the log miner
 * session and stop() also releases connections obtained from the data source.
 * </p>
 *
 */
public class ConsoleLogSource implements LogReader {

    private final Logger log = LoggerFactory.getLogger(getClass());
    
    /**
     * Option flags shared by both start_logmnr variants; CONTINUOUS_MINE is appended only on the
     * version 12-or-below path.
     */
    final static String LOGMNR_OPTIONS = "OPTIONS => DBMS_LOGMNR.SKIP_CORRUPTION+DBMS_LOGMNR.NO_SQL_DELIMITER+DBMS_LOGMNR.NO_ROWID_IN_STMT+DBMS_LOGMNR.DICT_FROM_ONLINE_CATALOG";
    final static String CONTINUOUS_MINE_OPTION = "+DBMS_LOGMNR.CONTINUOUS_MINE";
    final static String ROOT_CONTAINER = "CDB$ROOT";
    /**
     * Picks one member file name per online redo log group with a null status; addLogFiles
     * registers each name returned.
     */
    final static String SELECT_LOGFILES_SQL = "select min(member), group# from v$logfile where status is null and type = 'ONLINE' group by group#";
    /**
     * The new variant begins a fresh LogMiner file list and the addfile variant appends to it, so
     * addLogFiles uses new for the first file only.
     */
    final static String ADD_LOGFILE_NEW_SQL = "BEGIN dbms_logmnr.add_logfile(logfilename => ?, options => dbms_logmnr.new); END;";
    final static String ADD_LOGFILE_ADD_SQL = "BEGIN dbms_logmnr.add_logfile(logfilename => ?, options => dbms_logmnr.addfile); END;";
    /**
     * The three %s slots take the owner, operation and table clauses in that order, which is also
     * the order in which openLogMiner binds their ? parameters; XID joins the three transaction id
     * parts with dots.
     */
    final static String CONTENTS_QUERY_FORMAT = "select SCN, CSCN, (XIDUSN || '.' || XIDSLT || '.' || XIDSQN) AS XID, CSF, SEQUENCE#, "
            + "SEG_OWNER, TABLE_NAME, OPERATION, TIMESTAMP, COMMIT_TIMESTAMP, INFO, ROLLBACK, ROW_ID, SQL_REDO "
            + "FROM V$LOGMNR_CONTENTS "
            + " WHERE 1=1 "
            + " %s %s %s";

    /**
     * Supplies connections, data source, SCN range and filters; validateOptions and handleError
     * write the SCN range back into this object.
     */
    private LogMinerOptions options;
    /**
     * Session that runs the LogMiner calls and the contents query; its container is switched, so
     * it must be a different instance from connection.
     */
    private Connection logMinerConnection;
    /**
     * Metadata connection, used by the dictionary cache and the statement parser.
     */
    private Connection connection;
    /**
     * Open contents query; start() closes it together with resultSet and treats a non-null
     * statement as the sign that a session needs ending.
     */
    private PreparedStatement statement;
    private ResultSet resultSet;
    /**
     * Wraps resultSet; readRow draws every row from it.
     */
    private OracleLogReader rowReader;
    
    /**
     * Loaded once from the LogMiner connection's metadata; drives the version checks in
     * getConnectionInfo and detectContainer.
     */
    private Integer dbMajorVersion;
    /**
     * Null until detectContainer runs, then true when the LogMiner session is in a container other
     * than id 1.
     */
    private Boolean isPdb;
    /**
     * Set only for a PDB session; start() switches the session back to this container.
     */
    private String containerName;
    /**
     * Set to true only at the end of a successful openLogMiner; checkStarted relies on it.
     */
    private boolean started = false;
    /**
     * Assigned only when initConnections fetches the LogMiner connection from the data source;
     * otherwise it keeps the default false, which sends openLogMiner down the add-log-files path.
     */
    private boolean isVersion12OrBelow;
    
    /**
     * These helpers are wired to the metadata connection and to each other in openLogMiner, before
     * any row is read.
     */
    private TableLoader dictionaryCache = new TableLoader();
    private DmlStatementParser statementParser = new DmlStatementParser();
    private RowDataConverter dataObjectMapper = new RowDataConverter();
    private LobHandler lobHandler = new LobHandler();
    private XmlLogReader xmlLogReader = new XmlLogReader();

    /**
     * Leaves options null, so setOptions must be called before open, getFirstScn or getLastScn,
     * which all read options.
     */
    public ConsoleLogSource() {
        
    }
    /**
     * Connections left null in the options are fetched later by initConnections from the data
     * source, if one is set.
     */
    public ConsoleLogSource(LogMinerOptions options) {
        if(options.getLogMinerConnection() != null) {
            this.logMinerConnection = options.getLogMinerConnection();
        }
        if(options.getConnection() != null) {
            this.connection = options.getConnection();
        }
        this.options = options;
    }
    
    @Override
    public void open() {
        String openLogMinerSql = null;

        initConnections();
        
        // Repeats the whole open sequence while handleError returns true, which happens only after
        // it has moved the SCN range; other errors are thrown out of handleError, and a false
        // return ends the loop without an open reader.
        boolean retry = false;
        do {
            try {
                openLogMinerSql = openLogMiner();
                retry = false;
            } catch (Exception ex) {
                String msg = String.format("Failed to init oracle log miner with options=%s Statement: %s", options, openLogMinerSql);
                retry = handleError(msg, ex);
            }
        } while (retry);

    }
    
    /**
     * Fills missing connections from the data source, then requires both to be present and
     * distinct; with no data source, both must already be set.
     */
    protected void initConnections() {
        if(options.getDataSource() != null) {
            try {
                // Don't overwrite connections if they were explicitly set.
                if(this.connection == null) {
                    this.connection = options.getDataSource().getConnection();
                }
                if(this.logMinerConnection == null) {
                    this.logMinerConnection = options.getDataSource().getConnection();
                    isVersion12OrBelow = this.logMinerConnection.getMetaData().getDatabaseMajorVersion() <= 12;
                }

            }
            catch (SQLException e) {
                throw new OracleLogMinerException(e);
            }
        }
        
        // Instances are compared by identity, so two separate connections to the same database
        // pass this check.
        if(this.connection != null && this.logMinerConnection != null) {
            if(this.connection == this.logMinerConnection) {
                // The sessions get altered, so one connection
                // can not be used for both operations.
                throw new OracleLogMinerException("The connection and logMinerConnection are the SAME connection (ie, same instance.)  "
                        + "These need to be seperate connections as the sessions may get altered on these.");
            }
        }
        else {
            throw new OracleLogMinerException("The connection and logMinerConnection must be set");
        }
    }
    
    /**
     * Returns text such as "APP/DB1/PDB", or null on any failure, including a dbMajorVersion that
     * is not loaded yet, because the whole body sits inside the catch.
     */
    private String getConnectionInfo(Connection conn) {
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        String info = null;
        try {
            String sql = null;
            // Version 11 and below have no containers, so the type is the literal PDB; newer
            // versions report CDB for container id 1 and name the root by its database name.
            if(dbMajorVersion.intValue() <= 11) {
                sql = "select USER, sys_context('USERENV', 'DB_NAME') DB_NAME, 'PDB' TYPE from DUAL";
            } else {
                sql = "select USER, decode(sys_context('USERENV', 'CON_NAME'), 'CDB$ROOT', sys_context('USERENV', 'DB_NAME'),\n" + 
                        "sys_context('USERENV', 'CON_NAME')) DB_NAME,\n" + 
                        "decode(sys_context('USERENV','CON_ID'),1,'CDB','PDB') TYPE \n" + 
                        "from DUAL";
            }
            
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            if(rs.next()) {
                info = rs.getString("USER") + "/" + rs.getString("DB_NAME") + "/" +  rs.getString("TYPE");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(ps);
        }
        
        return info;
    }
    /**
     * Runs the open sequence in a fixed order: version first, because getConnectionInfo and
     * detectContainer read it; container detection before the switch to the root; formats on both
     * sessions; then validateOptions, so the SCN values are final before they are formatted into
     * the start call. Returns the start statement text.
     */
    private String openLogMiner() throws SQLException {
        String BEGIN_WITH_SCN_SQL;

        loadDatabaseVersion();
        
        
        if (log.isDebugEnabled()) {
            String connInfo = getConnectionInfo(this.connection);
            String logMinerConnInfo = getConnectionInfo(this.logMinerConnection);
            
            // Connections to the same user and database are logged once; a null info on either
            // side falls to the two-line branch.
            if(connInfo != null && connInfo.equals(logMinerConnInfo)) {
                log.debug("Connection: {}", connInfo);
            } else {
                log.debug("MetaData Connection: {}", connInfo);
                log.debug("LogMiner Connection: {}", logMinerConnInfo);
            }
        }

        detectContainer();
        // LogMiner is started from the root container; setContainer does nothing unless the
        // session is a PDB.
        setContainer(ROOT_CONTAINER);

        setNlsFormats(this.connection);
        setNlsFormats(this.logMinerConnection);


        this.dictionaryCache.setConnection(this.connection);
        this.statementParser.setConnection(this.connection);
        this.dataObjectMapper.configure(this.statementParser, this.dictionaryCache);
        this.lobHandler.setStatementParser(this.statementParser);
        this.xmlLogReader.setParsers(this.statementParser, this.dictionaryCache);
        
        validateOptions(options);
        
        // Example: start 1000 and end 2000 give "BEGIN dbms_logmnr.start_logmnr(STARTSCN => 1000,
        // ENDSCN => 2000, OPTIONS => ...+DBMS_LOGMNR.CONTINUOUS_MINE);END;".
        if (isVersion12OrBelow) {
            BEGIN_WITH_SCN_SQL = "BEGIN dbms_logmnr.start_logmnr(STARTSCN => %s, ENDSCN => %s, " + LOGMNR_OPTIONS + CONTINUOUS_MINE_OPTION + ");END;";

            BEGIN_WITH_SCN_SQL = String.format(BEGIN_WITH_SCN_SQL, options.getStartScn(), options.getEndScn());
        } else {
            // This path omits ENDSCN and continuous mining; the online log files are registered by
            // addLogFiles before start_logmnr runs below.
            BEGIN_WITH_SCN_SQL = "BEGIN dbms_logmnr.start_logmnr(STARTSCN => %s, " + LOGMNR_OPTIONS + ");END;";
            BEGIN_WITH_SCN_SQL = String.format(BEGIN_WITH_SCN_SQL, options.getStartScn());

            addLogFiles();
        }

        
        CallableStatement st = null;

        try {
            log.debug("Query SQL: {}", BEGIN_WITH_SCN_SQL);
            // The SCNs are formatted into the text rather than bound, so they come straight from
            // the numeric option values.
            st = logMinerConnection.prepareCall(BEGIN_WITH_SCN_SQL);
            st.execute();
        }
        finally {
            JdbcUtils.closeStatement(st);
        }

        long start = System.currentTimeMillis();

        String sql = buildContentsSql();
        // Closes a statement left from an earlier open before it is replaced.
        JdbcUtils.closeStatement(this.statement);
        this.statement = logMinerConnection.prepareStatement(sql);

        log.debug("Query SQL: {}", sql);

        // Binding order owners, operations, tables matches the clause order in buildContentsSql;
        // for example, two owners and one table bind at indexes 1, 2 and 3.
        int index = 1;
        List<String> args = new ArrayList<String>();
        for (String owner : this.options.getOwners()) {
            statement.setString(index++, owner);
            args.add(owner);
        }

        for (String operation : this.options.getOperations()) {
            statement.setString(index++, operation);
            args.add(operation);
        }

        for (String tableName : this.options.getTableNames()) {
            statement.setString(index++, tableName);
            args.add(tableName);
        }

        if(log.isDebugEnabled()) {
            log.debug("Query args: {}", args);
        }

        resultSet = statement.executeQuery();
        rowReader = new OracleLogReader(resultSet);
        long end = System.currentTimeMillis();
        // A query time over 60000 ms, one minute, is logged at info level; shorter times only at
        // debug.
        if ((end - start) > 60000) {
            log.info("Took {} ms. to query oracle redo logs.", (end - start));
        } else {
            log.debug("Took {} ms. to query oracle redo logs.", (end - start));
        }

        // Set only once the result set exists, so a failure anywhere above leaves readRow refusing
        // to run.
        started = true;

        return BEGIN_WITH_SCN_SQL;
    }
    
    /**
     * Collects all file names and closes that statement before registering any of them; an empty
     * list registers nothing.
     */
    private void addLogFiles() throws SQLException {
        List<String> logFiles = new ArrayList<String>(); 
        
        Statement st = null;
        long start = System.currentTimeMillis();
        try { 
            log.debug("Query logfile SQL: {}", SELECT_LOGFILES_SQL);
            st = logMinerConnection.createStatement();
            ResultSet rs = st.executeQuery(SELECT_LOGFILES_SQL);
            while(rs.next()) {
                logFiles.add(rs.getString(1));
            }
            rs.close();
        }
        finally {
            JdbcUtils.closeStatement(st);
        }
        
        long end = System.currentTimeMillis();
        log.debug("Took {} ms. to select oracle log files.", (end - start));
        
        CallableStatement cs = null;
        start = System.currentTimeMillis();
        try { 
            String sql = null;
            for(String logFile : logFiles) {
                // sql is null only on the first pass; for example, files a, b and c run as new,
                // addfile, addfile.
                if (sql == null) {
                    sql = ADD_LOGFILE_NEW_SQL;
                } else {
                    sql = ADD_LOGFILE_ADD_SQL;
                }
                log.debug("Add logfile SQL: {} [ {} ]", sql, logFile);

                cs = logMinerConnection.prepareCall(sql);
                cs.setString(1, logFile);
                cs.execute();
                // Each call is closed inside the loop; the finally handles one left open by a
                // failing execute.
                cs.close();
            }
        }
        finally {
            JdbcUtils.closeStatement(cs);
        }
        end = System.currentTimeMillis();
        log.debug("Took {} ms. to add oracle log files.", (end - start));
    }
    
    /**
     * Clauses are formatted in owner, operation, table order; with no filters, the query keeps
     * only the system-owner exclusion plus the COMMIT and ROLLBACK alternatives.
     */
    private String buildContentsSql() {
        String ownerClause = buildOwnerClause();
        String operationClause = buildOperationClause();
        String tableClause = buildTableClause();
        
        if (!log.isDebugEnabled()) {
            return String.format(CONTENTS_QUERY_FORMAT, ownerClause, operationClause, tableClause);
        } else {
            return String.format(CONTENTS_QUERY_FORMAT, ownerClause, operationClause, tableClause);
        }
    }

    /**
     * With owners given, UPPER(SEG_OWNER) is matched, so owner values must be upper case to match;
     * without owners, rows of the listed system schemas are excluded. In both cases
     * buildOperationFilter lets commit and rollback rows through the owner test.
     */
    private String buildOwnerClause() {
        if (!options.getOwners().isEmpty()) {
            // Generate a set of question marks for the prepared statement,
            // trim off the first comma.
            String placeholders = StringUtils.repeat(",?", options.getOwners().size());

            return " AND (UPPER(SEG_OWNER) IN (" + placeholders.substring(1) + ")" + buildOperationFilter() + ")";
        } else {
            return " AND (SEG_OWNER NOT IN ('SYS','SYSTEM','SYSMAN','DBSNMP','CTXSYS','MDSYS','UNKNOWN','AUDSYS', 'APPLSYS')" + buildOperationFilter() + ")";
        }
    }

    /**
     * An empty operation list adds no condition.
     */
    private String buildOperationClause() {
        if (!options.getOperations().isEmpty()) {
            // Generate a set of question marks for the prepared statement,
            // trim off the first comma.
            String placeholders = StringUtils.repeat(",?", options.getOperations().size());

            return " AND OPERATION IN (" + placeholders.substring(1) + ")";
        } else {
            return "";
        }
    }

    /**
     * TABLE_NAME is compared as given, without UPPER, so table names must match the stored case
     * exactly.
     */
    private String buildTableClause() {
        if (!options.getTableNames().isEmpty()) {
            // Generate a set of question marks for the prepared statement,
            // trim off the first comma.
            String placeholders = StringUtils.repeat(",?", options.getTableNames().size());

            String sql = " AND (TABLE_NAME IN (" + placeholders.substring(1) + ")" + buildOperationFilter() + ")";
            return sql;
        } else {
            return "";
        }
    }

    /**
     * Example: operations {INSERT, COMMIT} give " OR OPERATION = 'COMMIT'", an empty list gives
     * both alternatives, and {INSERT} alone gives "". Because the operation clause is also ANDed,
     * a COMMIT row is returned only when COMMIT is listed or the list is empty.
     */
    private String buildOperationFilter() {
        String sql = "";

        // Include commit and rollback rows unless the operation filter excludes them.
        if (options.getOperations().isEmpty() || options.getOperations().contains("COMMIT")) {
            sql += " OR OPERATION = 'COMMIT'";
        }

        if (options.getOperations().isEmpty() || options.getOperations().contains("ROLLBACK")) {
            sql += " OR OPERATION = 'ROLLBACK'";
        }
        return sql;
    }
    
    /**
     * Ends any open session and restores the container through start(), then closes both
     * connections only when a data source is configured; connections handed in without a data
     * source stay open for the caller.
     */
    @Override
    public void stop() {
        start();
        if(options.getDataSource() != null && this.connection != null) {
            JdbcUtils.closeConnection(this.connection);
            JdbcUtils.closeConnection(this.logMinerConnection);
            
            // Nulled so that a later open fetches fresh connections from the data source.
            this.connection = null;
            this.logMinerConnection = null;
        }
    }

    @Override
    public void start() {
        
        // statement is non-null only after openLogMiner prepared the contents query, so the
        // session is ended once per open and a repeated call skips this block.
        if(this.statement != null) {
            JdbcUtils.closeStatement(statement);
            JdbcUtils.closeResultSet(resultSet);
            statement = null;
            resultSet = null;
            
            final String END_LOG_MINER_SQL = "BEGIN dbms_logmnr.end_logmnr();END;";
            CallableStatement st = null;
            try {
                log.debug("Query SQL: {}", END_LOG_MINER_SQL);
                st = this.logMinerConnection.prepareCall(END_LOG_MINER_SQL);
                st.execute();
            } catch(Exception ex) {
                // A failure to end the session is only logged, so the container switch and the
                // connection cleanup still run.
                log.warn("Failed to close log miner session with statement {}", END_LOG_MINER_SQL, ex);
            }
            finally {
                JdbcUtils.closeStatement(st);
            }
        }
        
        // Returns the logMinerConnection session to the detected PDB after mining in the root
        // container. Before detectContainer has run, isPdb is unknown and counts as false.
        setContainer(containerName);
    }

    /**
     * Adds hints for two known error codes, then either repairs the SCN range and returns true to
     * retry, returns false when there is nothing left to shrink, or throws everything else wrapped
     * with the message.
     */
    protected boolean handleError(String msg, Exception ex) {
        String message = ex.getMessage();

        if (message != null) {

            // Add additional information about an error.
            if (message.contains("PLS-00201")) {
                msg = msg + "\n\t*** PLS-00201 usually means that the user does not have permission to view/execute the DBMS_LOGMNR.START_LOGMNR command."
                        + " Your user may need the LOGMINER role or EXECUTE_CATALOG_ROLE role.";
            }

            if (message.contains("ORA-01325")) {
                msg = msg + "\n\t*** ORA-01325 usually means you are trying to open a log miner session on a database that is not in archive mode.";
            }
            
            // Reset SCN if the following errors are found.
            if (message.contains("ORA-01292") || message.contains("ORA-01291") || message.contains("ORA-01281")) {
                log.warn("Resetting SCN number from " + options.getStartScn() + ", " + message);
                long firstScn = getFirstScn();
                if(options.getStartScn() < firstScn) {
                    options.setStartScn(firstScn);
                }
                else if (options.getStartScn() < options.getEndScn()){
                    options.setEndScn(options.getEndScn() - 1);
                }
                else {
                    return false;
                }
                return true;
            }
        }

        // Also reached for a null message, so such errors are never retried.
        throw new OracleLogMinerException(msg, ex);
    }

    /**
     * Returns the next converted row, or null once readRow reports no rows; a row that converts to
     * null also yields null. Metadata and parse failures drop that row and read the next, while
     * readRow's own exceptions propagate.
     */
    @Override
    public DataObject nextRow() {
        OracleLogRow oracleLogRow = null;
        DataObject dataObject = null;

        // Rows that fail metadata lookup or SQL parsing are logged and skipped.
        while (oracleLogRow == null) {
            try {
                dataObject = null;
                oracleLogRow = readRow();
    
                if (oracleLogRow != null) {
                    dataObject = toDataObject(oracleLogRow);
    
                    if (log.isTraceEnabled()) {
                        log.trace("\nOracleLogRow: " + oracleLogRow.toString() + "\nDataObject: " + ((dataObject != null) ? dataObject.toString() : null));
                    }
                }
            } catch (MetadataException | SqlParseException e) {
                log.warn(e.getMessage(), e);
                oracleLogRow = null;
                continue;
            }
            // Reached with a row or with null from readRow; either case ends the loop.
            break;
        }

        return dataObject;
    }
    
    /**
     * Passes the mapper's checked exceptions through unchanged; nextRow catches them, and the
     * command lets them propagate.
     */
    public DataObject toDataObject(OracleLogRow oracleLogRow) throws MetadataException, SqlParseException {
        return this.dataObjectMapper.toDataObject(oracleLogRow);
    }
    
    /**
     * Returns null when the reader has no row left; every failure, including a call before open,
     * is wrapped in OracleLogMinerException.
     */
    public OracleLogRow readRow() {
        try {
            checkStarted();

            // Each row passes processRow, the LOB handler and the XML reader in this order.
            // Replacement rows in the loop below get the same treatment.
            OracleLogRow oracleLogRow = rowReader.peekRow();

            if (oracleLogRow == null) {
                return null;
            }
            oracleLogRow.processRow();

            this.lobHandler.collectLobs(rowReader, oracleLogRow);

            this.xmlLogReader.processRow(rowReader, oracleLogRow);
            // Skip internal LOB trim rows.
            while (oracleLogRow != null && oracleLogRow.isLobTrim()) {
                log.debug("Skipping internal LOB trim for SCN {}", oracleLogRow.getScn());
                oracleLogRow = rowReader.peekRow();

                if (oracleLogRow != null) {
                    oracleLogRow.processRow();

                    this.lobHandler.collectLobs(rowReader, oracleLogRow);
                    this.xmlLogReader.processRow(rowReader, oracleLogRow);
                }
            }

            return oracleLogRow;
        } catch (Exception ex) {
            throw new OracleLogMinerException("Failed to read a row from the oracle log.", ex);
        }
    }

    /**
     * Converts the current system date to an SCN and returns 0 if the query yields no row; it
     * calls initConnections, so it throws when the connections are missing.
     */
    @Override
    public long getLastScn() {
        long start = System.currentTimeMillis();
        initConnections();
        Statement st = null;
        ResultSet rs = null;
        try {
            st = logMinerConnection.createStatement();
            rs = st.executeQuery("select timestamp_to_scn(sysdate) AS SCN from dual");
            long currentScn = 0;
            if(rs.next()) {
                currentScn = rs.getLong("SCN");
            }
            return currentScn;
        } catch (SQLException e) {
            throw new OracleLogMinerException(e);
        }
        finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(st);
            
            long end = System.currentTimeMillis();
            log.debug("Took {} ms. to get current SCN.", (end - start));
        }
    }

    /**
     * Reads FIRST_CHANGE# of the log with status CURRENT, taking the highest sequence if several
     * match, and returns 0 when none does.
     */
    public long getFirstScn() {
        long start = System.currentTimeMillis();
        initConnections();
        Statement st = null;
        ResultSet rs = null;
        try {
            st = logMinerConnection.createStatement();

            String SQL = "SELECT \"FIRST_CHANGE#\" AS FIRST_SCN FROM V$LOG WHERE status = 'CURRENT' ORDER BY \"SEQUENCE#\" DESC";

            long scn = 0;
            rs = st.executeQuery(SQL);
            if(rs.next()) {
                scn = rs.getLong("FIRST_SCN");
            }
            return scn;
        } catch (SQLException e) {
            throw new OracleLogMinerException(e);
        }
        finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(st);
            
            long end = System.currentTimeMillis();
            log.debug("Took {} ms. to get first known SCN.", (end - start));
        }

    }

    /**
     * Guards readRow until openLogMiner has finished.
     */
    private void checkStarted() {
        if (!started) {
            throw new OracleLogMinerException(
                "Invalid use of OracleLogMiner. Must call configure() and openLogMinder() first.");
        }
    }

    /**
     * Cached after the first load, so later opens reuse the value.
     */
    private void loadDatabaseVersion() {
        if(this.dbMajorVersion == null) {
            try {
                this.dbMajorVersion = this.logMinerConnection.getMetaData().getDatabaseMajorVersion();
            }
            catch (Exception ex) {
                throw new OracleLogMinerException("Failed to retrieve database version", ex);
            }
        }
    }
    
    /**
     * Cached after the first check; version 11 and below have no containers, and on newer versions
     * container id 1 means the root.
     */
    private void detectContainer() {
        if(this.isPdb == null) {
            if(this.dbMajorVersion <= 11) { 
                this.isPdb = false;
            }
            else 
            {
                PreparedStatement ps = null;
                ResultSet rs = null;
                try {
                    ps = logMinerConnection.prepareStatement("select sys_context('USERENV','CON_ID'), sys_context('USERENV','CON_NAME') from DUAL");
                    rs = ps.executeQuery();
                    rs.next();
                    this.isPdb = (rs.getInt(1) != 1);
                    if(isPdb) {
                        this.containerName = rs.getString(2);
                        log.debug("Detected a PDB connection. Container name: {}",
                                this.containerName);
                    } else {
                        log.debug("Detected a CDB connection.");
                    }
                }
                catch (Exception ex) {
                    throw new OracleLogMinerException("Failed to retrieve container details", ex);
                }
                finally {
                    JdbcUtils.closeResultSet(rs);
                    JdbcUtils.closeStatement(ps);
                }
            }
        }
    }
    /**
     * Checks both connections, then fills missing bounds: a start of 0 or below becomes
     * getFirstScn, an end of 0 or below becomes getLastScn, and an end below the start is raised
     * to it. For example, start 500 and end 400 become 500 to 500.
     */
    protected void validateOptions(LogMinerOptions options) throws SQLException {
        if (this.logMinerConnection == null) {
            throw new OracleLogMinerException(
                    "Invalid use of OracleLogMiner. (logMinerConnection==null) LogMinerOptions must have a valid JDBC connection included. ");
            }
        if (this.connection == null) {
            throw new OracleLogMinerException(
                    "Invalid use of OracleLogMiner. (connection==null) LogMinerOptions must have a valid JDBC connection included. ");
            }
        if(options.getStartScn() <= 0) {
            options.setStartScn(getFirstScn());
        }
        
        if(options.getEndScn() <= 0) {
            options.setEndScn(getLastScn());
        }
        
        if(options.getStartScn() > options.getEndScn()){
            options.setEndScn(options.getStartScn());
        }
    }

    /**
     * Explicitly set connections are kept by initConnections, but they must still be distinct
     * instances.
     */
    public void setConnection(Connection connection) {
        this.connection = connection;
    }
    public void setLogMinerConnection(Connection logMinerConnection) {
        this.logMinerConnection = logMinerConnection;
    }
    
    /**
     * Acts only for a PDB session, with a null isPdb counting as no PDB; the container name is
     * concatenated into the statement text.
     */
    private void setContainer(String container) throws OracleLogMinerException {
        if(Boolean.TRUE.equals(isPdb)) {
            Statement st = null;
            try 
            {
                st = logMinerConnection.createStatement();
                st.execute("alter session set container=" + container);
                
            } catch(Exception ex) {
                throw new OracleLogMinerException("Failed to set session container to " + container, ex);
            } finally {
                JdbcUtils.closeStatement(st);
            }
        }
    }
    
    /**
     * Applied to both sessions so that dates and timestamps render in one fixed year-month-day
     * pattern with six fractional digits, and zoned timestamps add the region.
     */
    protected void setNlsFormats(Connection argConnection) {
        Statement st = null;
        try {
            st = argConnection.createStatement();
            st.execute("alter session set nls_date_format='YYYY-MM-DD HH24:MI:SS'");
            st.execute("alter session set nls_timestamp_format='YYYY-MM-DD HH24:MI:SS.FF6'");
            st.execute("alter session set nls_timestamp_tz_format='YYYY-MM-DD HH24:MI:SS.FF6 TZR'");
        } catch (Exception ex) {
            throw new OracleLogMinerException("Failed to modify timestamp format.", ex);
        }
        finally {
            JdbcUtils.closeStatement(st);
        }
    }

    /**
     * Replaces the options without touching connections already taken from earlier options.
     */
    public void setOptions(LogMinerOptions options) {
        this.options = options;
    }
}
