/*
 * Turns rows of the PostgreSQL test_decoding output into captured Data changes. matchesRow accepts
 * only lines that start with table. processOutput splits off the table name and event letter, then
 * filters by configured trigger, event type, loopback and sync condition. parseNameValues and its
 * two value parsers fill name-to-value maps, which formatValues renders as CSV for the row and key
 * columns. The accepted change is held in currentData until nextData returns it, so each match
 * must be read before the next row is matched.
 */
package com.norsator.symmetric.log;

import com.norsator.symmetric.console.impl.EncodedString;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.SymmetricException;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the test_decoding output format of PostgreSQL.
 */
public class TestDecodingParser implements TransactionDataSource {

    private final Logger log = LoggerFactory.getLogger(new EncodedString(new long[]{5479967742594559098L, -565653926235223940L, 6724809335603024471L, 1824775587880898735L, 5173385232365094582L, -8000483607731175932L, -2553852555493533819L, -5263937888359399516L}).toString());

    protected final static char QUOTE = '\'';
    protected final static char NULL_CHAR = 0;
    
    // Insert, Update or Delete
    protected final static String DML_TYPES = "IUD"; 

    /**
     * Looked up with the table name exactly as it appears in the output line, e.g. public.orders.
     */
    protected Map<String, LogTrigger> logTriggers;
    protected Data currentData;
    protected Set<String> ignoredTables = new HashSet<String>();
    protected Map<String, IncomingTransaction> incomingTransactions = new HashMap<>();
    /**
     * Ids of transactions from incoming batches that were seen in the log, whether their changes
     * were dropped or captured.
     */
    protected Set<String> loopbackTransactionIds = new HashSet<>();
    
    public TestDecodingParser() {
    }
    
    public TestDecodingParser(Map<String, LogTrigger> logTriggerMap) {
        this.logTriggers = logTriggerMap;
    }
    
    @Override
    public boolean matchesRow(Row row) throws MinerException{
        String output = row.getString("data");
        log.trace(output);
        // Only change lines begin with table, so BEGIN and COMMIT lines are skipped.
        if (output.startsWith("table") && processOutput(row.getString("xid"), output)) {
            return true;
        }
        return false;
    }
 
    /**
     * Determines if the output row is a captured DML change and, if so, keeps it as the current data.
     * @param xid the transaction id
     * @param output the output row
     * @return true if the row produced data to capture
     */
    protected boolean processOutput(String xid, String output) {
        // For a line such as table public.orders: INSERT: id[integer]:1, the first colon ends the
        // name. Offset 6 skips the word table and its space, and the character two past the colon
        // is the event letter I, U or D.
        int colonIndex = output.indexOf(":");
        String tableName = output.substring(6, colonIndex);
        
        String dmlType = output.substring(colonIndex + 2, colonIndex + 3).toUpperCase();
        // Any other letter, such as T from TRUNCATE, is not a row change and is skipped.
        if (!DML_TYPES.contains(dmlType)) {
            log.debug("Ignoring non-dml event type {}", dmlType);
            return false;
        }
        
        IncomingTransaction incomingTransaction = incomingTransactions.get(xid);
        DataEventType eventType = DataEventType.getEventType(output.substring(colonIndex+2, colonIndex+3).toUpperCase());
        LogTrigger logTrigger = logTriggers.get(tableName);
        if (logTrigger == null) {
            log.debug("Ignoring table {} because it is not configured for capture", tableName);
        } else if (!logTrigger.matchesEventType(eventType)) {
            log.debug("Ignoring {} event for table {} because it is not configured for capture", eventType.getCode(), tableName);
        } else if (incomingTransaction != null && !logTrigger.getTrigger().isSyncOnIncomingBatch()) {
            log.debug("Loopback prevention for transaction {} from source node {}", xid, incomingTransaction.getSourceNodeId());
            loopbackTransactionIds.add(xid);
        } else {
            // INSERT, UPDATE and DELETE are each six letters, so the values start ten characters
            // after the colon: colon, space, six letters, colon, space.
            String nameValueText = output.substring(colonIndex+10);
            // test_decoding prints (no-tuple-data) for a delete on a table without a primary key,
            // so such deletes cannot be keyed and are dropped.
            if (eventType == DataEventType.DELETE && nameValueText.equals("(no-tuple-data)")) {
                if (!ignoredTables.contains(tableName)) {
                    log.error("Table {} has no primary key, so deletes and updates to primary key cannot be replicated", tableName);
                    ignoredTables.add(tableName);
                }
            } else {
                OldNewValues oldNewMap = parseNameValues(nameValueText, eventType);
                // Key values come from the old key when an update printed one, and otherwise from
                // the new values, ordered by the history's primary key columns.
                String pkData = formatValues(oldNewMap .getKeyValues(), logTrigger.getTriggerHistory().getParsedPkColumnNames());
                String rowData = null;
                if (eventType != DataEventType.DELETE) {
                    rowData = formatValues(oldNewMap.getNewValues(), logTrigger.getTriggerHistory().getParsedColumnNames());
                } 
                Data data = new Data(logTrigger.getTrigger().getSourceTableName(), eventType, rowData, pkData, logTrigger.getTriggerHistory(), logTrigger.getTrigger().getChannelId(), xid, incomingTransaction == null ? null : incomingTransaction.getSourceNodeId());
                if (logTrigger.isSyncConditionMet(data)) {
                    // A captured change from another node also records its transaction id, and the
                    // Data carries that node as its source.
                    if (incomingTransaction != null) {
                        loopbackTransactionIds.add(xid);
                    }
                    currentData = data;
                    return true;
                } else {
                    log.debug("Ignoring {} event for table {} because it doesn't meet the sync condition", eventType.getCode(), tableName);
                }
            }
        }
        return false;
    }
    
    protected String formatValues(Map<String, Object> map, String [] orderedColumnNames) {
        StringBuilder sb = new StringBuilder();
        // Values are joined in column order with commas, and a column missing from the map or
        // holding null leaves an empty field. Numbers are written as is, and byte arrays as
        // Base64. Everything else goes in double quotes, with backslashes and double quotes
        // escaped. For example, the values 1, null and x"y give 1,,"x\"y".
        if (orderedColumnNames != null && map != null) {
            for (int i = 0; i < orderedColumnNames.length; i++) {
                String name = orderedColumnNames[i];
                if (i > 0) {
                    sb.append(",");
                }
                Object object = map.get(name);
                if (object != null) {
                    if (object instanceof Number) {
                        sb.append(object.toString());
                    } else if (object instanceof byte[]) {
                        sb.append(new String(Base64.encodeBase64((byte [])object)));
                    } else {
                        object = object.toString().replace("\\", "\\\\").replace("\"", "\\\"");
                        sb.append("\"").append(object.toString()).append("\"");
                    }
                }
            }
        }
        return sb.toString();        
    }
    
    protected OldNewValues parseNameValues (String nameValues, DataEventType eventType) {
        OldNewValues oldNewMap = new OldNewValues();
        // Values go into the new map unless an update line starts with an old-key section.
        Map<String, Object> map = oldNewMap.getNewValues();

        int startIndex = 0;
        while (startIndex < nameValues.length()) {
            if (eventType == DataEventType.UPDATE) {
                // old-key: plus its space is nine characters and new-tuple: plus its space is
                // eleven. new-tuple is looked for only after old values were read, so an update
                // without old-key is read straight into the new map.
                if (startIndex == 0 && nameValues.startsWith("old-key:")) {
                    map = oldNewMap.getOldValues();
                    startIndex += 9;
                    continue;
                } else if (oldNewMap.getOldValues().size() > 0 && nameValues.indexOf("new-tuple:", startIndex) == startIndex) {
                    map = oldNewMap.getNewValues();
                    startIndex += 11;
                    continue;
                }
            }
            
            // Each entry is name[type]:value. The value starts two past the closing bracket to
            // skip ]:, and a leading quote selects the quoted parser.
            int bracketStartIndex = nameValues.indexOf("[", startIndex);
            int bracketEndIndex = nameValues.indexOf("]", bracketStartIndex);
            String name = nameValues.substring(startIndex, bracketStartIndex);
            String type = nameValues.substring(bracketStartIndex + 1, bracketEndIndex);
            int valueStartIndex = bracketEndIndex + 2;
            int valueEndIndex = -1;
            char firstChar = nameValues.charAt(valueStartIndex);
            if (firstChar == QUOTE) {
                valueEndIndex = parseQuotedValue(nameValues, name, type, valueStartIndex, valueEndIndex, map);
            } else {
                valueEndIndex = parseUnquotedValue(nameValues, name, type, valueStartIndex, valueEndIndex, map);
            }
            
            // Both parsers return the index of the space after the value, or the line length at
            // the end, so adding one moves to the next name.
            startIndex = valueEndIndex + 1;
        }
        return oldNewMap;        
    }
    
    protected int parseQuotedValue(String nameValues, String name, String type, int startIndex, int endIndex, Map<String,Object> map) {
        Object value = null;
        // A bytea value is printed as '\x0102', and skipping the quote, backslash and x leaves hex
        // that is decoded to bytes.
        if (type.equals("bytea")) {
            endIndex = nameValues.indexOf("'", startIndex+1);
            try {
                value = Hex.decodeHex(nameValues.substring(startIndex+3, endIndex));
                endIndex++;
            } catch (DecoderException e) {
                throw new SymmetricException(e);
            }            
        } else if (type.startsWith("time") || type.equals("interval")) {
            endIndex = nameValues.indexOf("'", startIndex+1);
            value = nameValues.substring(startIndex+1, endIndex);
            // A space is put before the zone offset, found at the last + or else the last -, e.g.
            // 10:15:00+02 becomes 10:15:00 +02.
            if (type.equals("timestamp with time zone") || type.equals("time with time zone")) {
                int tzIndex = ((String)value).lastIndexOf("+");
                if (tzIndex == -1) {
                    tzIndex = ((String)value).lastIndexOf("-");
                }
                if (tzIndex != -1) {
                    value = ((String)value).substring(0, tzIndex) + " " + ((String)value).substring(tzIndex);
                }
            }
            endIndex++;
        } else {
            StringBuilder sb = new StringBuilder();
            endIndex = startIndex + 1;
            // Two quotes in a row stand for one literal quote, and a quote followed by a space
            // closes the value. Resetting thisChar after a doubled quote keeps a third quote from
            // pairing with it, e.g. 'it''s' reads as it's.
            char thisChar = NULL_CHAR;
            char lastChar = NULL_CHAR;
            while (endIndex < nameValues.length()) {
                thisChar = nameValues.charAt(endIndex);
                if (thisChar == QUOTE) {
                    if (lastChar == QUOTE) {
                        sb.append(thisChar);
                        thisChar = NULL_CHAR;
                    }
                } else if (thisChar == ' ' && lastChar == QUOTE) {
                    break;
                } else {
                    sb.append(thisChar);
                }
                endIndex++;
                lastChar = thisChar;
            }
            value = sb.toString();
        }
        
        map.put(name, value);
        
        return endIndex;
    }

    protected int parseUnquotedValue(String nameValues, String name, String type, int startIndex, int endIndex, Map<String,Object> map) {
        Object value = null;
        char firstChar = nameValues.charAt(startIndex);
        endIndex = nameValues.indexOf(" ", startIndex);
        if (endIndex == -1) {
            endIndex = nameValues.length();
        }

        // An unquoted value starting with n is taken as null.
        if (firstChar == 'n' || firstChar == 'N') {
            value = null;
        } else if (type.equals("boolean")) {
            // Booleans become 1 or 0 so formatValues writes them as numbers.
            value = firstChar == 't' ? 1 : 0;
        } else if (type.equals("bit") || type.equals("bit varying")) {
            // Bit strings appear as B'101', and dropping the first two characters and the last
            // leaves 101.
            value = nameValues.substring(startIndex + 2, endIndex-1);
        } else {
            value = new BigDecimal(nameValues.substring(startIndex, endIndex));
        }
        map.put(name, value);
        return endIndex;
    }
    
    @Override
    public Data nextData() {
        return currentData;
    }

    class OldNewValues {
        protected Map<String, Object> oldValues = new HashMap<String, Object>(); 
        protected Map<String, Object> newValues = new HashMap<String, Object>(); 
        
        public Map<String, Object> getOldValues() {
            return oldValues;
        }
        
        public Map<String, Object> getNewValues() {
            return newValues;
        }
        
        public Map<String, Object> getKeyValues() {
            // The old key wins when present, so an update that changed the key is keyed by its
            // previous values.
            return oldValues.size() > 0 ? oldValues : newValues;
        }
    }

    @Override
    public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap) {
        this.logTriggers = logTriggerMap;
    }

    @Override
    public void setIncomingTransactions(Map<String, IncomingTransaction> incomingTransactions) {
        this.incomingTransactions = incomingTransactions;
    }

    @Override
    public Set<String> getIncomingMinedTransactionIds() {
        return loopbackTransactionIds;
    }

}
