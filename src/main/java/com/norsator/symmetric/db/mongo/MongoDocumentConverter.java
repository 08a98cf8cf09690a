/*
 * Converts the JSON of a Mongo document into an escaped CSV row. jsonToCsvRow flattens the
 * document with DocumentFlattener and orders the values by the trigger history's columns. Any
 * nested tables reported by the flattener are left in the static nestedColumnValues and
 * containsNested for the caller to read, and the caller then clears them with
 * setContainsNested(false) and resetNestedColumns(). Because this state is static, it is shared by
 * every caller of the class.
 */
package com.norsator.symmetric.db.mongo;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.norsator.symmetric.console.impl.DocumentFlattener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.model.TriggerHistory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the massaging of any Mongo types to clean up the way they are put into
 * a flat text-based or JSON structure.
 */
public class MongoDocumentConverter {
	private static final Logger logger = LoggerFactory.getLogger(MongoDocumentConverter.class);
	/**
	 * jsonToCsvRow only ever sets this to true, so it stays true until a caller resets it.
	 */
	private static boolean containsNested = false;
	
	/**
	 * Maps each nested table name to its column-to-value map. It is null until the first
	 * jsonToCsvRow or resetNestedColumns call.
	 */
	public static LinkedHashMap<String,LinkedHashMap<String,String>> nestedColumnValues;

	public static String jsonToCsvExcludingId(String json) {
		try {
			Gson gson = new Gson();
			// Gson reads untyped JSON numbers as Double, so a value of 5 is written as "5.0".
			Map<?, ?> map = gson.fromJson(json, Map.class);
			map.remove("_id");
			List<String> values = new ArrayList<String>();
			for (Object value : map.values()) {
				values.add(value == null ? null : String.valueOf(value));
			}
			return CsvUtils.escapeCsvData(values.toArray(new String[0]));
		} catch (Exception e) {
			logger.warn("Unable to read MongoDB json. ", e);
		}
		// Reached only after a parse failure has been logged.
		return null;
	}

	public static boolean hasNestedColumns() {
		return containsNested;
	}
	
	public static void setContainsNested(boolean contains) {
		containsNested = contains;
	}
	
	public static void resetNestedColumns() {
		nestedColumnValues = new LinkedHashMap<String,LinkedHashMap<String,String>>();
	}
	
	public static String jsonToCsvRow(String json, TriggerHistory history, boolean useMongoIds, boolean isDelete) {
		// Goes through the column names of the trigger history, providing
		// ordered column values so the columns always line up with the correct values.
		try {
			Gson gson = new Gson();
			@SuppressWarnings({ "rawtypes", "unchecked" })
			LinkedHashMap<String, Object> map =	gson.fromJson(json, LinkedHashMap.class);
			LinkedHashMap<?, ?> testNewMap = DocumentFlattener.flatten(map, history.getParsedColumnNames());
			// This is replaced on every call, so a second conversion overwrites nested tables the
			// caller has not read yet.
			nestedColumnValues = DocumentFlattener.getNestedTables();
			if (!nestedColumnValues.isEmpty()) {
				containsNested = true;
			}
			// Without Mongo ids, _id is dropped, which matches MongoDdlReader.readTable giving
			// such tables no _id column.
			if (!useMongoIds) { testNewMap.remove("_id"); }
			
			LinkedHashMap<String,String> orderedMap = orderColumns(testNewMap, history, isDelete);
			return CsvUtils.escapeCsvData(orderedMap.values().toArray(new String[0]));
		} catch (Exception e) {
			// A document that cannot be read fails its row rather than sending it without data.
			throw new RuntimeException("Unable to read MongoDB json", e);
		}
	}
	
	public static LinkedHashMap<String,String> orderColumns(Map<?,?> orig, TriggerHistory history, boolean isDelete) {
		LinkedHashMap<String,String> newMap = new LinkedHashMap<String,String>();
		// A delete emits only the primary key columns.
		String[] columnNames = isDelete ? history.getParsedPkColumnNames() : history.getParsedColumnNames();
		for (String columnName : columnNames) {
				Object val = orig.get(columnName);
				ArrayList<String> arrayOrObjVals = new ArrayList<String>();
				boolean notArrayOrObj = true;
				// Tries the exact name first, then the lowercased name. A column missing both ways
				// is written as the text "null".
				if (val == null) {
					val = orig.get(columnName.toLowerCase());
					if (val == null) { val=  "null"; }
				} 
				
				if (columnName.equals("_id")) {
					// Gson reads an extended-JSON ObjectId as a nested map, and only its "$oid"
					// value is kept.
					if (val instanceof LinkedTreeMap) {
						LinkedTreeMap oidMap = (LinkedTreeMap)val; // this is NOT a type-safe cast!
						val = oidMap.get("$oid");
					}
				} else if (val.getClass().toString().toLowerCase().contains("array")) {
					notArrayOrObj = false;
					String newVal = val.toString();
					String[] elements = newVal.split(",");
					List<String> elementList = Arrays.asList(elements);
					arrayOrObjVals = new ArrayList<String>(elementList);
				}
				if (notArrayOrObj) {
					newMap.put(columnName, val.toString());
				} else {
					newMap.put(columnName, val.toString());
					for (String colName : arrayOrObjVals) {
						newMap.putIfAbsent(columnName, colName);
					}
				}
		}
		return newMap;
	}
	
	public static String extractSuffix(String name) {
		// For example, "a_b_c" gives "b". A name without an underscore is returned unchanged.
		return name.contains("_") ? name.split("_")[1] : name;
	}
	
}
