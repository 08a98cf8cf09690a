/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data;

import org.norsator.db.model.Table;

/**
 * Reads batches, each a sequence of tables with their rows.
 */
public interface IDataReader {

    void open(DataContext context);

    Batch nextBatch();

    Table nextTable();

    CsvData nextData();

    void close();
}
