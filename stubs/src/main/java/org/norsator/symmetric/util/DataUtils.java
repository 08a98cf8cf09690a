/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.TriggerHistory;

public class DataUtils {

    /**
     * A captured row's values by column name; OLD_ prefixed names hold its old values. Null when
     * its trigger history is unknown.
     */
    public static Map<String, String> getDataMap(DataMetaData dataMetaData) {
        Data data = dataMetaData.getData();
        TriggerHistory history = data.getTriggerHistory();
        if (history == null) {
            return null;
        }
        String[] names = history.getParsedColumnNames();
        Map<String, String> map = new LinkedHashMap<>();
        String[] values = data.getDataEventType() == DataEventType.DELETE && data.getParsedData(CsvData.OLD_DATA) != null
                ? data.getParsedData(CsvData.OLD_DATA) : data.getParsedData(CsvData.ROW_DATA);
        if (values == null) {
            values = data.getParsedData(CsvData.PK_DATA);
            names = history.getParsedPkColumnNames();
        }
        for (int i = 0; values != null && i < names.length && i < values.length; i++) {
            map.put(names[i].toUpperCase(), values[i]);
        }
        String[] oldValues = data.getParsedData(CsvData.OLD_DATA);
        String[] allNames = history.getParsedColumnNames();
        for (int i = 0; oldValues != null && i < allNames.length && i < oldValues.length; i++) {
            map.put("OLD_" + allNames[i].toUpperCase(), oldValues[i]);
        }
        return map;
    }
}
