/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.alter;

import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;

/**
 * A change to one column that changes it in place when applied.
 */
abstract class ColumnChangeImplBase extends TableChangeImplBase implements ColumnChange {

    ColumnChangeImplBase(Table changedTable, Column changedColumn) {
        super(changedTable, changedColumn);
    }

    @Override
    public Column getChangedColumn() {
        return changedColumn;
    }

    /**
     * Makes the change on the column given.
     */
    public abstract void applyTo(Column column);

    @Override
    public void apply(Database database, boolean caseSensitive) {
        Column column = findChangedColumn(database, caseSensitive);
        if (column != null) {
            applyTo(column);
        }
    }
}
