/*
 * Describes a named collection as an ordered list of field descriptors, with a name index built
 * from that list on the first lookup.
 */
package com.norsator.symmetric.console.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionDefinition {

	private String collectionName;
	private String collectionShortName;
	private List<FieldDescriptor> fields = new ArrayList<>();
	/**
	 * Built lazily by getFieldMap and never rebuilt, so fields added to the list, or set with
	 * setFields, after the first lookup are not found by getField.
	 */
	private Map<String, FieldDescriptor> fieldMap;
	
	public String getCollectionName() {
		return collectionName;
	}
	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}
	public String getCollectionShortName() {
		return collectionShortName;
	}
	public void setCollectionShortName(String collectionShortName) {
		this.collectionShortName = collectionShortName;
	}
	public List<FieldDescriptor> getFields() {
		return fields;
	}
	public void setFields(List<FieldDescriptor> fields) {
		this.fields = fields;
	}
	public FieldDescriptor getField(String fieldName) {
		return getFieldMap().get(fieldName);
	}
	public Map<String, FieldDescriptor> getFieldMap() {
		if (fieldMap == null) {
			fieldMap = new HashMap<>();
			for (FieldDescriptor field : this.fields) {
				// On duplicate names the later field in the list replaces the earlier one.
				fieldMap.put(field.getName(), field);
			}
		}
		return fieldMap;
	}
	
	@Override
	public String toString() {
		// Renders the name, then name:type pairs; collection T with fields a of type x and b of
		// type y gives "T [a:x, b:y ]", and a null field list prints the bare name.
		StringBuilder sb = new StringBuilder();
		sb.append(collectionName);
		if (fields != null) {
			sb.append(" [");
			int i = 0;
			for (FieldDescriptor field : fields) {
				if (i++ != 0) {
					sb.append(", ");
				}
				sb.append(field.getName()).append(":").append(field.getType());
			}
			sb.append(" ]");
		}
		return sb.toString();
	}
	
	
}
