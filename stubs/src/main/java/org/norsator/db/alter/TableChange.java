/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.alter;

import org.norsator.db.model.Table;

/**
 * A change to one table of the current model.
 */
public interface TableChange extends IModelChange {

    Table getChangedTable();
}
