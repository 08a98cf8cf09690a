/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data.transform;

import java.util.LinkedHashMap;
import java.util.Map;

import org.norsator.symmetric.io.data.CsvUtils;

/**
 * The "json" column transform. Its expression is a list of quoted "name==value" settings joined
 * by commas.
 */
public class JsonColumnTransform {

    public static Map<String, String> parseExpression(String expression) {
        Map<String, String> settings = new LinkedHashMap<>();
        for (String entry : CsvUtils.tokenizeCsvData(expression)) {
            if (entry == null) {
                continue;
            }
            int index = entry.indexOf("==");
            if (index > 0) {
                settings.put(entry.substring(0, index), entry.substring(index + 2));
            }
        }
        return settings;
    }
}
