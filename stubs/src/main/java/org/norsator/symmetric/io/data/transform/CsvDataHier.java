/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data.transform;

import java.util.ArrayList;
import java.util.List;

import org.norsator.db.model.Table;
import org.norsator.symmetric.io.data.CsvData;

/**
 * A row with the rows of its child tables, for writers that store documents.
 */
public class CsvDataHier {

    protected CsvData csvData;

    protected Table table;

    protected String relationType;

    protected List<CsvDataHier> children = new ArrayList<>();

    public CsvDataHier(CsvData csvData, Table table, String relationType) {
        this.csvData = csvData;
        this.table = table;
        this.relationType = relationType;
    }

    public void addChild(CsvDataHier child) {
        children.add(child);
    }

    public CsvData getCsvData() {
        return csvData;
    }

    /**
     * The name of the row's table.
     */
    public String getTable() {
        return table.getName();
    }

    public String getRelationType() {
        return relationType;
    }

    public List<CsvDataHier> getChildren() {
        return children;
    }

    public String getCatalog() {
        return table.getCatalog();
    }

    public String getSchema() {
        return table.getSchema();
    }

    public String getCatalogLowerCase() {
        return table.getCatalog() == null ? null : table.getCatalog().toLowerCase();
    }

    public String getSchemaLowerCase() {
        return table.getSchema() == null ? null : table.getSchema().toLowerCase();
    }

    public String getTableLowerCase() {
        return table.getName() == null ? null : table.getName().toLowerCase();
    }
}
