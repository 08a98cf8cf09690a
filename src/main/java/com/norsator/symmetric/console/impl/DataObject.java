/*
 * Carries one captured event: its id, an event type compared against the ChangeRecord operation
 * codes, the collection and transaction it belongs to, string headers, and a JsonValue2 tree of
 * data. getQualifiedTableName joins the catalog and schema entries read from that tree with the
 * collection name. isDataChange separates row changes from other events such as commits.
 */
package com.norsator.symmetric.console.impl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DataObject {
	private long dataId;
	private int eventType; // insert/update/delete etc
	private String collectionName;
	private String transactionId;
	/**
	 * Insertion-ordered, so getHeaderNames lists headers in the order they were first put; putting
	 * an existing header replaces its value but keeps its position.
	 */
	private Map<String, String> headers = new LinkedHashMap<>();
	private JsonValue2 data;
	private int savepointRollback;
	private String rowid;
	private boolean autoCommit;
	
    public DataObject() {
		
	}

	public long getDataId() {
		return dataId;
	}

	public void setDataId(long dataId) {
		this.dataId = dataId;
	}

	public int getEventType() {
		return eventType;
	}

	public void setEventType(int eventType) {
		this.eventType = eventType;
	}
		

	public JsonValue2 getData() {
		return data;
	}

	public void setData(JsonValue2 data) {
		this.data = data;
	}
		
	public void putHeader(String header, String headerValue) {
		this.headers.put(header, headerValue);
	}
	
	public String getHeader(String header) {
		return this.headers.get(header);
	}
	
	public Set<String> getHeaderNames() {
		// Returns the live key view, so removing a name from it also removes that header.
		return this.headers.keySet();
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public int getSavepointRollback() {
		return savepointRollback;
	}

	public void setSavepointRollback(int savepointRollback) {
		this.savepointRollback = savepointRollback;
	}

	public String getRowid() {
		return rowid;
	}

	public void setRowid(String rowid) {
		this.rowid = rowid;
	}

	public boolean isAutoCommit() {
		return autoCommit;
	}

	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	public boolean isDataChange() {
		return eventType == ChangeRecord.OP_INSERT || eventType == ChangeRecord.OP_DELETE || eventType == ChangeRecord.OP_UPDATE;
	}
	
	@Override
	public String toString() {
		// Uses the data's getStringValue, so an object tree prints as its property map.
		return "DataObject: {dataId: " + dataId + " eventType: " + eventType + " data: " + (this.data == null ? null : this.data.getStringValue()) + "}";
	}
	
    public String getQualifiedTableName() {
        String tableKey = "";
        if (this.data != null) {
            // getObject throws a RuntimeException unless data is an ObjectValue, and returns a
            // copy of its properties.
            Map<String, JsonValue2> map = this.data.getObject();
            JsonValue2 catalogElement = map.get(DataKeys.CATALOG);
            JsonValue2 schemaElement = map.get(DataKeys.SCHEMA);
            
            // Worked cases for collection T: catalog C and schema S give "C.S.T", catalog only
            // gives "C.T", schema only gives "S.T", neither gives "T", and null data gives an
            // empty string.
            if(catalogElement != null) {
                tableKey += catalogElement.asString();
                if(schemaElement == null) {
                    tableKey += ".";
                }
            }
            if(schemaElement != null) {
                if (catalogElement != null) {
                    tableKey += ".";
                }
                tableKey += schemaElement.asString() + ".";                
			}
			tableKey +=this.collectionName;
        }
        return tableKey;
	}
	

	

}
