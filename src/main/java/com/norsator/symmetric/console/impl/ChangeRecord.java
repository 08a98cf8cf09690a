/*
 * Holds one captured row change as a mutable bean: an operation code, the catalog, schema and
 * table it applies to, and three column-to-value string maps for key, new and old values. The maps
 * start empty and keep insertion order, and their getters return the live maps, so callers fill
 * them in place.
 */
package com.norsator.symmetric.console.impl;

import java.util.LinkedHashMap;
import java.util.Map;

public class ChangeRecord {
	/**
	 * Operation codes; DataObject.isDataChange treats only the insert, delete and update codes as
	 * data changes.
	 */
	final public static int OP_INSERT = 1;
	final public static int OP_DELETE = 2;
	final public static int OP_UPDATE = 3;
	final public static int OP_COMMIT = 7;
	final public static int OP_ROLLBACK = 36;

	/**
	 * Defaults to 0, which matches none of the OP_ codes until it is set.
	 */
	private int operation;
	private String catalog;
	private String schema;
	private String table;
	private Map<String, String> primaryKeyValues = new LinkedHashMap<>();
	private Map<String, String> values = new LinkedHashMap<>();
	private Map<String, String> oldValues = new LinkedHashMap<>();
	
	public ChangeRecord() {
		
	}

	public int getOperation() {
		return operation;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public Map<String, String> getPrimaryKeyValues() {
		return primaryKeyValues;
	}

	public void setPrimaryKeyValues(Map<String, String> pkValues) {
		this.primaryKeyValues = pkValues;
	}

	public Map<String, String> getValues() {
		return values;
	}

	public void setValues(Map<String, String> values) {
		this.values = values;
	}

	public Map<String, String> getOldValues() {
		return oldValues;
	}

	public void setOldValues(Map<String, String> oldValues) {
		this.oldValues = oldValues;
	}
	
}
