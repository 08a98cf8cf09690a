/*
 * Maps inflight rows to CsvData under the keys rowData, pkData and oldData. It aborts with
 * CompareAbortException once more than maxRows rows have been mapped.
 */
package com.norsator.symmetric.console.impl;

import org.norsator.db.sql.ISqlRowMapper;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.io.data.CsvData;

public class InflightRowMapper implements ISqlRowMapper<CsvData> {
    private int rowCount;
    private String tableName;
    private int maxRows;

    public InflightRowMapper(String tableName, int maxCount) {
        this.tableName = tableName;
        this.maxRows = maxCount;
    }

    public CsvData toCsvData(Row row) {
        rowCount++;
        // rowCount is never reset, so one instance counts every row it maps. With maxRows 3, the
        // fourth row throws.
        if(rowCount > maxRows) {
            throw new CompareAbortException("Table " + tableName +
                " has more than maximum " + maxRows + " rows of inflight data");
        }
        CsvData data = new CsvData();
        data.putCsvData("rowData", row.getString("row_data"));
        data.putCsvData("pkData", row.getString("pk_data"));
        data.putCsvData("oldData", row.getString("old_data"));
        return data;
    }

    @Override
    public CsvData mapRow(Row row) {
        return toCsvData(row);
    }
}
