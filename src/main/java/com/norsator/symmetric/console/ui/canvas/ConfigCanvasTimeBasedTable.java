package com.norsator.symmetric.console.ui.canvas;

import com.norsator.symmetric.console.ui.common.TableDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Describes one canvas table for time-based column detection, resolving its catalog and schema
 * against the owning endpoint's defaults when it is built. For example, a table with a blank
 * schema on an endpoint whose default schema is "dbo" reports "dbo", and with no default at all it
 * reports an empty string, never null. Columns are collected one at a time through
 * addTimeBasedColumn.
 */
public class ConfigCanvasTimeBasedTable implements TableDescriptor<ConfigCanvasTable> {
    
    /**
     * Stays null until the first column is added, so getTimeBasedColumns returns null rather than
     * an empty list for a table with no time-based columns.
     */
    private List<String> timeBasedColumns;
    
    private String catalog;
    private String schema;
    
    private ConfigCanvasTable table;
    
    public ConfigCanvasTimeBasedTable(ConfigCanvasEndpoint endpoint, ConfigCanvasTable table) {
        this.catalog = StringUtils.defaultIfBlank(table.getCatalog(),
                StringUtils.defaultString(endpoint.getDefaultCatalog()));
        this.schema = StringUtils.defaultIfBlank(table.getSchema(),
                StringUtils.defaultString(endpoint.getDefaultSchema()));
        this.table = table;
    }

    @Override
    public ConfigCanvasTable getTable() {
        return table;
    }

    @Override
    public String getCatalog() {
        return catalog;
    }

    @Override
    public String getSchema() {
        return schema;
    }

    @Override
    public String getName() {
        return table.getName();
    }

    @Override
    public List<String> getTimeBasedColumns() {
        return timeBasedColumns;
    }
    
    @Override
    public void addTimeBasedColumn(String col) {
        if (timeBasedColumns == null) {
            timeBasedColumns = new ArrayList<String>();
        }
        timeBasedColumns.add(col);
    }
    
    @Override
    public boolean sourceTableExists() {
        return table.getSourceTableExists();
    }
    
    /**
     * Orders descriptors by table name ignoring case, so "Orders" and "orders" compare as equal;
     * catalog and schema play no part.
     */
    @Override
    public int compareTo(TableDescriptor<ConfigCanvasTable> o) {
        return getName().compareToIgnoreCase(o.getName());
    }

}
