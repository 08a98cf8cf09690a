/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io;

import java.util.function.Supplier;

import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;

/**
 * A database writer that loads rows in bulk: each row goes to bulkWrite, which by default writes
 * it one by one.
 */
public abstract class AbstractBulkDatabaseWriter extends DynamicDefaultDatabaseWriter {

    /**
     * Where the engine's loader puts, for each batch, a {@code Supplier<IDataWriter>} of the writer
     * that its "default" loader factory gives for the target.
     */
    public static final String DEFAULT_WRITER = "defaultWriter";

    /** The default loader's writer of this batch, once a row went to it, and its current table. */
    protected IDataWriter defaultWriter;

    protected Table defaultWriterTable;

    public AbstractBulkDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String tablePrefix) {
        super(symmetricPlatform, targetPlatform, tablePrefix);
    }

    public AbstractBulkDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String tablePrefix,
            DatabaseWriterSettings settings) {
        super(symmetricPlatform, targetPlatform, tablePrefix, settings);
    }

    /**
     * Every row goes to bulkWrite, which decides per event type and table (the project's bulk
     * writers run the writer filters and the default path themselves); a row that bulkWrite hands
     * back after setting the context's "bulkWriterToUse" to "default" goes to the writer of the
     * engine's default loader, opened on this batch's context; for a JDBC target (or without the
     * loader's writer in the context) it goes to this writer's own SQL path.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void write(CsvData data) {
        if (!"default".equals(context.remove("bulkWriterToUse"))) {
            bulkWrite(data);
        } else if (targetPlatform.getDataSource() != null || context.get(DEFAULT_WRITER) == null) {
            writeDefault(data);
        } else {
            if (defaultWriter == null) {
                defaultWriter = ((Supplier<IDataWriter>) context.get(DEFAULT_WRITER)).get();
                defaultWriter.open(context);
                defaultWriter.start(batch);
            }
            if (defaultWriterTable != sourceTable) {
                defaultWriter.start(sourceTable);
                defaultWriterTable = sourceTable;
            }
            defaultWriter.write(data);
        }
    }

    protected void writeDefault(CsvData data) {
        super.write(data);
    }

    protected void bulkWrite(CsvData data) {
        writeDefault(data);
    }

    @Override
    public void end(Table table) {
        super.end(table);
        if (defaultWriterTable != null) {
            defaultWriter.end(defaultWriterTable);
            defaultWriterTable = null;
        }
    }

    @Override
    public void end(Batch batch, boolean inError) {
        try {
            super.end(batch, inError);
        } finally {
            if (defaultWriter != null) {
                IDataWriter writer = defaultWriter;
                defaultWriter = null;
                defaultWriterTable = null;
                try {
                    writer.end(batch, inError);
                } finally {
                    writer.close();
                }
            }
        }
    }
}
