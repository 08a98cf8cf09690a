/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data.writer;

import java.util.Map;

import org.norsator.db.model.Table;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.util.Statistics;

/**
 * Sits in front of a writer where table transforms apply; with none configured it hands every
 * row on unchanged.
 */
public class TransformWriter implements IDataWriter {

    protected IDataWriter targetWriter;

    public TransformWriter(IDataWriter targetWriter) {
        this.targetWriter = targetWriter;
    }

    @Override
    public void open(DataContext context) {
        targetWriter.open(context);
    }

    @Override
    public void start(Batch batch) {
        targetWriter.start(batch);
    }

    @Override
    public boolean start(Table table) {
        return targetWriter.start(table);
    }

    @Override
    public void write(CsvData data) {
        targetWriter.write(data);
    }

    @Override
    public void end(Table table) {
        targetWriter.end(table);
    }

    @Override
    public void end(Batch batch, boolean inError) {
        targetWriter.end(batch, inError);
    }

    @Override
    public void close() {
        targetWriter.close();
    }

    @Override
    public Map<Batch, Statistics> getStatistics() {
        return targetWriter.getStatistics();
    }
}
