/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.alter;

import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;

/**
 * Copies the values of one column of a table into another column of it.
 */
public class CopyColumnValueChange extends TableChangeImplBase {

    private Column targetColumn;

    public CopyColumnValueChange(Table changedTable, Column sourceColumn, Column targetColumn) {
        super(changedTable, sourceColumn);
        this.targetColumn = targetColumn;
    }

    public Column getSourceColumn() {
        return changedColumn;
    }

    public Column getTargetColumn() {
        return targetColumn;
    }

    /**
     * The model holds no values, so it stays as it is.
     */
    @Override
    public void apply(Database database, boolean caseSensitive) {
    }
}
