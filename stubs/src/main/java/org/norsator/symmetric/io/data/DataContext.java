/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data;

import org.norsator.db.model.Table;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.util.Context;

/**
 * What a reader and a writer share while a batch moves between them.
 */
public class DataContext extends Context {

    public static final String TARGET_TRANSACTION = "targetTransaction";

    public static final String SYMMETRIC_TRANSACTION = "symmetricTransaction";

    protected IDataReader reader;

    protected IDataWriter writer;

    protected Batch batch;

    protected Table table;

    protected CsvData data;

    protected Throwable lastError;

    public DataContext() {
    }

    public DataContext(Batch batch) {
        this.batch = batch;
    }

    public IDataReader getReader() {
        return reader;
    }

    public void setReader(IDataReader reader) {
        this.reader = reader;
    }

    public IDataWriter getWriter() {
        return writer;
    }

    public void setWriter(IDataWriter writer) {
        this.writer = writer;
    }

    public Batch getBatch() {
        return batch;
    }

    public void setBatch(Batch batch) {
        this.batch = batch;
    }

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public CsvData getData() {
        return data;
    }

    public void setData(CsvData data) {
        this.data = data;
    }

    public Throwable getLastError() {
        return lastError;
    }

    public void setLastError(Throwable lastError) {
        this.lastError = lastError;
    }

    /**
     * The transaction the writer applies the batch in, once the writer has started the batch.
     */
    public ISqlTransaction findTargetTransaction() {
        return (ISqlTransaction) get(TARGET_TRANSACTION);
    }

}
