/*
 * A named subset rule over a set of canvas tables that also records a column name and what that
 * column represents; its ROUTER_TYPE constant is "column".
 */
package com.norsator.symmetric.console.model;

import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTable;

import java.util.Set;

public class ColumnRule extends AbstractSubsetRule {
	public static final transient String ROUTER_TYPE = "column";
	
	private String columnName;
	private String represents;
	
	/**
	 * The table set and the name are handed to AbstractSubsetRule.
	 */
	public ColumnRule(Set<ConfigCanvasTable> tableSet, String name, String columnName, String represents) {
		super(tableSet, name);
		this.columnName = columnName;
		this.represents = represents;
	}

	public String getColumnName() { return columnName; }
	public void setColumnName(String columnName) { this.columnName = columnName; }
	public String getRepresents() { return represents; }
	public void setRepresents(String represents) { this.represents = represents; }
}
