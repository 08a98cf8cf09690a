/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads comma separated records one at a time; a quoted value may hold delimiters, doubled
 * quotes and line breaks.
 */
public class CsvReader implements AutoCloseable {

    protected BufferedReader reader;

    protected char delimiter = ',';

    protected char textQualifier = '"';

    protected boolean useTextQualifier = true;

    protected String[] values = new String[0];

    public CsvReader(Reader reader) {
        this.reader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
    }

    public CsvReader(Reader reader, char delimiter) {
        this(reader);
        this.delimiter = delimiter;
    }

    public void setTextQualifier(char textQualifier) {
        this.textQualifier = textQualifier;
    }

    public void setUseTextQualifier(boolean useTextQualifier) {
        this.useTextQualifier = useTextQualifier;
    }

    public boolean readRecord() throws IOException {
        String line = reader.readLine();
        if (line == null) {
            values = new String[0];
            return false;
        }
        List<String> fields = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        while (true) {
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (useTextQualifier && c == textQualifier) {
                    if (quoted && i + 1 < line.length() && line.charAt(i + 1) == textQualifier) {
                        value.append(c);
                        i++;
                    } else {
                        quoted = !quoted;
                    }
                } else if (c == delimiter && !quoted) {
                    fields.add(value.toString());
                    value.setLength(0);
                } else {
                    value.append(c);
                }
            }
            if (!quoted) {
                break;
            }
            String next = reader.readLine();
            if (next == null) {
                break;
            }
            value.append('\n');
            line = next;
        }
        fields.add(value.toString());
        values = fields.toArray(new String[fields.size()]);
        return true;
    }

    public String[] getValues() {
        return values;
    }

    public String get(int index) {
        return index < values.length ? values[index] : "";
    }

    @Override
    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
        }
    }
}
