/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.model;

import java.io.Serializable;

/**
 * One column pair of a foreign key: the local column and the column of the foreign table it
 * refers to. The column objects may be missing where only the names are known.
 */
public class Reference implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private Column localColumn;

    private Column foreignColumn;

    private String localColumnName;

    private String foreignColumnName;

    public Reference() {
    }

    public Reference(Column localColumn, Column foreignColumn) {
        setLocalColumn(localColumn);
        setForeignColumn(foreignColumn);
    }

    public Column getLocalColumn() {
        return localColumn;
    }

    public void setLocalColumn(Column localColumn) {
        this.localColumn = localColumn;
        if (localColumn != null) {
            localColumnName = localColumn.getName();
        }
    }

    public Column getForeignColumn() {
        return foreignColumn;
    }

    public void setForeignColumn(Column foreignColumn) {
        this.foreignColumn = foreignColumn;
        if (foreignColumn != null) {
            foreignColumnName = foreignColumn.getName();
        }
    }

    public String getLocalColumnName() {
        return localColumnName;
    }

    public void setLocalColumnName(String localColumnName) {
        this.localColumnName = localColumnName;
    }

    public String getForeignColumnName() {
        return foreignColumnName;
    }

    public void setForeignColumnName(String foreignColumnName) {
        this.foreignColumnName = foreignColumnName;
    }

    @Override
    public Reference clone() {
        try {
            return (Reference) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
