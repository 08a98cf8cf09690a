/*
 * Turns a staged bcp output file into a stream of INSERT Data events for one source table. The
 * constructor opens a Scanner on the file with the row terminator as delimiter. Each next call
 * reads one row and splits it on the field terminator. When convertDates is set, subclasses
 * rewrite the tokens through convertFields before they are escaped into a CSV row. close releases
 * the file.
 */
package com.norsator.symmetric.db.bulk;

import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.norsator.db.model.Table;
import org.norsator.db.sql.ISqlReadCursor;
import org.norsator.exception.IoException;
import org.norsator.symmetric.extract.SelectFromTableOptions;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.Data;

public class StagedDataCursor implements ISqlReadCursor<Data> {

    protected Batch batch;
    protected Table table;
    protected IStagedResource dataFile;
    protected SelectFromTableOptions options;
    protected String fieldPattern;
    protected Scanner scanner;

    /**
     * Stays false in this class; a subclass sets it to make readNextData call convertFields.
     */
    protected boolean convertDates;

    public StagedDataCursor(Batch batch, Table table, IStagedResource dataFile, SelectFromTableOptions options, 
                String fieldTerminator, String rowTerminator) {
        this.batch = batch;
        this.table = table;
        this.dataFile = dataFile;
        this.options = options;
        // Pattern.quote makes each terminator literal, so characters like | or . are not read as
        // regex syntax.
        this.fieldPattern = Pattern.quote(fieldTerminator);
        try {
            // The file is decoded with the JVM default charset, which has to match the encoding
            // bcp wrote.
            scanner = new Scanner(dataFile.getFile(), Charset.defaultCharset().name());
            scanner.useDelimiter(Pattern.quote(rowTerminator));
        } catch (FileNotFoundException e) {
            throw new IoException(e);
        }
    }

    /**
     * Returns null once no rows remain, which marks the end of the cursor. Each Data carries id 0,
     * the trigger history's source table name and the batch's channel.
     */
    public Data readNextData() {
        Data data = null;
        if (scanner.hasNext()) {
            String line = scanner.next();
            // A negative limit keeps trailing empty strings, so a row ending in empty fields
            // yields one token per column.
            String[] tokens = line.split(fieldPattern, -1);
            if (convertDates) {
                convertFields(tokens);
            }
            String csvRow = CsvUtils.escapeCsvData(tokens);
            data = new Data(0L, null, csvRow, DataEventType.INSERT, options.getTriggerHistory()
                    .getSourceTableName(), null, options.getTriggerHistory(),
                    batch.getChannelId(), null, null);
        }
        return data;
    }

    /**
     * Called only when convertDates is true. It edits the token array in place before CSV
     * escaping.
     */
    protected void convertFields(String[] parsedData) {
    }

    public boolean getConvertDates() {
        return convertDates;
    }

    @Override
    public void close() {
        scanner.close();
    }

    @Override
    public Data next() {
        return readNextData();
    }

}
