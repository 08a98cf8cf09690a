/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data.writer;

import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.writer.AbstractDatabaseWriter.LoadStatus;

/**
 * Settles conflicts by falling back: an insert that finds its row updates it, an update that
 * finds no row inserts it, and a delete that finds no row is counted and passed over.
 */
public class DefaultTransformWriterConflictResolver implements IDatabaseWriterConflictResolver {

    protected TransformWriter transformWriter;

    public DefaultTransformWriterConflictResolver(TransformWriter transformWriter) {
        this.transformWriter = transformWriter;
    }

    @Override
    public void needsResolved(AbstractDatabaseWriter writer, CsvData data, LoadStatus loadStatus) {
        DataEventType type = data.getDataEventType();
        if (type == DataEventType.INSERT) {
            if (writer.update(data, false, false) == LoadStatus.CONFLICT) {
                throw writer.unsettledConflict("Could neither insert nor update the row in " + writer.getTargetTable().getName());
            }
            writer.getStatistics().get(writer.getBatch()).increment(DataWriterStatisticConstants.FALLBACKUPDATECOUNT);
        } else if (type == DataEventType.UPDATE) {
            if (writer.insert(data) == LoadStatus.CONFLICT) {
                throw writer.unsettledConflict("Could neither update nor insert the row in " + writer.getTargetTable().getName());
            }
            writer.getStatistics().get(writer.getBatch()).increment(DataWriterStatisticConstants.FALLBACKINSERTCOUNT);
        } else if (type == DataEventType.DELETE) {
            writer.getStatistics().get(writer.getBatch()).increment(DataWriterStatisticConstants.MISSINGDELETECOUNT);
        }
    }
}
