/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.alter;

import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;

/**
 * A column of the desired table that the current table lacks; previous and next are its
 * neighbours in the desired table (null at either end).
 */
public class AddColumnChange extends TableChangeImplBase {

    private Column previousColumn;

    private Column nextColumn;

    public AddColumnChange(Table changedTable, Column newColumn, Column previousColumn, Column nextColumn) {
        super(changedTable, newColumn);
        this.previousColumn = previousColumn;
        this.nextColumn = nextColumn;
    }

    public Column getNewColumn() {
        return changedColumn;
    }

    public Column getNextColumn() {
        return nextColumn;
    }

    /**
     * Adds a copy after the previous column, or at the end.
     */
    @Override
    public void apply(Database database, boolean caseSensitive) {
        Table table = findChangedTable(database, caseSensitive);
        if (table != null && table.getColumnWithName(changedColumn.getName()) == null) {
            int index = previousColumn == null ? -1 : table.getColumnIndex(previousColumn);
            table.addColumn(index < 0 ? table.getColumnCount() : index + 1, changedColumn.clone());
        }
    }
}
