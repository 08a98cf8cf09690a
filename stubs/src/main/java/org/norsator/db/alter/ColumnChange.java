/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.alter;

import org.norsator.db.model.Column;

/**
 * A change to one column of a table of the current model.
 */
public interface ColumnChange extends TableChange {

    Column getChangedColumn();
}
