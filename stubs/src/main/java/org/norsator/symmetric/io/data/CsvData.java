/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.norsator.db.model.Table;

/**
 * One row of a batch: its event type and its values as comma separated text under the keys
 * {@link #ROW_DATA}, {@link #OLD_DATA} and {@link #PK_DATA}, parsed on demand.
 */
public class CsvData implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ROW_DATA = "rowData";

    public static final String OLD_DATA = "oldData";

    public static final String PK_DATA = "pkData";

    public static final String RESOLVE_DATA = "resolveData";

    protected DataEventType dataEventType;

    protected Map<String, String> csvData = new HashMap<>();

    protected Map<String, String[]> parsedCsvData = new HashMap<>();

    protected Map<String, Object> attributes;

    public CsvData() {
    }

    public CsvData(DataEventType dataEventType) {
        this.dataEventType = dataEventType;
    }

    public CsvData(DataEventType dataEventType, String[] rowData) {
        this.dataEventType = dataEventType;
        putParsedData(ROW_DATA, rowData);
    }

    public CsvData(DataEventType dataEventType, String[] rowData, String[] oldData) {
        this(dataEventType, rowData);
        putParsedData(OLD_DATA, oldData);
    }

    public DataEventType getDataEventType() {
        return dataEventType;
    }

    public void setDataEventType(DataEventType dataEventType) {
        this.dataEventType = dataEventType;
    }

    public void putCsvData(String key, String data) {
        parsedCsvData.remove(key);
        if (data == null) {
            csvData.remove(key);
        } else {
            csvData.put(key, data);
        }
    }

    public String getCsvData(String key) {
        String data = csvData.get(key);
        if (data == null && parsedCsvData.get(key) != null) {
            data = CsvUtils.escapeCsvData(parsedCsvData.get(key));
            csvData.put(key, data);
        }
        return data;
    }

    public void putParsedData(String key, String[] data) {
        csvData.remove(key);
        if (data == null) {
            parsedCsvData.remove(key);
        } else {
            parsedCsvData.put(key, data);
        }
    }

    public String[] getParsedData(String key) {
        String[] values = parsedCsvData.get(key);
        if (values == null && csvData.get(key) != null) {
            values = CsvUtils.tokenizeCsvData(csvData.get(key));
            parsedCsvData.put(key, values);
        }
        return values;
    }

    public Map<String, String> toColumnNameValuePairs(String[] columnNames, String key) {
        Map<String, String> map = new LinkedHashMap<>();
        String[] values = getParsedData(key);
        for (int i = 0; values != null && columnNames != null && i < columnNames.length && i < values.length; i++) {
            map.put(columnNames[i], values[i]);
        }
        return map;
    }

    /**
     * The primary key values of a row by column name: from the pk data when the row carries it,
     * else from the old data of a delete or the row data.
     */
    public Map<String, String> toKeyColumnValuePairs(Table table) {
        String[] pkNames = table.getPrimaryKeyColumnNames();
        String[] pkValues = getParsedData(PK_DATA);
        if (pkValues != null) {
            return toColumnNameValuePairs(pkNames, PK_DATA);
        }
        String key = dataEventType == DataEventType.DELETE && getParsedData(OLD_DATA) != null ? OLD_DATA : ROW_DATA;
        Map<String, String> all = toColumnNameValuePairs(table.getColumnNames(), key);
        Map<String, String> map = new LinkedHashMap<>();
        for (String pk : pkNames) {
            map.put(pk, all.get(pk));
        }
        return map;
    }

    /**
     * The row's key values in the table's column order: taken from the pk data when the row
     * carries it (placed at the key columns, other places null), else the old data of a delete or
     * the row data.
     */
    public String[] getPkData(Table table) {
        String[] names = table.getColumnNames();
        if (getParsedData(PK_DATA) != null) {
            Map<String, String> keys = toColumnNameValuePairs(table.getPrimaryKeyColumnNames(), PK_DATA);
            String[] values = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = keys.get(names[i]);
            }
            return values;
        }
        return getParsedData(dataEventType == DataEventType.DELETE && getParsedData(OLD_DATA) != null ? OLD_DATA : ROW_DATA);
    }

    public Object getAttribute(String name) {
        return attributes == null ? null : attributes.get(name);
    }

    public void putAttribute(String name, Object value) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put(name, value);
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return dataEventType + " " + getCsvData(ROW_DATA);
    }
}
