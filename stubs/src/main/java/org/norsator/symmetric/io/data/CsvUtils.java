/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data;

import java.util.ArrayList;
import java.util.List;

public class CsvUtils {

    /**
     * Splits one line of comma separated values; double quotes group a value that holds commas,
     * and two double quotes inside a quoted value stand for one.
     */
    public static String[] tokenizeCsvData(String csvData) {
        List<String> values = new ArrayList<>();
        if (csvData == null) {
            return new String[0];
        }
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < csvData.length(); i++) {
            char c = csvData.charAt(i);
            if (c == '"') {
                if (quoted && i + 1 < csvData.length() && csvData.charAt(i + 1) == '"') {
                    value.append('"');
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == ',' && !quoted) {
                values.add(value.toString());
                value.setLength(0);
            } else {
                value.append(c);
            }
        }
        values.add(value.toString());
        return values.toArray(new String[values.size()]);
    }
}
