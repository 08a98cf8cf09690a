/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.alter;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;

/**
 * Turns the required flag of the column around.
 */
public class ColumnRequiredChange extends ColumnChangeImplBase {

    public ColumnRequiredChange(Table changedTable, Column changedColumn) {
        super(changedTable, changedColumn);
    }

    @Override
    public void applyTo(Column column) {
        column.setRequired(!column.isRequired());
    }
}
