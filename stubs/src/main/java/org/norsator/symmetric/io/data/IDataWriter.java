/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data;

import java.util.Map;

import org.norsator.db.model.Table;
import org.norsator.util.Statistics;

/**
 * Receives batches, each a sequence of tables with their rows, and writes them to its target.
 */
public interface IDataWriter {

    void open(DataContext context);

    void start(Batch batch);

    boolean start(Table table);

    void write(CsvData data);

    void end(Table table);

    void end(Batch batch, boolean inError);

    void close();

    Map<Batch, Statistics> getStatistics();
}
