/* Stand-in for an outside Vaadin add-on, not the real one: only the members that the project calls. */
package de.f0rce.ace.util;

import java.io.Serializable;

/**
 * The selected range as rows and columns and as offsets into the text; the end is where the
 * cursor stands.
 */
public class AceSelection implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int startRow;

    private final int startColumn;

    private final int endRow;

    private final int endColumn;

    private final int startIndex;

    private final int endIndex;

    public AceSelection(int startRow, int startColumn, int endRow, int endColumn, int startIndex, int endIndex) {
        this.startRow = startRow;
        this.startColumn = startColumn;
        this.endRow = endRow;
        this.endColumn = endColumn;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getStartColumn() {
        return startColumn;
    }

    public int getEndRow() {
        return endRow;
    }

    public int getEndColumn() {
        return endColumn;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
