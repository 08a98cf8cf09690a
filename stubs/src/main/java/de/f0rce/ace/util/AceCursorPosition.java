/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package de.f0rce.ace.util;

import java.io.Serializable;

/**
 * A position in the editor's text by row and column, both counted from 0.
 */
public class AceCursorPosition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int row;

    private final int column;

    public AceCursorPosition(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }
}
