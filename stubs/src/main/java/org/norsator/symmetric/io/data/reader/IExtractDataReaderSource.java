/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data.reader;

import org.norsator.db.model.Table;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;

/**
 * Where an extract data reader gets its rows from.
 */
public interface IExtractDataReaderSource {

    Batch getBatch();

    Table getSourceTable();

    Table getTargetTable();

    CsvData next();

    boolean requiresLobsSelectedFromSource(CsvData data);

    void close();
}
