/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.alter;

import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;

/**
 * A column of the current table that the desired table lacks.
 */
public class RemoveColumnChange extends TableChangeImplBase {

    public RemoveColumnChange(Table changedTable, Column column) {
        super(changedTable, column);
    }

    public Column getColumn() {
        return changedColumn;
    }

    @Override
    public void apply(Database database, boolean caseSensitive) {
        Table table = findChangedTable(database, caseSensitive);
        Column column = findChangedColumn(database, caseSensitive);
        if (column != null) {
            table.removeColumn(column);
        }
    }
}
