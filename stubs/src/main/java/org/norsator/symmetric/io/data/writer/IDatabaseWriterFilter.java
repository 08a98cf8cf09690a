/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data.writer;

import org.norsator.db.model.Table;
import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;

/**
 * Sees each row before and after a database writer applies it.
 */
public interface IDatabaseWriterFilter extends IExtensionPoint {

    boolean beforeWrite(DataContext context, Table table, CsvData data);

    void afterWrite(DataContext context, Table table, CsvData data);

    boolean handlesMissingTable(DataContext context, Table table);

    void batchComplete(DataContext context);

    void batchCommitted(DataContext context);

    void batchRolledback(DataContext context);
}
