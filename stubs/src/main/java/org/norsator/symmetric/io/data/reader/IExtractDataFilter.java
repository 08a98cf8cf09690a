/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data.reader;

import org.norsator.db.model.Table;
import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;

/**
 * Decides whether an extracted row goes into the batch.
 */
public interface IExtractDataFilter extends IExtensionPoint {

    boolean filterData(DataContext context, Table table, CsvData data);
}
