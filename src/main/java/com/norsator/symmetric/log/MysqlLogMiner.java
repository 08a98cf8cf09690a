/*
 * Reads row changes from MySQL or MariaDB binary log files on local disk and returns them one at a
 * time as DataObject records for a LogReader caller. open checks permissions and secures a JDBC
 * connection, then either seeks to the first event at or after the start timestamp or opens the
 * first listed log file. nextRow then walks the events, remembering the latest GTID and table map,
 * and emits one record per changed row plus a commit record per XID event; on ROTATE or STOP it
 * moves to the next file. Column names and key flags come from TableColumnCache over the same
 * connection. Progress is held in fields between calls, so nextRow must follow open.
 */
package com.norsator.symmetric.log;

import com.github.shyiko.mysql.binlog.BinaryLogFileReader;
import com.github.shyiko.mysql.binlog.event.DeleteRowsEventData;
import com.github.shyiko.mysql.binlog.event.Event;
import com.github.shyiko.mysql.binlog.event.EventHeader;
import com.github.shyiko.mysql.binlog.event.EventHeaderV4;
import com.github.shyiko.mysql.binlog.event.EventType;
import com.github.shyiko.mysql.binlog.event.GtidEventData;
import com.github.shyiko.mysql.binlog.event.MariadbGtidEventData;
import com.github.shyiko.mysql.binlog.event.TableMapEventData;
import com.github.shyiko.mysql.binlog.event.UpdateRowsEventData;
import com.github.shyiko.mysql.binlog.event.WriteRowsEventData;
import com.github.shyiko.mysql.binlog.event.deserialization.ByteArrayEventDataDeserializer;
import com.github.shyiko.mysql.binlog.event.deserialization.ColumnType;
import com.github.shyiko.mysql.binlog.event.deserialization.EventDeserializer;
import com.github.shyiko.mysql.binlog.event.deserialization.NullEventDataDeserializer;
import com.norsator.symmetric.console.impl.DataObject;
import com.norsator.symmetric.console.impl.FieldDescriptor;
import com.norsator.symmetric.console.impl.JdbcUtils;
import com.norsator.symmetric.console.impl.LogReader;
import com.norsator.symmetric.console.impl.LogMinerOptions;
import com.norsator.symmetric.console.impl.ObjectValue;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.PermissionResult;
import org.norsator.symmetric.ISymmetricEngine;

public class MysqlLogMiner implements LogReader {

    protected ISymmetricEngine engine;
    
    protected IDatabasePlatform platform;
    
    protected LogMinerOptions options;

    protected Connection connection;
    
    /**
     * Upper bound taken from the options' end SCN. nextRow returns null at the first event whose
     * header timestamp exceeds it.
     */
    protected long endTimestamp;
    
    protected BinaryLogFileReader logFileReader;
    
    /**
     * Per-table column lists, indexed by column position and used to label binlog row values.
     */
    protected TableColumnCache columnCache;
    
    protected String directoryParameter;
    
    protected String indexParameter;
    
    protected String currentLogFileName;
    
    /**
     * Latest TABLE_MAP event. The rows events that follow it are labelled with its database, table
     * and column types.
     */
    protected TableMapEventData tableMapEvent;
    
    /**
     * Event positioned by seekToTimestamp and not yet processed. nextRow takes it first and then
     * clears it.
     */
    protected Event currentEvent;
    
    /**
     * A rows event holding more than one row. nextRow replays it until rowIndex reaches its last
     * row.
     */
    protected Event pendingRowsEvent;

    /**
     * Zero-based index of the next row to emit from the current rows event.
     */
    protected int rowIndex;
    
    /**
     * Set after an ANONYMOUS_GTID event, so that nextRow discards events up to the next GTID,
     * ROTATE or STOP.
     */
    protected boolean skipToGtid; 
    
    protected long currentTimestamp;
    
    /**
     * Timestamp of the last GTID event, reported as the commit timestamp of the records that
     * follow it.
     */
    protected long gtidTimestamp;
    
    protected long serverTimestamp;
    
    /**
     * Transaction number of the last GTID, used as the transaction id of each record.
     */
    protected String currentGtid;
    
    protected boolean isMariaDb;    
    
    public MysqlLogMiner() {
    }
    
    public MysqlLogMiner(ISymmetricEngine engine, IDatabasePlatform platform,
            LogMinerOptions options) {
        this.engine = engine;
        this.platform = platform;
        this.options = options;
        columnCache = new TableColumnCache();
        // Names of the parameters that listLogFiles reads for the log directory and the index
        // file.
        directoryParameter = "log.miner.mysql.directory";
        indexParameter = "log.miner.mysql.index";
    }

    protected void checkLogMinePermission(IDatabasePlatform platform) {
        PermissionResult result = platform.getLogMinePermission();
        if (result.getStatus() == PermissionResult.Status.FAIL) {
            String solution = result.getSolution();
            throw createException("Cannot start the log miner with the current system variables. " +
                    solution, null);
        }
    }

    @Override
    public void open() {
        if (options.getConnection() != null) {
            connection = options.getConnection();
        }
        // The permission check runs before a connection is ensured or any file is read, so a
        // failing server setting aborts open with the platform's suggested solution in the
        // message.
        checkLogMinePermission(platform);
        ensureConnection();
        long startId = options.getStartScn();
        endTimestamp = options.getEndScn();
        columnCache.setConnection(connection);
        try {
            // A start value above zero positions on the first event with a timestamp at or after
            // it; zero or less starts at the oldest log file.
            if (startId > 0) {
                seekToTimestamp(startId);
            } else {
                openLogFile(findNextLogFile());
            }
        } catch (Exception e) {
            String msg = String.format("Failed to init %s log miner with options=%s",
                    isMariaDb ? "MariaDB" : "MySQL", options);
            throw createException(msg, e);
        }
    }

    protected void ensureConnection() {
        // A connection is taken from the options, else from the data source, only when none is
        // already held.
        if (connection == null) {
            connection = options.getConnection();
        }
        if (options.getDataSource() != null && connection == null)
            try {
                connection = options.getDataSource().getConnection();
            } catch (SQLException e) {
                throw createException(null, e);
            }
        if (connection == null) {
            throw createException("The connection must be set", null);
        }
    }
    
    /**
     * Scans files oldest first and stops with currentEvent holding the first qualifying event,
     * left unprocessed for nextRow. When no event qualifies, the last file stays open at its end
     * with currentEvent null.
     */
    private void seekToTimestamp(long timestamp) throws IOException {
        for (File logFile : listLogFiles()) {
            openLogFile(logFile);
            currentEvent = logFileReader.readEvent();
            while (currentEvent != null) {
                if (currentEvent.getHeader().getTimestamp() >= timestamp) {
                    return;
                }
                currentEvent = logFileReader.readEvent();
            }
        }
    }
    
    private List<File> listLogFiles() throws IOException {
        ensureConnection();
        List<File> logFiles = new ArrayList<>();
        String directoryPath = engine.getParameterService().getString(directoryParameter);
        String indexFilePath = engine.getParameterService().getString(indexParameter);

        // Without the index parameter, the path comes from the server's log_bin_index variable;
        // column 2 of SHOW VARIABLES is its value.
        if (StringUtils.isBlank(indexFilePath)) {
            try (Statement st = connection.createStatement();
                    ResultSet rs = st.executeQuery("show variables like 'log_bin_index'")) {
                if (rs.next()) {
                    indexFilePath = rs.getString(2);
                }
            } catch (SQLException e) {
                throw createException("Failed to query for log_bin_index system variable", e);
            }
        }

        try {
            BufferedReader indexFileReader = new BufferedReader(new FileReader(indexFilePath));
            // Each line of the index file names one log file.
            for (String fileName = indexFileReader.readLine(); fileName != null; fileName =
                    indexFileReader.readLine()) {
                if (StringUtils.isNotBlank(directoryPath)) {
                    // Drop any path information from the log file name, so the directory parameter
                    // can be used in its place
                    if (fileName.contains("/")) {
                        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                    }
                    if (fileName.contains("\\")) {
                        fileName = fileName.substring(fileName.lastIndexOf("\\") + 1);
                    }
                    // For example, with directory /data a line ./binlog.000003 becomes
                    // /data/binlog.000003.
                    fileName = directoryPath + "/" + fileName;
                }
                logFiles.add(new File(fileName));
            }
            indexFileReader.close();
        } catch (FileNotFoundException e) {
            String msg = String.format("Binary log index file not found at %s", indexFilePath);
            throw createException(msg, e);
        }
        // Files are ordered by modification time so the oldest log comes first. A file that does
        // not exist has a time of 0 and sorts first.
        logFiles.sort((l0, l1) -> Long.compare(l0.lastModified(), l1.lastModified()));
        return logFiles;
    }
    
    /**
     * Returns the file listed after the one named by currentLogFileName, or null when that file is
     * the last or is not found. Before any file has been opened, it returns the first file.
     */
    private File findNextLogFile() throws IOException {
        List<File> logFiles = listLogFiles();
        if (currentLogFileName != null) {
            for (int i = 0; i < logFiles.size() - 1; i++) {
                if (logFiles.get(i).getName().equals(currentLogFileName)) {
                    return logFiles.get(i + 1);
                }
            }
            return null;
        } else {
            return logFiles.get(0);
        }        
    }
    
    private void openLogFile(File logFile) throws IOException {
        if (logFileReader != null) {
            logFileReader.close();
        }
        BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(logFile));
        EventDeserializer deserializer = new EventDeserializer();
        // Char and binary values arrive as byte arrays, and date and time values as long
        // microseconds, which are the forms fillValues converts.
        deserializer.setCompatibilityMode(EventDeserializer.CompatibilityMode.CHAR_AND_BINARY_AS_BYTE_ARRAY,
                EventDeserializer.CompatibilityMode.DATE_AND_TIME_AS_LONG_MICRO);
        // Events whose payload is not used get a null or raw byte deserializer, so their contents
        // are not parsed.
        deserializer.setEventDataDeserializer(EventType.PREVIOUS_GTIDS,
                new NullEventDataDeserializer());
        deserializer.setEventDataDeserializer(EventType.QUERY, new NullEventDataDeserializer());
        deserializer.setEventDataDeserializer(EventType.ANONYMOUS_GTID,
                new ByteArrayEventDataDeserializer());
        deserializer.setEventDataDeserializer(EventType.ROTATE,
                new ByteArrayEventDataDeserializer());
        deserializer.setEventDataDeserializer(EventType.STOP, new ByteArrayEventDataDeserializer());
        deserializer.setEventDataDeserializer(EventType.XID, new ByteArrayEventDataDeserializer());
        logFileReader = new BinaryLogFileReader(inputStream, deserializer);
        // Recorded so that findNextLogFile can find this file's successor by name.
        currentLogFileName = logFile.getName();
    }
    
    
    @Override
    public DataObject nextRow() {
        DataObject dataObject = null;
        boolean isDataEvent = false;
        while (!isDataEvent) {
            try {
                Event event;
                // A seeked event is taken first, then a pending multi-row event, and otherwise the
                // next event from the file.
                if (currentEvent != null) {
                    event = currentEvent;
                } else if (pendingRowsEvent != null) {
                    event = pendingRowsEvent;
                } else {
                    event = logFileReader.readEvent();
                }
                // Transactions announced by ANONYMOUS_GTID carry no GTID, so their row and XID
                // events are discarded up to the next GTID, ROTATE or STOP.
                if (skipToGtid) {
                    while (event != null
                            && !event.getHeader().getEventType().equals(EventType.GTID)
                            && !event.getHeader().getEventType().equals(EventType.ROTATE)
                            && !event.getHeader().getEventType().equals(EventType.STOP)) {
                        event = logFileReader.readEvent();
                    }
                    skipToGtid = false;
                }
                // A null event from the reader, or an event past endTimestamp, ends reading with
                // null.
                if (event != null && event.getHeader().getTimestamp() <= endTimestamp) {
                    EventHeader header = event.getHeader();
                    currentTimestamp = header.getTimestamp();
                    switch (event.getHeader().getEventType()) {
                        case ANONYMOUS_GTID:
                            skipToGtid = true;
                            break;
                        case GTID:
                            gtidTimestamp = currentTimestamp;
                            // The GTID text has the form source:transaction, and only the part
                            // after the colon is kept, so abc:42 gives 42.
                            String gtid = ((GtidEventData)event.getData()).getMySqlGtid().toString();
                            currentGtid = gtid.substring(gtid.indexOf(':') + 1);
                            break;
                        case MARIADB_GTID:
                            // MariaDB names a transaction domain-server-sequence; the sequence is
                            // kept, as the transaction number of a MySQL GTID is.
                            gtidTimestamp = currentTimestamp;
                            currentGtid = String.valueOf(((MariadbGtidEventData) event.getData()).getSequence());
                            break;
                        case TABLE_MAP:
                            // Remembered for the rows events that follow, because those events
                            // carry only values.
                            tableMapEvent = event.getData();
                            break;
                        case WRITE_ROWS:
                        case EXT_WRITE_ROWS:
                        case PRE_GA_WRITE_ROWS:
                            isDataEvent = true;
                            dataObject = buildChangeData(event, 1);
                            break;
                        case UPDATE_ROWS:
                        case EXT_UPDATE_ROWS:
                        case PRE_GA_UPDATE_ROWS:
                            isDataEvent = true;
                            dataObject = buildChangeData(event, 3);
                            break;
                        case DELETE_ROWS:
                        case EXT_DELETE_ROWS:
                        case PRE_GA_DELETE_ROWS:
                            isDataEvent = true;
                            dataObject = buildChangeData(event, 2);
                            break;
                        // Each XID produces a commit record without row data.
                        case XID:
                            isDataEvent = true;
                            dataObject = buildChangeData(event, 7);
                            break;
                        case ROTATE:
                        case STOP:
                            // The next log file is opened and reading continues in the same loop;
                            // when no file is left, null is returned.
                            File nextLogFile = findNextLogFile();
                            if (nextLogFile != null) {
                                openLogFile(nextLogFile);
                            } else {
                                return null;
                            }
                            break;
                        default:
                            break;
                    }
                    // Cleared after each handled event so that a seeked event is used only once. A
                    // pending rows event stays until updatePendingEvent clears it.
                    currentEvent = null;
                } else {
                    return null;
                }
            } catch (IOException e) {
                throw createException(null, e);
            }
        }
        return dataObject;
    }
    
    // Event types: 1 insert, 2 delete, 3 update, 7 commit
    private DataObject buildChangeData(Event event, int type) {
        DataObject dataObject = new DataObject();
        ObjectValue data = null;
        // Row types read rows.get(rowIndex) after updatePendingEvent, so a multi-row event gives
        // one record per call. For three rows, call 1 makes the event pending and emits row 0,
        // call 2 emits row 1, and call 3 clears it, emits row 2 and resets rowIndex to 0.
        if (type == 1 || type == 3 || type == 2) {
            if (type == 1) {
                WriteRowsEventData eventData = event.getData();
                List<Serializable[]> rows = eventData.getRows();
                updatePendingEvent(event, rows.size());
                data = buildInsertRowData(rows.get(rowIndex));
            } else if (type == 3) {
                UpdateRowsEventData eventData = event.getData();
                List<Map.Entry<Serializable[], Serializable[]>> rows = eventData.getRows();
                updatePendingEvent(event, rows.size());
                data = buildUpdateRowData(rows.get(rowIndex));
            } else {
                DeleteRowsEventData eventData = event.getData();
                List<Serializable[]> rows = eventData.getRows();
                updatePendingEvent(event, rows.size());
                data = buildDeleteRowData(rows.get(rowIndex));
            }
            data.putString("catalog", tableMapEvent.getDatabase());
            data.putString("collectionName", tableMapEvent.getTable());
            dataObject.setData(data);
            dataObject.setCollectionName(tableMapEvent.getTable());
            // The rowid is the event's position in the file, which every row of one event shares.
            dataObject.setRowid(String.valueOf(((EventHeaderV4)event.getHeader()).getPosition()));
        }
        
        // While a rows event is pending, the index moves to its next row; otherwise it returns to
        // 0, including after a commit.
        if (pendingRowsEvent != null) {
            rowIndex++;
        } else {
            rowIndex = 0;
        }

        dataObject.setEventType(type);
        dataObject.setTransactionId(currentGtid);
        dataObject.setDataId(currentTimestamp);
        dataObject.putHeader("origin-datasource", "MysqlDataSource");
        // The SCN and timestamp headers carry the event timestamp, and the commit headers carry
        // the timestamp of the transaction's GTID event.
        dataObject.putHeader("origin-scn", String.valueOf(currentTimestamp));
        dataObject.putHeader("origin-cscn", String.valueOf(gtidTimestamp));
        dataObject.putHeader("origin-timestamp", String.valueOf(currentTimestamp));
        dataObject.putHeader("origin-commit-timestamp", String.valueOf(gtidTimestamp));
        
        return dataObject;
    }

    private ObjectValue buildInsertRowData(Serializable[] row) {
        ObjectValue data = new ObjectValue();
        List<FieldDescriptor> collectionFields = columnCache
                .getTableFields(tableMapEvent.getDatabase(), tableMapEvent.getTable());
        // For an insert, the row values fill rowData, and the key columns also fill idData.
        fillValues(data, "rowData", row, collectionFields);
        fillValues(data, "idData", row, collectionFields);
        return data;
    }

    private ObjectValue buildUpdateRowData(Map.Entry<Serializable[], Serializable[]> row) {
        ObjectValue data = new ObjectValue();
        List<FieldDescriptor> collectionFields = columnCache
                .getTableFields(tableMapEvent.getDatabase(), tableMapEvent.getTable());
        // getValue is the after-image and getKey the before-image, so new values go to rowData and
        // idData and old values go to oldData.
        fillValues(data, "rowData", row.getValue(), collectionFields);
        fillValues(data, "idData", row.getValue(), collectionFields);
        fillValues(data, "oldData", row.getKey(), collectionFields);
        return data;
    }

    private ObjectValue buildDeleteRowData(Serializable[] row) {
        ObjectValue data = new ObjectValue();
        List<FieldDescriptor> collectionFields = columnCache
                .getTableFields(tableMapEvent.getDatabase(), tableMapEvent.getTable());
        // A delete keeps an empty rowData and puts the deleted values in idData and oldData.
        data.put("rowData", new ObjectValue());
        fillValues(data, "idData", row, collectionFields);
        fillValues(data, "oldData", row, collectionFields);
        return data;
    }

    private void fillValues(ObjectValue data, String valueFieldName, Serializable[] row, List<FieldDescriptor> fields) {
        ObjectValue values = new ObjectValue();
        // Field i labels row value i, which relies on the cached column order matching the binlog
        // column order.
        for (int i = 0; i < fields.size(); i++) {
            FieldDescriptor field = fields.get(i);
            // idData takes only primary-key columns.
            if (valueFieldName.equals("idData") && !field.isIdentity()) {
                continue;
            }
            if (row[i] == null) {
                values.putString(field.getName(), (String)null);
                continue;
            }
            byte columnType = tableMapEvent.getColumnTypes()[i];
            // -4 is the signed byte form of the blob column type code
            if (columnType == ColumnType.VARCHAR.getCode() || columnType == -4
                    || ((columnType & 0xFF) == ColumnType.STRING.getCode() && row[i] instanceof byte[])) {
                // Binary and blob columns are Base64-encoded; other text is decoded with the
                // platform default charset.
                if (Boolean.valueOf(field.getProperty("isBinary"))) {
                    values.putString(field.getName(), Base64.encodeBase64String((byte[])row[i]));
                } else {
                    values.putString(field.getName(), new String((byte[])row[i]));
                }
            } else if (columnType == ColumnType.DATETIME.getCode()
                    || columnType == ColumnType.DATETIME_V2.getCode()
                    || columnType == ColumnType.TIMESTAMP.getCode()
                    || columnType == ColumnType.TIMESTAMP_V2.getCode()) {
                // Microseconds since the epoch are split into seconds and nanoseconds in UTC; for
                // example, 1500000 gives second 1 and 500000000 nanoseconds, printed with six
                // fraction digits.
                long micros = (long) row[i];
                LocalDateTime dateTime = LocalDateTime.ofEpochSecond(micros / 1000000L,
                        (int) (micros % 1000000L) * 1000, ZoneOffset.UTC);
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");
                values.putString(field.getName(), formatter.format(dateTime));
            } else if (columnType == ColumnType.DATE.getCode()) {
                long micros = (long)row[i];
                // A day has 86400000000 microseconds, so 172800000000 gives epoch day 2.
                LocalDate date = LocalDate.ofEpochDay(micros / 86400000000L);
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                values.putString(field.getName(), formatter.format(date));
            } else if (columnType == ColumnType.TIME.getCode()
                    || columnType == ColumnType.TIME_V2.getCode()) {
                long micros = (long)row[i];
                LocalTime time = LocalTime.of(0, 0);
                // The value is microseconds since midnight, so 3723000000 formats as
                // 01:02:03.000000.
                time = time.plusNanos(micros * 1000);
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSSSSS");
                values.putString(field.getName(), formatter.format(time));
            } else {
                // Other types, such as numbers, use their string form.
                values.putString(field.getName(), String.valueOf(row[i]));
            }
        }
        data.put(valueFieldName, values);
    }

    private void updatePendingEvent(Event event, int rowCount) {
        // A rows event becomes pending only when it has more than one row, and it is released once
        // rowIndex reaches its last row.
        if (pendingRowsEvent == null && rowCount > 1) {
            pendingRowsEvent = event;
        } else if (rowIndex == rowCount - 1) {
            pendingRowsEvent = null;
        }
    }

    @Override
    public long getLastScn() {
        ensureConnection();
        try (Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery("SELECT UNIX_TIMESTAMP()")) {
            if (rs.next()) {
                // The server clock in Unix seconds is moved back one second and scaled to
                // milliseconds, so 100 gives 99000.
                serverTimestamp = (rs.getLong(1) - 1) * 1000;
            }
            // When the query yields no row, the previously stored value is returned.
            return serverTimestamp;
        } catch (SQLException e) {
            throw createException(null, e);
        }
    }

    @Override
    public void start() {
        // Closes the open log file reader, if there is one.
        try {
            if (logFileReader != null) {
                logFileReader.close();
            }
        } catch (IOException e) {
            String msg = String.format("Failed to close %s log miner with options=%s",
                    isMariaDb ? "MariaDB" : "MySQL", options);
            throw createException(msg, e);
        }        
    }

    @Override
    public void stop() {
        // Closes the reader through start, then closes the connection only when the options have a
        // data source.
        start();
        if (options.getDataSource() != null && connection != null) {
            JdbcUtils.closeConnection(connection);
            connection = null;
        }
    }

    protected RuntimeException createException(String message, Throwable cause) {
        // A null message yields an exception that carries only the cause.
        if (message != null) {
            if (cause != null)
                return new LogMinerException2(message, cause);
            else {
                return new LogMinerException2(message);
            }
        }
        return new LogMinerException2(cause);
    }    
}
