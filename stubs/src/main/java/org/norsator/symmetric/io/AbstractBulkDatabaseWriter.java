/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;

/**
 * A database writer that loads rows in bulk: each row goes to bulkWrite, which by default writes
 * it one by one.
 */
public abstract class AbstractBulkDatabaseWriter extends DynamicDefaultDatabaseWriter {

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
     * back after setting the context's "bulkWriterToUse" to "default" goes to the default writer.
     */
    @Override
    public void write(CsvData data) {
        if ("default".equals(context.remove("bulkWriterToUse"))) {
            writeDefault(data);
        } else {
            bulkWrite(data);
        }
    }

    protected void writeDefault(CsvData data) {
        super.write(data);
    }

    protected void bulkWrite(CsvData data) {
        writeDefault(data);
    }
}
