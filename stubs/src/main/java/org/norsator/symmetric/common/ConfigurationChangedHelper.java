/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.common;

import org.norsator.db.model.Table;
import org.norsator.symmetric.io.data.CsvData;

/**
 * Reads a column of a configuration row that is being loaded.
 */
public class ConfigurationChangedHelper {

    public static String getColumnValue(Table table, CsvData data, String columnName) {
        String[] names = table.getColumnNames();
        int index = -1;
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(columnName)) {
                index = i;
            }
        }
        if (index < 0) {
            return null;
        }
        String[] values = data.getParsedData(CsvData.ROW_DATA);
        if (values == null) {
            values = data.getParsedData(CsvData.OLD_DATA);
        }
        if (values == null) {
            values = data.getParsedData(CsvData.PK_DATA);
        }
        return values != null && index < values.length ? values[index] : null;
    }
}
