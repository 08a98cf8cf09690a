/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.alter;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;

/**
 * Turns the auto-increment flag of the column around.
 */
public class ColumnAutoIncrementChange extends ColumnChangeImplBase {

    public ColumnAutoIncrementChange(Table changedTable, Column changedColumn) {
        super(changedTable, changedColumn);
    }

    public Column getColumn() {
        return changedColumn;
    }

    @Override
    public void applyTo(Column column) {
        column.setAutoIncrement(!column.isAutoIncrement());
    }
}
