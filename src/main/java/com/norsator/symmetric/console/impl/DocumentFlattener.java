/*
 * Flattens nested documents in two ways. flattenJson merges the fields of nested JSON objects into
 * one flat object and renames any "$oid" key to "_id". flatten walks nested maps and lists:
 * top-level scalars whose keys are in columnNames, plus "_id" taken from "$oid", go into the
 * returned map, and scalars found under a nested key are collected per parent key into the static
 * nestedTables. That state is reset on each flatten call, so getNestedTables must be read after
 * the matching flatten and before the next one.
 */
package com.norsator.symmetric.console.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DocumentFlattener {

	static ArrayList<String> keys = new ArrayList<String>();
	/**
	 * Shared by every caller and replaced on each flatten call.
	 */
	static LinkedHashMap<String, LinkedHashMap<String, String>> nestedTables;

	/**
	 * Hidden constructor to prevent instantiating static class
	 */
	private DocumentFlattener() {
	}

	public static LinkedHashMap<String, String> flatten(LinkedHashMap<String, Object> map, String[] columnNames) {
		LinkedHashMap<String, String> newMap = new LinkedHashMap<String, String>();

		nestedTables = new LinkedHashMap<String, LinkedHashMap<String, String>>();

		return flattenMap(map, newMap, columnNames, null);
	}

	/**
	 * Nested objects are merged in place, so a later field with the same name replaces an earlier
	 * one in the result.
	 */
	public static JsonObject flattenJson(String json) {
		JsonObject obj = JsonParser.parseString(json).getAsJsonObject();

		JsonObject newObj = new JsonObject();

		return flattenJsonObject(obj, newObj, null);
	}

	private static JsonObject flattenJsonObject(JsonObject obj, JsonObject newObj, String nestedParentTable) {
		for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
			// Objects are detected by class name; arrays and primitives are copied as they are.
			if (entry.getValue().getClass().toString().toLowerCase().contains("jsonobject")) {
				flattenJsonObject((JsonObject) entry.getValue(), newObj, entry.getKey());
			} else if (entry.getKey().equals("$oid")) {
				newObj.add("_id", entry.getValue());
			} else {
				newObj.add(entry.getKey(), entry.getValue());
			}
		}
		return newObj;
	}

	public static LinkedHashMap<String, LinkedHashMap<String, String>> getNestedTables() {
		return nestedTables;
	}

	/**
	 * Nested maps and list elements are cast to Gson's LinkedTreeMap, so they must be of that
	 * type. Example: {"_id":{"$oid":"a1"},"name":"n","addr":{"city":"c"}} with columns ["name"]
	 * gives {_id=a1, name=n}, and nestedTables becomes {addr={city=c}}.
	 */
	private static LinkedHashMap<String, String> flattenMap(Map<String, Object> map, LinkedHashMap<String, String> newMap, String[] columnNames, String nestedParentTable) {
		int count = 0;
		boolean isNested = false;

		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			// Scalars under a parent key go to nestedTables instead of the flat map; a parent of
			// "_id" is excluded so that its "$oid" still reaches the flat map.
			if (!StringUtils.isBlank(nestedParentTable) && !(nestedParentTable.equals("_id"))) {
				if (!(entry.getValue().getClass().toString().toLowerCase().contains("map"))) {
					count++;
					if (entry.getValue().getClass().toString().toLowerCase().contains("map") || entry.getValue().getClass().toString().toLowerCase().contains("list")) {
						if (entry.getValue().getClass().toString().toLowerCase().contains("map")) {
							flattenMap((LinkedTreeMap) entry.getValue(), newMap, columnNames, entry.getKey());
							count--;
						} else {
							ArrayList<LinkedTreeMap> x = (ArrayList) entry.getValue();
							for (LinkedTreeMap e : x) {
								flattenMap(e, newMap, columnNames, entry.getKey());
								count--;
							}
						}
					} else {
						// Every element of a list shares one nested-table entry under the list's
						// key, so a later element overwrites keys set by an earlier one.
						if (nestedTables.containsKey(nestedParentTable)) {
							LinkedHashMap<String, String> oldMap = nestedTables.get(nestedParentTable);
							oldMap.put(entry.getKey(), entry.getValue().toString());
							nestedTables.put(nestedParentTable, oldMap);
						} else {
							LinkedHashMap<String, String> myMap = new LinkedHashMap<String, String>();
							myMap.put(entry.getKey(), entry.getValue().toString());
							nestedTables.put(nestedParentTable, myMap);
						}
					}
					// Stops the scalar that was just recorded as nested from also being added to
					// the flat map below.
					isNested = true;
				}
			}

			if (entry.getValue().getClass().toString().toLowerCase().contains("map")) {
				flattenMap((LinkedTreeMap) entry.getValue(), newMap, columnNames, entry.getKey());
				count = 0;
			} else if (entry.getValue().getClass().toString().toLowerCase().contains("list")) {
				ArrayList<LinkedTreeMap> x = (ArrayList) entry.getValue();
				for (LinkedTreeMap e : x) {
					flattenMap(e, newMap, columnNames, entry.getKey());
					count = 0;
				}
			} else if (entry.getKey().equals("$oid")) {
				newMap.put("_id", entry.getValue().toString());
			} else {
				// Only top-level scalars named in columnNames are kept; columnNames must be
				// non-null when such a scalar is reached.
				if (!isNested) {
					for (String columnName : columnNames) {
						if (columnName.equals(entry.getKey())) {
							newMap.put(entry.getKey(), entry.getValue().toString());
						}
					}
				}
			}
			isNested = false;
		}
		return newMap;
	}

}
