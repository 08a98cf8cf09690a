/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data.writer;

import org.norsator.db.model.Table;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;

/**
 * A writer filter and error handler that lets every row through; subclasses override what they need.
 */
public class DatabaseWriterFilterAdapter implements IDatabaseWriterFilter, IDatabaseWriterErrorHandler {

    @Override
    public boolean beforeWrite(DataContext context, Table table, CsvData data) {
        return true;
    }

    @Override
    public void afterWrite(DataContext context, Table table, CsvData data) {
    }

    @Override
    public boolean handlesMissingTable(DataContext context, Table table) {
        return false;
    }

    @Override
    public void batchComplete(DataContext context) {
    }

    @Override
    public void batchCommitted(DataContext context) {
    }

    @Override
    public void batchRolledback(DataContext context) {
    }

    @Override
    public boolean handleError(DataContext context, Table table, CsvData data, Exception error) {
        return false;
    }
}
