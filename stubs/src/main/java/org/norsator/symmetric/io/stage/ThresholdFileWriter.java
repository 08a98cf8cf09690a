/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.stage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes into a memory buffer until it holds more than the threshold, then into its file.
 */
public class ThresholdFileWriter extends Writer {

    protected long threshold;

    protected StringBuilder buffer;

    protected File file;

    protected BufferedWriter fileWriter;

    public ThresholdFileWriter(long threshold, StringBuilder buffer, File file) {
        this.threshold = threshold;
        this.buffer = buffer;
        this.file = file;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        if (fileWriter != null) {
            fileWriter.write(cbuf, off, len);
        } else if (buffer.length() + len > threshold) {
            file.getParentFile().mkdirs();
            fileWriter = getWriter();
            fileWriter.write(buffer.toString());
            fileWriter.write(cbuf, off, len);
            buffer.setLength(0);
        } else {
            buffer.append(cbuf, off, len);
        }
    }

    protected BufferedWriter getWriter() throws IOException {
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
    }

    public BufferedReader getReader() throws IOException {
        if (file != null && file.exists()) {
            return new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        }
        return new BufferedReader(new StringReader(buffer.toString()));
    }

    @Override
    public void flush() throws IOException {
        if (fileWriter != null) {
            fileWriter.flush();
        }
    }

    @Override
    public void close() throws IOException {
        if (fileWriter != null) {
            fileWriter.close();
        }
    }
}
