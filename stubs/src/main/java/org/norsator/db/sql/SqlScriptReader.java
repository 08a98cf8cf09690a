/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.sql;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

import org.norsator.exception.IoException;

/**
 * Reads the statements of a SQL script. A statement ends at the delimiter (";" unless set)
 * outside quoted text; "--" starts a comment to the end of the line, outside quoted text.
 */
public class SqlScriptReader implements Closeable {

    private final BufferedReader reader;

    private String delimiter = ";";

    private String pending = "";

    public SqlScriptReader(Reader reader) {
        this.reader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * The next statement without its delimiter, or null at the end of the script.
     */
    public String readSqlStatement() {
        StringBuilder statement = new StringBuilder();
        char quote = 0;
        try {
            String line = pending.isEmpty() ? reader.readLine() : pending;
            pending = "";
            while (line != null) {
                for (int i = 0; i < line.length(); i++) {
                    char c = line.charAt(i);
                    if (quote != 0) {
                        quote = c == quote ? 0 : quote;
                    } else if (c == '\'' || c == '"') {
                        quote = c;
                    } else if (line.startsWith("--", i)) {
                        break;
                    } else if (line.startsWith(delimiter, i)) {
                        pending = line.substring(i + delimiter.length());
                        if (statement.toString().isBlank()) {
                            statement.setLength(0);
                            line = pending;
                            pending = "";
                            i = -1;
                            continue;
                        }
                        return statement.toString().trim();
                    }
                    statement.append(c);
                }
                statement.append('\n');
                line = reader.readLine();
            }
        } catch (IOException e) {
            throw new IoException(e);
        }
        String last = statement.toString().trim();
        return last.isEmpty() ? null : last;
    }

    @Override
    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
            throw new IoException(e);
        }
    }
}
