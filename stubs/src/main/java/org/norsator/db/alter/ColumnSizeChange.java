/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.alter;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;

public class ColumnSizeChange extends ColumnChangeImplBase {

    private int newSize;

    private int newScale;

    public ColumnSizeChange(Table changedTable, Column changedColumn, int newSize, int newScale) {
        super(changedTable, changedColumn);
        this.newSize = newSize;
        this.newScale = newScale;
    }

    public int getNewSize() {
        return newSize;
    }

    @Override
    public void applyTo(Column column) {
        column.setSizeAndScale(newSize, newScale);
    }
}
