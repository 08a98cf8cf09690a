/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.util;

import java.util.Objects;

import org.norsator.db.model.Table;
import org.norsator.db.sql.Row;

/**
 * A row of a table, found by the where clause it was read with; two are equal when their table
 * and where clause are.
 */
public class TableRow {

    private Table table;

    private Row row;

    private String whereSql;

    private String referenceColumnName;

    private String fkName;

    public TableRow(Table table, Row row, String whereSql, String referenceColumnName, String fkName) {
        this.table = table;
        this.row = row;
        this.whereSql = whereSql;
        this.referenceColumnName = referenceColumnName;
        this.fkName = fkName;
    }

    public Table getTable() {
        return table;
    }

    public Row getRow() {
        return row;
    }

    public String getWhereSql() {
        return whereSql;
    }

    public String getReferenceColumnName() {
        return referenceColumnName;
    }

    public String getFkName() {
        return fkName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TableRow && table.equals(((TableRow) o).table) && Objects.equals(whereSql, ((TableRow) o).whereSql);
    }

    @Override
    public int hashCode() {
        return Objects.hash(table, whereSql);
    }
}
