/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data.writer;

/**
 * A row value a user resolved by hand for a row that failed to load.
 */
public class ResolvedData {

    protected long rowNumber;

    protected String resolveData;

    protected boolean ignoreRow;

    public ResolvedData(long rowNumber, String resolveData, boolean ignoreRow) {
        this.rowNumber = rowNumber;
        this.resolveData = resolveData;
        this.ignoreRow = ignoreRow;
    }

    public long getRowNumber() {
        return rowNumber;
    }

    public String getResolveData() {
        return resolveData;
    }

    public boolean isIgnoreRow() {
        return ignoreRow;
    }
}
