/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data;

import org.norsator.db.model.Table;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves every batch a reader produces into a writer, table by table and row by row.
 */
public class DataProcessor {

    private static final Logger log = LoggerFactory.getLogger(DataProcessor.class);

    protected IDataReader reader;

    protected IDataWriter writer;

    protected IDataProcessorListener listener;

    protected String name;

    public DataProcessor(IDataReader reader, IDataWriter writer, String name) {
        this(reader, writer, null, name);
    }

    public DataProcessor(IDataReader reader, IDataWriter writer, IDataProcessorListener listener, String name) {
        this.reader = reader;
        this.writer = writer;
        this.listener = listener;
        this.name = name;
    }

    public void process(DataContext context) {
        context.setReader(reader);
        context.setWriter(writer);
        reader.open(context);
        try {
            writer.open(context);
            try {
                Batch batch = reader.nextBatch();
                while (batch != null) {
                    processBatch(context, batch);
                    batch = reader.nextBatch();
                }
            } finally {
                writer.close();
            }
        } finally {
            reader.close();
        }
    }

    protected void processBatch(DataContext context, Batch batch) {
        context.setBatch(batch);
        if (listener != null && !listener.beforeBatchStarted(context)) {
            return;
        }
        // The writer ends the batch once: without error after its last table, where an exception is
        // handled as one thrown while writing, or in error when something before failed.
        boolean inError = true;
        try {
            writer.start(batch);
            if (listener != null) {
                listener.afterBatchStarted(context);
            }
            Table table = reader.nextTable();
            while (table != null) {
                context.setTable(table);
                boolean write = writer.start(table);
                CsvData data = reader.nextData();
                while (data != null) {
                    context.setData(data);
                    if (write) {
                        writer.write(data);
                    }
                    if (listener != null) {
                        listener.dataRowProcessed();
                    }
                    data = reader.nextData();
                }
                writer.end(table);
                table = reader.nextTable();
            }
            if (listener != null) {
                listener.beforeBatchEnd(context);
            }
            inError = false;
            writer.end(batch, false);
        } catch (RuntimeException ex) {
            context.setLastError(ex);
            log.error("Failed to process batch {} in {}", batch, name, ex);
            if (listener != null) {
                listener.batchInError(context, ex);
            }
            throw ex;
        } finally {
            if (inError) {
                writer.end(batch, true);
            }
        }
        if (listener != null) {
            listener.batchSuccessful(context);
        }
    }
}
