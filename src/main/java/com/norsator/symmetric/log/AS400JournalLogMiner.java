/*
 * Reads journal entries from the IBM i table function qsys2.display_journal over an inclusive
 * sequence-number range and turns them into DataObject change records. open() must run first to
 * create the cursor, and setLogTriggerMap must be called before nextRow() reaches a row entry,
 * because each table's trigger is looked up there. nextRow() resolves the entry's table from the
 * platform cache and passes the row through createRowData, populateData and parseJournalEntry,
 * which decodes the entry_data bytes column by column through read methods that each return the
 * next byte offset. The oldRowData field carries a UB before-image across calls to the following
 * UP entry, and start() and stop() close the shared cursor.
 */
package com.norsator.symmetric.log;

import com.ibm.as400.access.AS400PackedDecimal;
import com.norsator.symmetric.console.impl.EncodedString;
import com.norsator.symmetric.console.impl.DataObject;
import com.norsator.symmetric.console.impl.JsonValue2;
import com.norsator.symmetric.console.impl.LogMinerOptions;
import com.norsator.symmetric.console.impl.NumberValue;
import com.norsator.symmetric.console.impl.ObjectValue;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.util.Arrays;
import org.norsator.db.model.Column;
import org.norsator.db.model.PlatformColumn;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlReadCursor;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.mapper.RowMapper;
import org.norsator.symmetric.ISymmetricEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AS400JournalLogMiner implements LogMiner {

    private final Logger log = LoggerFactory.getLogger(new EncodedString(new long[] { -2551471713779896240L, -4066725443669494390L,
            -4284816461577091695L, 4020321807734670777L, -2952473824541314309L, -3201259330774836281L, -6500790322396559572L }).toString());

    /**
     * Source of the parameter service and of the target platform used for table lookups,
     * primary-key completion and the SQL template.
     */
    private ISymmetricEngine symmetricEngine;

    protected ISqlTemplate sqlTemplate;

    private LogMinerOptions options;

    /**
     * Upper bound of the scan, read from the options in open() and bound as the second query
     * parameter.
     */
    private long endId;

    /**
     * Shared by open, nextRow, start and stop; null means no scan is active, and nextRow then
     * returns null at once.
     */
    protected ISqlReadCursor<Row> cursor;

    /**
     * The before-image from the most recent UB entry, used as oldData by the next UP entry. It is
     * cleared once an UP entry has used it or an entry is skipped, so an UP with no UB of its own
     * falls back to its own image.
     */
    protected ObjectValue oldRowData;

    /**
     * Keyed by schema and table name joined with a dot; an entry whose table has no trigger here,
     * or whose trigger rejects its event type, is skipped unless it is a UB entry.
     */
    protected Map<String, LogTrigger> logTriggerMap;

    /**
     * Codes as they appear in journal_entry_type; toEventType maps PT and PX to 1, UP to 3, DL to
     * 2, CM to 7 and RB to 36, and every other code, UB and DR included, to -1.
     */
    protected final static String ENTRY_TYPE_PT = "PT";

    protected final static String ENTRY_TYPE_PX = "PX";

    protected final static String ENTRY_TYPE_UB = "UB";

    protected final static String ENTRY_TYPE_UP = "UP";

    protected final static String ENTRY_TYPE_DL = "DL";

    protected final static String ENTRY_TYPE_DR = "DR";

    protected final static String ENTRY_TYPE_RB = "RB";

    protected final static String ENTRY_TYPE_CM = "CM";
    
    /**
     * EBCDIC code page used for CHAR, VARCHAR, TIME, DATE, TIMESTAMP, BOOLEAN and NUMERIC fields.
     */
    protected final static Charset CP1140_CHARSET = Charset.forName("cp1140");

    /**
     * Used for NCHAR and NVARCHAR; Java's UTF-16 decoder reads big-endian when the bytes carry no
     * byte-order mark.
     */
    protected final static Charset UTF16_CHARSET = Charset.forName("UTF-16");

    /**
     * Both names are read from parameters in open() and getLastScn(), with defaults SYM and
     * QSQJRN, and are placed into the query text.
     */
    String journalLibrary = null;

    String journalName = null;

    /**
     * When true, populateData adds an RRN column from count_or_rrn to every entry that is neither
     * event type 2 nor 3.
     */
    boolean rowIdentifierAsColumn = true;

    public AS400JournalLogMiner() {
    }

    /**
     * Keeps the engine and options; open() later reads the sequence range from the options and the
     * journal parameters from the engine.
     */
    public AS400JournalLogMiner(ISymmetricEngine engine, IDatabasePlatform platform, LogMinerOptions options) {
        this.symmetricEngine = engine;
        this.sqlTemplate = engine.getTargetDialect().getPlatform().getSqlTemplate();
        this.options = options;
    }

    @Override
    public void open() {
        // The range is inclusive at both ends: start 100 and end 200 select entries 100 through
        // 200.
        long startId = options.getStartScn();
        endId = options.getEndScn();
        try {
            this.journalLibrary = symmetricEngine.getParameterService().getString("as400.journal.library", "SYM");
            this.journalName = symmetricEngine.getParameterService().getString("as400.journal.name", "QSQJRN");
            this.rowIdentifierAsColumn = symmetricEngine.getParameterService().is("include.rowidentifier.as.column", true);
            // The object column is split into a 10-character table name and a 10-character
            // library, which nextRow and createRowData trim before use.
            String sql = "select journal_code, journal_entry_type, substr(object,1,10) as table, substr(object,11,10) AS library, "
                    + "commit_cycle, entry_timestamp, sequence_number,entry_data, count_or_rrn " + "from table (qsys2.display_journal( '"
                    + journalLibrary + "', '" + journalName + "'))  "
                    + "where journal_entry_type in ('PT', 'PX', 'DL', 'DR', 'UP', 'UB', 'CM', 'RB') and sequence_number >= ?"
                    + " and sequence_number <= ?";
            this.cursor = sqlTemplate.queryForCursor(sql, new RowMapper(), new Object[] { startId, endId }, new int[] { Types.DECIMAL, Types.DECIMAL });

        } catch (Exception e) {
            // Any failure here, including the parameter lookups, surfaces as LogMinerException2
            // with the options in the message.
            String msg = String.format("Failed to init AS400 log miner with options=%s", options);
            // Any failure here, the parameter lookups included, leaves cursor unset, so a later
            // nextRow returns null.
            throw new LogMinerException2(msg, e);
        }
    }

    @Override
    public DataObject nextRow() {
        DataObject dataObject = null;
        // Once the query runs out, the cursor is closed and nulled, which ends this loop and makes
        // later calls return straight away.
        while (cursor != null) {
            Row row = cursor.next();
            if (row == null) {
                cursor.close();
                cursor = null;
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Row: {}", row);
                }
                String rawEventType = row.getString("journal_entry_type");

                // UB maps to event type -1, so this flag is what lets it past the untracked-type
                // check below.
                boolean isUpdateOld = false;
                if (ENTRY_TYPE_UB.equals(rawEventType)) {
                    isUpdateOld = true;
                }

                dataObject = new DataObject();
                dataObject.setEventType(toEventType(rawEventType));
                // DR and any other unmapped code are logged at info level and skipped without
                // touching oldRowData.
                if (dataObject.getEventType() < 0 && !isUpdateOld) {
                    log.info("Journal entry type not being tracked, skipping (" + rawEventType + ")");
                    continue;
                }

                dataObject.setTransactionId(row.getString("commit_cycle"));
                // A commit_cycle of "0" marks the entry auto-committed; a null cycle leaves
                // autoCommit unset.
                if (dataObject.getTransactionId() != null && dataObject.getTransactionId().equals("0")) {
                    dataObject.setAutoCommit(true);
                }
                dataObject.setDataId(row.getLong("sequence_number"));

                // commit and rollback entries carry no row data and are returned as they are
                if (dataObject.getEventType() == 7 || dataObject.getEventType() == 36) {
                    break;
                }

                // The query pads table and library to 10 characters, so both are trimmed before
                // the cache lookup.
                dataObject.setCollectionName(row.getString("table") != null ? row.getString("table").trim() : null);
                String schemaName = row.getString("library");

                Table table = symmetricEngine.getTargetDialect().getPlatform().getTableFromCache(null, schemaName.trim(),
                        dataObject.getCollectionName().trim(), false);

                // Without a primary key every column is made a key, so idData later holds the
                // whole row image.
                if (table.getPrimaryKeyColumnCount() == 0) {
                    table = symmetricEngine.getTargetDialect().getPlatform().makeAllColumnsPrimaryKeys(table);
                }

                LogTrigger logTrigger = logTriggerMap.get(table.getSchema() + "." + table.getName());
                // Precedence groups this as (trigger found and it matches) or UB, so a UB entry is
                // decoded even when its table has no trigger.
                if (logTrigger != null && logTrigger.matchesDmlType(dataObject.getEventType()) || (rawEventType != null && rawEventType.equals("UB"))) {
                    dataObject.setData(createRowData(dataObject.getEventType(), table, row, isUpdateOld));
                } else {
                    // A skipped entry, such as the UP of an untracked table, drops any held UB image.
                    oldRowData = null;
                    dataObject = null;
                    continue;
                }

                // The UB image now sits in oldRowData; the loop reads on so the following UP can
                // take it as oldData.
                if (isUpdateOld) {
                    continue;
                }

                break;
            }
        }
        return dataObject;
    }

    /**
     * The payload holds the trimmed library as schema plus the rowData, idData and, for event
     * types 2 and 3, oldData entries set by populateData.
     */
    protected ObjectValue createRowData(int eventType, Table table, Row row, boolean isUpdateOld) {
        ObjectValue data = new ObjectValue();
        data.putString("schema", row.getString("library").trim());
        populateData(data, table, row, eventType, isUpdateOld);
        return data;
    }

    protected void populateData(ObjectValue data, Table table, Row row, int eventType, boolean isUpdateOld) {
        byte[] entryData = (byte[]) row.get("entry_data");
        ObjectValue rowData = new ObjectValue();
        ObjectValue pkData = new ObjectValue();

        parseJournalEntry(table, entryData, rowData, pkData);

        if (isUpdateOld) {
            // Set before the branch below; a UB entry carries event type -1, so it also passes
            // through the last branch.
            oldRowData = rowData;
        }

        data.put("rowData", rowData);
        data.put("idData", pkData);

        // Event type 2 (DL): the deleted image serves as both row data and old data.
        if (eventType == 2) {
            data.put("oldData", rowData);
        } else if (eventType == 3) {
            // Event type 3 (UP): takes the held UB image if there is one, then clears it so no
            // later update can reuse it.
            if (oldRowData == null) {
                log.debug("UB events not being captured, UB entry is present only if IMAGES(*BOTH) is specified on the STRJRNPF command");
            }
            data.put("oldData", oldRowData == null ? rowData : oldRowData);
            oldRowData = null;
        } else {
            // Event types 1 and -1 get the record number as an RRN column, e.g. count_or_rrn 57
            // adds RRN 57.
            if (rowIdentifierAsColumn) {
                row.getBigDecimal("count_or_rrn");
                NumberValue numberValue = new NumberValue(Long.valueOf(row.getLong("count_or_rrn")).toString());
                rowData.put("RRN", numberValue);
            }
            data.put("rowData", rowData);
        }
    }

    /**
     * The column order in the table model must match the field order in the entry, because each
     * read method starts at the running offset and returns the offset of the next field. A failure
     * logs the hex entry, the last offset, the current column and the values decoded so far, then
     * is rethrown as a RuntimeException naming the table.
     */
    public void parseJournalEntry(Table table, byte[] entry, ObjectValue rowData, ObjectValue pkData) {
        if (log.isDebugEnabled()) {
            log.debug("journal entry:" + Hex.encodeHexString(entry));
        }

        int position = 0;
        PlatformColumn platformColumn = null;
        Column logColumn = null;

        try {

            for (Column column : table.getColumns()) {

                // RRN is never read from the entry bytes; populateData may add it from
                // count_or_rrn instead.
                if (!column.getName().equals("RRN")) {

                    // The type comes from the db2as400 platform column; a type not matched below
                    // leaves the offset unchanged.
                    platformColumn = column.getPlatformColumns().get("db2as400");
                    logColumn = column;

                    if (platformColumn.getType().equals("INTEGER")) {
                        position = readInteger(entry, rowData, pkData, column, position);
                    } else if (platformColumn.getType().equals("SMALLINT")) {
                        position = readSmallInt(entry, rowData, pkData, column, position);
                    } else if (platformColumn.getType().equals("BIGINT")) {
                        position = readBigInt(entry, rowData, pkData, column, position);
                    } else if (platformColumn.getType().equals("VARCHAR")) {
                        position = readVarchar(entry, rowData, pkData, column, position, platformColumn);
                    } else if (platformColumn.getType().equals("CHAR")) {
                        position = readChar(entry, rowData, pkData, column, position, platformColumn, CP1140_CHARSET);
                    } else if ((platformColumn.getType().equals("NCHAR")) || (platformColumn.getType().equals("NVARCHAR"))) {
                        position = readChar(entry, rowData, pkData, column, position, platformColumn, UTF16_CHARSET);
                    } else if (platformColumn.getType().equals("TIME")) {
                        position = readTime(entry, rowData, pkData, column, position, platformColumn);
                    } else if (platformColumn.getType().equals("DATE")) {
                        position = readDate(entry, rowData, pkData, column, position, platformColumn);
                    } else if (platformColumn.getType().equals("TIMESTAMP")) {
                        position = readTimestamp(entry, rowData, pkData, column, position, platformColumn);
                    } else if (platformColumn.getType().equals("BOOLEAN")) {
                        position = readBoolean(entry, rowData, pkData, column, position, platformColumn);
                    } else if (platformColumn.getType().equals("DECIMAL")) {
                        position = readDecimal(entry, rowData, pkData, column, position, platformColumn);
                    } else if (platformColumn.getType().equals("NUMERIC")) {
                        position = readNumeric(entry, rowData, pkData, column, position, platformColumn);
                    } else if (platformColumn.getType().equals("CLOB") || platformColumn.getType().equals("BLOB")
                            || platformColumn.getType().equals("DCLOB")) {
                        position = readLob(entry, rowData, pkData, column, position, platformColumn);
                    }
                }
            }
        } catch (Exception e) {

            if (log.isInfoEnabled()) {
                log.info("Journal entry failed to read: " + Hex.encodeHexString(entry));
                log.info("Last position recorded: " + position);
                log.info("Platform column: " + logColumn.getName() + ", type: " + platformColumn.getType());
                for (JsonValue2 element : pkData.getProperties().values()) {
                    log.info("PK " + element.getType() + ", " + element.asString());
                }
                for (JsonValue2 element : rowData.getProperties().values()) {
                    log.info("Element " + element.getType() + ", " + element.asString());
                }
            }

            throw new RuntimeException("Unable to read DB2 AS400 journal for table " + table.getFullyQualifiedTableName(), e);

        }

    }

    /**
     * Four big-endian bytes, the ByteBuffer default, as a signed int, e.g. 00 00 01 2C gives 300.
     * Each read method also copies its value into pkData when the column is a key.
     */
    public int readInteger(byte[] entry, ObjectValue value, ObjectValue pkData, Column column, int startPosition) throws SQLException {

        NumberValue numberValue = new NumberValue(
                Integer.valueOf(ByteBuffer.wrap(Arrays.copyOfRange(entry, startPosition, startPosition + 4)).getInt()).toString());
        value.put(column.getName(), numberValue);

        if (column.isPrimaryKey()) {
            pkData.put(column.getName(), numberValue);
        }
        startPosition = startPosition + 4;
        return startPosition;
    }

    /**
     * Two big-endian bytes as a signed short, e.g. FF FE gives -2.
     */
    public int readSmallInt(byte[] entry, ObjectValue value, ObjectValue pkData, Column column, int startPosition) throws SQLException {

        NumberValue numberValue = new NumberValue(
                Short.valueOf(ByteBuffer.wrap(Arrays.copyOfRange(entry, startPosition, startPosition + 2)).getShort()).toString());
        value.put(column.getName(), numberValue);

        if (column.isPrimaryKey()) {
            pkData.put(column.getName(), numberValue);
        }
        startPosition = startPosition + 2;
        return startPosition;
    }

    /**
     * Eight big-endian bytes as a signed long.
     */
    public int readBigInt(byte[] entry, ObjectValue value, ObjectValue pkData, Column column, int startPosition) throws SQLException {

        NumberValue numberValue = new NumberValue(
                Long.valueOf(ByteBuffer.wrap(Arrays.copyOfRange(entry, startPosition, startPosition + 8)).getLong()).toString());
        value.put(column.getName(), numberValue);

        if (column.isPrimaryKey()) {
            pkData.put(column.getName(), numberValue);
        }
        startPosition = startPosition + 8;
        return startPosition;
    }

    /**
     * The field is a 2-byte length followed by room for the declared size; only the used bytes are
     * decoded, but the offset skips the full width. E.g. VARCHAR(10) holding ABC: length 3, three
     * bytes decoded, returns start + 12.
     */
    public int readVarchar(byte[] entry, ObjectValue value, ObjectValue pkData, Column column, int startPosition, PlatformColumn platformColumn)
            throws SQLException {

        int actualSize = ByteBuffer.wrap(Arrays.copyOfRange(entry, startPosition, startPosition + 2)).getShort();

        startPosition = startPosition + 2;
        String stringValue = decodeString(entry, startPosition, startPosition + actualSize);

        value.putString(column.getName(), stringValue);

        if (column.isPrimaryKey()) {
            pkData.putString(column.getName(), stringValue);
        }

        startPosition = startPosition + platformColumn.getSize();
        return startPosition;
    }

    /**
     * A fixed-width field of the declared size, doubled for UTF-16 because each character takes
     * two bytes, so NCHAR(5) consumes 10 bytes. Trailing spaces are kept; only NUL characters are
     * removed.
     */
    public int readChar(byte[] entry, ObjectValue value, ObjectValue pkData, Column column, int startPosition, PlatformColumn platformColumn,
            Charset charset) throws SQLException {

        int size = platformColumn.getSize();
        if (charset.equals(UTF16_CHARSET)) {
            size *= 2;
        }
        String stringValue = decodeStringWithCharset(entry, startPosition, startPosition + size, charset);
        value.putString(column.getName(), stringValue);

        if (column.isPrimaryKey()) {
            pkData.putString(column.getName(), stringValue);
        }
        startPosition = startPosition + size;
        return startPosition;
    }

    /**
     * Eight characters with dots turned into colons, e.g. 12.30.45 becomes 12:30:45.
     */
    public int readTime(byte[] entry, ObjectValue value, ObjectValue pkData, Column column, int startPosition, PlatformColumn platformColumn)
            throws SQLException {

        String time = decodeString(entry, startPosition, startPosition + 8).replaceAll("\\.", ":");
        value.putString(column.getName(), time);

        if (column.isPrimaryKey()) {
            pkData.putString(column.getName(), time);
        }
        startPosition = startPosition + 8;
        return startPosition;
    }

    /**
     * Skips the field's first byte, decodes the next 10 characters and advances 11 bytes in all.
     */
    public int readDate(byte[] entry, ObjectValue value, ObjectValue pkData, Column column, int startPosition, PlatformColumn platformColumn)
            throws SQLException {

        String stringValue = decodeString(entry, startPosition + 1, startPosition + 11);

        value.putString(column.getName(), stringValue);

        if (column.isPrimaryKey()) {
            pkData.putString(column.getName(), stringValue);
        }
        startPosition = startPosition + 11;
        return startPosition;
    }

    public int readTimestamp(byte[] entry, ObjectValue value, ObjectValue pkData, Column column, int startPosition, PlatformColumn platformColumn)
            throws SQLException {
        // After every dot becomes a colon, characters 0-9 stay as the date, character 10 becomes a
        // space, 11-18 stay as the time, character 19 becomes a dot and the rest is the fraction.
        // A decoded string under 20 characters makes substring throw, which parseJournalEntry logs
        // and rethrows.
        String stringValue = decodeString(entry, startPosition, startPosition + 25).replaceAll("\\.", ":");
        stringValue = stringValue.substring(0, 10) + " " + stringValue.substring(11, 19) + "." + stringValue.substring(20);
        value.putString(column.getName(), stringValue);

        if (column.isPrimaryKey()) {
            pkData.putString(column.getName(), stringValue);
        }
        startPosition = startPosition + 25;

        return startPosition;
    }

    /**
     * One byte decoded as a one-character string, with no conversion to true or false.
     */
    public int readBoolean(byte[] entry, ObjectValue value, ObjectValue pkData, Column column, int startPosition, PlatformColumn platformColumn)
            throws SQLException {
        String stringValue = decodeString(entry, startPosition, startPosition + 1);
        value.putString(column.getName(), stringValue);

        if (column.isPrimaryKey()) {
            pkData.putString(column.getName(), stringValue);
        }
        startPosition = startPosition + 1;
        return startPosition;
    }

    /**
     * Packed decimal takes floor(precision / 2) + 1 bytes, e.g. DECIMAL(7,2) uses 4 bytes. Only
     * precision 0 or 1 gives a one-byte field, so only those can hit the zero-byte null check. The
     * value is decoded as a BigDecimal and written in plain notation.
     */
    public int readDecimal(byte[] entry, ObjectValue value, ObjectValue pkData, Column column, int startPosition, PlatformColumn platformColumn)
            throws SQLException {
        int packedSize = ((int) Math.floor(column.getSizeAsInt() / 2.0)) + 1;

        byte[] tempArray = Arrays.copyOfRange(entry, startPosition, startPosition + packedSize);
        if (tempArray.length == 1 && tempArray[0] == 0) {
            JsonValue2 emptyElement = null;
            value.put(column.getName(), emptyElement);
            if (column.isPrimaryKey()) {
                pkData.put(column.getName(), emptyElement);
            }
            startPosition = startPosition + packedSize;
            return startPosition;
        }

        // E.g. DECIMAL(5,2) takes 3 bytes, and 12 34 5C decodes to 123.45.
        BigDecimal decimalValue = (BigDecimal) new AS400PackedDecimal(column.getSizeAsInt(), column.getScale())
                .toObject(Arrays.copyOfRange(entry, startPosition, startPosition + packedSize));

        NumberValue numberValue = new NumberValue(decimalValue.toPlainString());

        value.put(column.getName(), numberValue);

        if (column.isPrimaryKey()) {
            pkData.put(column.getName(), numberValue);
        }
        startPosition = startPosition + packedSize;
        return startPosition;
    }

    /**
     * Zoned decimal: one EBCDIC byte per digit over the column's precision, with the sign in the
     * zone bits of the last byte. A negative value's last byte is rewritten inside the caller's
     * entry array.
     */
    public int readNumeric(byte[] entry, ObjectValue value, ObjectValue pkData, Column column, int startPosition, PlatformColumn platformColumn)
            throws SQLException {

        int lastPostion = startPosition + column.getSizeAsInt() - 1;
        boolean isNegative = false;
        boolean isNull = false;

        byte lastChar = entry[lastPostion];
        // A last byte of 0x40 stores a NumberValue with null text, and the null is not copied into
        // pkData.
        if (lastChar == 0x40) {
            isNull = true;
        } else {
            // A clear 0x20 bit marks a negative value; setting it makes the byte a plain digit so
            // the text parses, e.g. NUMERIC(5,2) F0 F1 F2 F3 D4: D4 becomes F4 and the text reads
            // 01234.
            if (!((lastChar & 0x20) > 0)) {
                entry[lastPostion] = (byte)(lastChar |0x20);
                isNegative = true;
            }
        }

        if (isNull) {
            value.put(column.getName(), new NumberValue(null));
        } else {

            String stringValue = new String(Arrays.copyOfRange(entry, startPosition, startPosition + (column.getSizeAsInt())), CP1140_CHARSET)
                    .replaceAll("\\.", ":");
            // The scale splits the digits: 01234 with scale 2 becomes 012.34, then -12.34 after
            // negation.
            if (column.getScale() > 0) {

                stringValue = stringValue.substring(0, (column.getSizeAsInt() - column.getScale())) + "."
                        + stringValue.substring((column.getSizeAsInt() - column.getScale()));
            }

            BigDecimal bigDecimalValue = new BigDecimal(stringValue);
            if (isNegative) {
                bigDecimalValue = bigDecimalValue.negate();
            }
            // Trailing zeros go, so 100.50 becomes 100.5 and 100.00 becomes 100.
            stringValue = bigDecimalValue.stripTrailingZeros().toPlainString();

            NumberValue numberValue = new NumberValue(stringValue);

            value.put(column.getName(), numberValue);
            if (column.isPrimaryKey()) {
                pkData.put(column.getName(), numberValue);
            }

        }
        startPosition = startPosition + column.getSizeAsInt();
        return startPosition;
    }

    /**
     * Stores the one-character string \b in place of the LOB content and skips 44 bytes; the value
     * never goes into pkData.
     */
    public int readLob(byte[] entry, ObjectValue value, ObjectValue pkData, Column column, int startPosition, PlatformColumn platformColumn)
            throws SQLException {

        value.putString(column.getName(), "\b");
        startPosition = startPosition + 44;
        return startPosition;
    }

    protected String decodeString(byte[] original, int from, int to) {
        return decodeStringWithCharset(original, from, to, CP1140_CHARSET);
    }

    /**
     * Every NUL character is dropped from the decoded text, so zero bytes vanish while spaces
     * stay.
     */
    protected String decodeStringWithCharset(byte[] original, int from, int to, Charset charset) {
        String str = new String(Arrays.copyOfRange(original, from, to), charset);
        return str.replaceAll((char) 0 + "", "");
    }

    /**
     * Null or unknown codes give -1, which nextRow treats as untracked except for UB.
     */
    protected int toEventType(String eventType) {
        if (ENTRY_TYPE_PT.equals(eventType) || ENTRY_TYPE_PX.equals(eventType)) {
            return 1;
        } else if (ENTRY_TYPE_UP.equals(eventType)) {
            return 3;
        } else if (ENTRY_TYPE_DL.equals(eventType)) {
            return 2;
        } else if (ENTRY_TYPE_CM.equals(eventType)) {
            return 7;
        } else if (ENTRY_TYPE_RB.equals(eventType)) {
            return 36;
        }

        return -1;
    }

    @Override
    public long getLastScn() {
        this.journalLibrary = symmetricEngine.getParameterService().getString("as400.journal.library", "SYM");
        this.journalName = symmetricEngine.getParameterService().getString("as400.journal.name", "QSQJRN");
        return sqlTemplate.queryForLong("select max(sequence_number) as sequence_number from table (qsys2.display_journal( '" + journalLibrary
                + "', '" + journalName + "'))");
    }

    @Override
    public void start() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    @Override
    public void stop() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    @Override
    public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap) {
        this.logTriggerMap = logTriggerMap;
    }

}
