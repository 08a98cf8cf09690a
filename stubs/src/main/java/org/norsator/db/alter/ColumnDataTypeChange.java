/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.alter;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;

public class ColumnDataTypeChange extends ColumnChangeImplBase {

    private int newTypeCode;

    public ColumnDataTypeChange(Table changedTable, Column changedColumn, int newTypeCode) {
        super(changedTable, changedColumn);
        this.newTypeCode = newTypeCode;
    }

    @Override
    public void applyTo(Column column) {
        column.setMappedTypeCode(newTypeCode);
    }
}
