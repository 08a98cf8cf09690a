/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data.writer;

import org.norsator.db.model.Table;
import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;

/**
 * Decides whether a row that failed to load fails its batch: true lets the batch go on.
 */
public interface IDatabaseWriterErrorHandler extends IExtensionPoint {

    boolean handleError(DataContext context, Table table, CsvData data, Exception error);
}
