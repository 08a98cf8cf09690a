/*
 * Lets the bigsorter library read and write its records as CSV rows of strings. Readers parse with
 * the double-quote CSV reader and writers emit comma-delimited rows. Both sides use the platform
 * default charset, so data written here reads back the same way on the same JVM.
 */
package com.norsator.symmetric.console.impl;

import com.github.davidmoten.bigsorter.Reader;
import com.github.davidmoten.bigsorter.Serializer;
import com.github.davidmoten.bigsorter.Writer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.norsator.symmetric.csv.CsvReader;
import org.norsator.symmetric.csv.CsvWriter;
import org.norsator.symmetric.io.data.CsvUtils;

public class CsvStringSerializer implements Serializer<String[]> {

    @Override
    public Reader<String[]> createReader(final InputStream in) {
        return new Reader<String[]>() {

            // The reader is created with the stream, and close on this Reader closes it.
            CsvReader reader = CsvUtils.getCsvReaderDquote(new InputStreamReader(in, Charset.defaultCharset()));

            public String[] readValues() throws IOException {
                // Returns null once no record remains, which marks the end of input for the
                // caller.
                if (reader.readRecord()) {
                    return reader.getValues();
                } else {
                    return null;
                }
            }

            @Override
            public void close() throws IOException {
                reader.close();
            }

            @Override
            public String[] read() throws IOException {
                return readValues();
            }

        };
    }

    @Override
    public Writer<String[]> createWriter(final OutputStream out) {
        return new Writer<String[]>() {

            // Comma delimiter and default charset match what the reader side expects.
            CsvWriter writer = new CsvWriter(out, ',', Charset.defaultCharset());

            public void writeValues(String[] value) throws IOException {
                writer.writeRecord(value);
            }

            @Override
            public void close() throws IOException {
                writer.close();
            }

            @Override
            public void flush() throws IOException {
                writer.flush();
            }

            @Override
            public void write(String[] value) throws IOException {
                writeValues(value);
            }

        };

    }

}
