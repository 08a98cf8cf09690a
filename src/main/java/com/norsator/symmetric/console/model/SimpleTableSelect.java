package com.norsator.symmetric.console.model;

/**
 * A table picked in the Load Data or Compare wizard, kept by name so that it can be saved as JSON
 * in the user's "data.load.wizard.profiles" setting and matched again when a profile is loaded.
 */
public class SimpleTableSelect {

    protected String catalogName;
    protected String schemaName;
    protected String tableName;
    protected boolean selected;
    protected String whereClause;

    public SimpleTableSelect() {
    }

    public SimpleTableSelect(TableSelect tableSelect, boolean selected) {
        this.catalogName = tableSelect.getSourceCatalogName();
        this.schemaName = tableSelect.getSourceSchemaName();
        this.tableName = tableSelect.getSourceTableName();
        this.whereClause = tableSelect.getInitialLoadSelect();
        this.selected = selected;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

}
