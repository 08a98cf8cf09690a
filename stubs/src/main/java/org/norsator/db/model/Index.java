/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An index of a table, as read from the database.
 */
public class Index implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private boolean unique;

    private List<String> columnNames = new ArrayList<>();

    public Index(String name, boolean unique) {
        this.name = name;
        this.unique = unique;
    }

    public String getName() {
        return name;
    }

    public boolean isUnique() {
        return unique;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    @Override
    public Index clone() {
        try {
            Index copy = (Index) super.clone();
            copy.columnNames = new ArrayList<>(columnNames);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
