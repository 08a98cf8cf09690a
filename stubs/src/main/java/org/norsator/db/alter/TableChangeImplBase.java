/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.alter;

import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;

/**
 * Holds the changed table and, for column changes, the changed column.
 */
abstract class TableChangeImplBase implements TableChange {

    protected Table changedTable;

    protected Column changedColumn;

    TableChangeImplBase(Table changedTable, Column changedColumn) {
        this.changedTable = changedTable;
        this.changedColumn = changedColumn;
    }

    @Override
    public Table getChangedTable() {
        return changedTable;
    }

    /**
     * The table of the same name in the database, or null.
     */
    protected Table findChangedTable(Database database, boolean caseSensitive) {
        for (Table table : database.getTables()) {
            if (caseSensitive ? table.getName().equals(changedTable.getName())
                    : table.getName().equalsIgnoreCase(changedTable.getName())) {
                return table;
            }
        }
        return null;
    }

    /**
     * The column of the changed column's name in the table of the database, or null.
     */
    protected Column findChangedColumn(Database database, boolean caseSensitive) {
        Table table = findChangedTable(database, caseSensitive);
        return table == null ? null : table.getColumnWithName(changedColumn.getName());
    }
}
