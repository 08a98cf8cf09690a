/*
 * Adapts a Table to TableDescriptor. Catalog, schema and name lookups go straight to the table
 * passed in, and instances sort by name ignoring case.
 */
package com.norsator.symmetric.console.model;

import com.norsator.symmetric.console.ui.common.TableDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.norsator.db.model.Table;

/**
 * Wraps a {@link Table} instance and keeps track of its time-based columns.
 */
public class TimeBasedTable implements TableDescriptor<Table> {

    /**
     * Created on the first add, so getTimeBasedColumns returns null, not an empty list, until a
     * column is added; duplicates are kept.
     */
    private List<String> timeBasedColumns;

    private Table table;

    public TimeBasedTable(Table table) {
        this.table = table;
    }

    public Table getTable() {
        return table;
    }

    public String getCatalog() {
        return table.getCatalog();
    }

    public String getSchema() {
        return table.getSchema();
    }

    public String getName() {
        return table.getName();
    }

    public List<String> getTimeBasedColumns() {
        return timeBasedColumns;
    }

    public void addTimeBasedColumn(String col) {
        if (timeBasedColumns == null) {
            timeBasedColumns = new ArrayList<String>();
        }
        timeBasedColumns.add(col);
    }

    /**
     * Reports true for every instance without looking anything up.
     */
    public boolean sourceTableExists() {
        return true;
    }
    
    public int compareTo(TableDescriptor<Table> o) {
	    return getName().compareToIgnoreCase(o.getName());
    }

}
