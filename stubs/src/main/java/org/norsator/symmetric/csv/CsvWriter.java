/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.csv;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Writes comma separated records value by value.
 */
public class CsvWriter implements AutoCloseable {

    public static final int ESCAPE_MODE_DOUBLED = 1;

    public static final int ESCAPE_MODE_BACKSLASH = 2;

    protected Writer writer;

    protected char delimiter;

    protected char textQualifier = '"';

    protected boolean useTextQualifier = true;

    protected boolean forceQualifier;

    protected int escapeMode = ESCAPE_MODE_DOUBLED;

    protected String recordDelimiter = System.lineSeparator();

    protected String nullString;

    protected boolean firstColumn = true;

    public CsvWriter(Writer writer, char delimiter) {
        this.writer = writer;
        this.delimiter = delimiter;
    }

    public CsvWriter(OutputStream out, char delimiter, Charset charset) {
        this(new OutputStreamWriter(out, charset), delimiter);
    }

    public void setTextQualifier(char textQualifier) {
        this.textQualifier = textQualifier;
    }

    public void setUseTextQualifier(boolean useTextQualifier) {
        this.useTextQualifier = useTextQualifier;
    }

    public void setForceQualifier(boolean forceQualifier) {
        this.forceQualifier = forceQualifier;
    }

    public void setEscapeMode(int escapeMode) {
        this.escapeMode = escapeMode;
    }

    public void setRecordDelimiter(char recordDelimiter) {
        this.recordDelimiter = String.valueOf(recordDelimiter);
    }

    public void setNullString(String nullString) {
        this.nullString = nullString;
    }

    public void write(String content) throws IOException {
        write(content, false);
    }

    public void write(String content, boolean preserveSpaces) throws IOException {
        if (!firstColumn) {
            writer.write(delimiter);
        }
        firstColumn = false;
        if (content == null) {
            if (nullString != null) {
                writer.write(nullString);
            }
            return;
        }
        boolean qualify = useTextQualifier && (forceQualifier || content.isEmpty() || content.indexOf(delimiter) >= 0
                || content.indexOf(textQualifier) >= 0 || content.indexOf('\n') >= 0 || content.indexOf('\r') >= 0
                || (!preserveSpaces && !content.equals(content.trim())));
        if (qualify) {
            String escaped = escapeMode == ESCAPE_MODE_BACKSLASH
                    ? content.replace("\\", "\\\\").replace(String.valueOf(textQualifier), "\\" + textQualifier)
                    : content.replace(String.valueOf(textQualifier), String.valueOf(textQualifier) + textQualifier);
            writer.write(textQualifier);
            writer.write(escaped);
            writer.write(textQualifier);
        } else {
            writer.write(content);
        }
    }

    public void writeRecord(String[] values) throws IOException {
        for (String value : values) {
            write(value);
        }
        endRecord();
    }

    public void endRecord() throws IOException {
        writer.write(recordDelimiter);
        firstColumn = true;
    }

    public void flush() throws IOException {
        writer.flush();
    }

    @Override
    public void close() {
        try {
            writer.close();
        } catch (IOException e) {
        }
    }
}
