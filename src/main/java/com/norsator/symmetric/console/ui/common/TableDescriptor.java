/*
 * Describes a table by catalog, schema and name, wraps a table object, collects time-based columns
 * and is comparable.
 */
package com.norsator.symmetric.console.ui.common;

import java.util.List;

public interface TableDescriptor<T> extends Comparable<TableDescriptor<T>> {
 
    public T getTable();
    public String getCatalog();
    public String getSchema();
    public String getName();
    public List<String> getTimeBasedColumns();
    public void addTimeBasedColumn(String columnName);
    public boolean sourceTableExists();
    
}
