/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data.reader;

import java.util.List;

import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.IDataReader;

/**
 * Reads one batch from an extract source: a table each time the source's table changes, then its
 * rows, passing each row through the extract filters.
 */
public class ExtractDataReader implements IDataReader {

    protected IDatabasePlatform platform;

    protected IDatabasePlatform targetPlatform;

    protected IExtractDataReaderSource currentSource;

    protected List<IExtractDataFilter> filters;

    protected boolean isUsingUnitypes;

    protected DataContext dataContext;

    protected Batch batch;

    protected Table table;

    protected CsvData data;

    protected Table dataTable;

    protected boolean batchRead;

    public ExtractDataReader(IDatabasePlatform platform, IExtractDataReaderSource source, List<IExtractDataFilter> filters,
            boolean isUsingUnitypes, IDatabasePlatform targetPlatform) {
        this.platform = platform;
        this.currentSource = source;
        this.filters = filters;
        this.isUsingUnitypes = isUsingUnitypes;
        this.targetPlatform = targetPlatform;
    }

    @Override
    public void open(DataContext context) {
        this.dataContext = context;
    }

    @Override
    public Batch nextBatch() {
        if (batchRead) {
            return null;
        }
        batchRead = true;
        this.batch = currentSource.getBatch();
        return batch;
    }

    @Override
    public Table nextTable() {
        if (data == null) {
            data = readData();
        }
        table = data == null ? null : dataTable;
        return table;
    }

    @Override
    public CsvData nextData() {
        if (data == null || dataTable != table) {
            return null;
        }
        CsvData result = data;
        data = readData();
        return result;
    }

    /**
     * Reads the next row that the filters let through and notes the table it belongs to.
     */
    protected CsvData readData() {
        // Rows pass on exactly as the source gives them, because this stub never calls
        // requiresLobsSelectedFromSource and never reads the platform, target platform or unitypes
        // flag. The engine's reader, when the source asks for it, fills in large object values
        // selected from the source.
        CsvData next = currentSource.next();
        while (next != null && filters != null && !filtered(next)) {
            next = currentSource.next();
        }
        Table nextTable = next == null ? null : currentSource.getTargetTable();
        if (nextTable != null && table != null && nextTable.getFullyQualifiedTableName().equals(table.getFullyQualifiedTableName())) {
            nextTable = table;
        }
        dataTable = nextTable;
        return next;
    }

    protected boolean filtered(CsvData next) {
        for (IExtractDataFilter filter : filters) {
            if (!filter.filterData(dataContext, currentSource.getTargetTable(), next)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void close() {
        currentSource.close();
    }
}
