/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data.writer;

import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.writer.AbstractDatabaseWriter.LoadStatus;

/**
 * Settles a row whose insert, update or delete met a conflict at the target.
 */
public interface IDatabaseWriterConflictResolver extends IExtensionPoint {

    void needsResolved(AbstractDatabaseWriter writer, CsvData data, LoadStatus loadStatus);
}
