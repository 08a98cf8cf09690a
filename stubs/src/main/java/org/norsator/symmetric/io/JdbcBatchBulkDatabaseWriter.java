/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.writer.DataWriterStatisticConstants;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;

/**
 * Loads inserted rows through the target transaction one statement at a time and commits every
 * maxRowsBeforeCommit rows.
 */
public class JdbcBatchBulkDatabaseWriter extends AbstractBulkDatabaseWriter {

    protected long rowsSinceCommit;

    public JdbcBatchBulkDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String tablePrefix,
            DatabaseWriterSettings settings) {
        super(symmetricPlatform, targetPlatform, tablePrefix, settings);
    }

    @Override
    protected void bulkWrite(CsvData data) {
        if (data.getDataEventType() != DataEventType.INSERT || isSymmetricTable(targetTable)) {
            writeDefault(data);
            return;
        }
        if (!filterBefore(data)) {
            return;
        }
        statistics.get(batch).increment(DataWriterStatisticConstants.LINENUMBER);
        if (insert(data) == LoadStatus.CONFLICT) {
            throw unsettledConflict("Could not insert a row into " + targetTable.getName() + ": it exists");
        }
        statistics.get(batch).increment(DataWriterStatisticConstants.STATEMENTCOUNT);
        filterAfter(data);
        if (++rowsSinceCommit >= writerSettings.getMaxRowsBeforeCommit()) {
            getTargetTransaction().commit();
            rowsSinceCommit = 0;
        }
    }
}
