/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.alter;

import org.norsator.db.model.Database;
import org.norsator.db.model.Table;

/**
 * A table of the desired model that the current model lacks.
 */
public class AddTableChange implements IModelChange {

    private Table newTable;

    public AddTableChange(Table newTable) {
        this.newTable = newTable;
    }

    public Table getNewTable() {
        return newTable;
    }

    @Override
    public void apply(Database database, boolean caseSensitive) {
        database.addTable(newTable.clone());
    }
}
