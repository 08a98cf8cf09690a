/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.alter;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;

public class ColumnDefaultValueChange extends ColumnChangeImplBase {

    private String newDefaultValue;

    public ColumnDefaultValueChange(Table changedTable, Column changedColumn, String newDefaultValue) {
        super(changedTable, changedColumn);
        this.newDefaultValue = newDefaultValue;
    }

    public String getNewDefaultValue() {
        return newDefaultValue;
    }

    @Override
    public void applyTo(Column column) {
        column.setDefaultValue(newDefaultValue);
    }
}
