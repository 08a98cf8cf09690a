/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io;

import java.util.ArrayList;
import java.util.List;

/**
 * What a database compare found, table by table.
 */
public class DbCompareReport {

    /**
     * The row counts of one compared table.
     */
    public static class TableReport {

        protected String sourceTable;

        protected String targetTable;

        protected int sourceRows;

        protected int targetRows;

        protected int matchedRows;

        protected int differentRows;

        protected int missingRows;

        protected int extraRows;

        protected int errorRows;

        public String getSourceTable() {
            return sourceTable;
        }

        public String getTargetTable() {
            return targetTable;
        }

        public int getSourceRows() {
            return sourceRows;
        }

        public int getTargetRows() {
            return targetRows;
        }

        public int getMatchedRows() {
            return matchedRows;
        }

        public int getDifferentRows() {
            return differentRows;
        }

        public int getMissingRows() {
            return missingRows;
        }

        public int getExtraRows() {
            return extraRows;
        }

        public int getErrorRows() {
            return errorRows;
        }
    }

    protected List<TableReport> tableReports = new ArrayList<>();

    public List<TableReport> getTableReports() {
        return tableReports;
    }
}
