/*
 * String keys shared across the package for header and data entries;
 * DataObject.getQualifiedTableName looks up CATALOG and SCHEMA in its data object to build a
 * qualified table name.
 */
package com.norsator.symmetric.console.impl;

public class DataKeys {
    public static final String CATALOG = "catalog";
    public static final String SCHEMA = "schema";
	public static final String ID_DATA = "idData";
	public static final String ROW_DATA = "rowData";
	public static final String OLD_DATA = "oldData"; 
	public static final String COLLECTION_NAME = "collectionName";
	public static final String ORIGIN_DATASOURCE = "origin-datasource";
	public static final String ORIGIN_SCN = "origin-scn";
	public static final String ORIGIN_CSCN = "origin-cscn";
	public static final String ORIGIN_TIMESTAMP = "origin-timestamp";
	public static final String ORIGIN_COMMIT_TIMESTAMP = "origin-commit-timestamp";
	public static final String SOURCE_NODE_ID = "sourceNodeId";
	
    
}
