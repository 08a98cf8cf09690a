/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.csv.CsvReader;
import org.norsator.symmetric.csv.CsvWriter;

public class CsvUtils {

    /**
     * Splits one line of comma separated values; double quotes group a value that holds commas,
     * and two double quotes inside a quoted value stand for one. A field that is empty and not
     * quoted is null; "" is the empty string.
     */
    public static String[] tokenizeCsvData(String csvData) {
        List<String> values = new ArrayList<String>();
        if (csvData == null) {
            return new String[0];
        }
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        boolean wasQuoted = false;
        for (int i = 0; i < csvData.length(); i++) {
            char c = csvData.charAt(i);
            if (c == '"') {
                if (quoted && i + 1 < csvData.length() && csvData.charAt(i + 1) == '"') {
                    value.append('"');
                    i++;
                } else {
                    quoted = !quoted;
                    wasQuoted = true;
                }
            } else if (c == ',' && !quoted) {
                values.add(value.length() == 0 && !wasQuoted ? null : value.toString());
                value.setLength(0);
                wasQuoted = false;
            } else {
                value.append(c);
            }
        }
        values.add(value.length() == 0 && !wasQuoted ? null : value.toString());
        return values.toArray(new String[values.size()]);
    }

    /**
     * Joins values as one line that {@link #tokenizeCsvData} reads back: each value in double
     * quotes, a double quote doubled, and null as nothing.
     */
    public static String escapeCsvData(String[] data) {
        return joinCsvData(data, '"', CsvWriter.ESCAPE_MODE_DOUBLED, null).toString();
    }

    public static String escapeCsvData(String data) {
        return escapeCsvData(new String[] { data });
    }

    public static String escapeAndQuoteCsvData(String data) {
        return escapeCsvData(new String[] { data });
    }

    public static String escapeCsvData(String[] data, char recordDelimiter, char quoteChar, int escapeMode) {
        return escapeCsvData(data, recordDelimiter, quoteChar, escapeMode, null);
    }

    /**
     * Joins values as one record ended by the record delimiter (the bulk writers append records
     * one after another). A null value is written as the null string when one is given.
     */
    public static String escapeCsvData(String[] data, char recordDelimiter, char quoteChar, int escapeMode, String nullString) {
        return joinCsvData(data, quoteChar, escapeMode, nullString).append(recordDelimiter).toString();
    }

    private static StringBuilder joinCsvData(String[] data, char quoteChar, int escapeMode, String nullString) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; data != null && i < data.length; i++) {
            if (i > 0) {
                line.append(',');
            }
            String value = data[i];
            if (value == null) {
                if (nullString != null) {
                    line.append(nullString);
                }
                continue;
            }
            String escaped = escapeMode == CsvWriter.ESCAPE_MODE_BACKSLASH
                    ? value.replace("\\", "\\\\").replace(String.valueOf(quoteChar), "\\" + quoteChar)
                    : value.replace(String.valueOf(quoteChar), String.valueOf(quoteChar) + quoteChar);
            line.append(quoteChar).append(escaped).append(quoteChar);
        }
        return line;
    }

    /**
     * A reader of comma separated records whose values may be quoted with double quotes.
     */
    public static CsvReader getCsvReaderDquote(Reader reader) {
        CsvReader csvReader = new CsvReader(reader);
        csvReader.setTextQualifier('"');
        csvReader.setUseTextQualifier(true);
        return csvReader;
    }
}
