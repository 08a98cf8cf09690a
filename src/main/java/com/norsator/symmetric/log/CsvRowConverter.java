/*
 * Turns the named columns of a row into one CSV line, with each value in double quotes.
 */
package com.norsator.symmetric.log;

import org.apache.commons.codec.binary.Base64;
import org.norsator.db.sql.Row;

public class CsvRowConverter {

    /**
     * Joins values with commas in columnNames order. A null value leaves an empty field, strings
     * get backslashes and double quotes escaped, byte arrays become Base64 (bytes 1,2,3 give
     * "AQID"), and other objects use toString. A null name array gives an empty string.
     */
    protected String convertToCsv(Row row, String[] columnNames) {
        StringBuilder sb = new StringBuilder();
        if (columnNames != null) {
            for (int i = 0; i < columnNames.length; i++) {
                String name = columnNames[i];
                if (i > 0) {
                    sb.append(",");
                }
                Object object = row.get(name);
                if (object != null) {
                    if (object instanceof String) {
                        object = object.toString().replace("\\", "\\\\").replace("\"", "\\\"");
                    } else if (object instanceof byte[]) {
                        object = new String(Base64.encodeBase64((byte[]) object));
                    }
                    sb.append("\"").append(object.toString()).append("\"");
                }
            }
        }
        return sb.toString();
    }

}
