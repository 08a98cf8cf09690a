/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.alter;

import org.norsator.db.model.Database;

/**
 * One difference between the current and the desired model.
 */
public interface IModelChange {

    /**
     * Makes the same change to the model, so that later changes see it.
     */
    void apply(Database database, boolean caseSensitive);
}
