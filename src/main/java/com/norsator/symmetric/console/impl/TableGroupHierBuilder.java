/*
 * Builds nested row trees from a stream of CSV rows, using table group hierarchy entries keyed by
 * lower-case qualified table name. Callers call matchTable for a table and then addData for each
 * of its rows. Each row is stored per hierarchy entry under its joined primary-key values and
 * linked as a child of matching parent rows added earlier. getRootHiers then yields the top rows,
 * and buildDataMap turns one tree into nested maps with child rows under their table name, as a
 * single map or as a list.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.TableGroupHier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.Strings;
import org.norsator.db.model.Table;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.transform.CsvDataHier;

public class TableGroupHierBuilder {
    
    /**
     * Hierarchy entries per lower-case qualified table name; one table can take part in several
     * entries.
     */
    protected Map<String, List<TableGroupHier>> tableGroupHiersByName;

    /**
     * Set by matchTable and read by addData; it is null when the last matched table has no
     * hierarchy entry.
     */
    protected List<TableGroupHier> currentGroupHiers;

    protected Table currentTable;
    
    /**
     * For each hierarchy entry, its rows keyed by joined primary-key values; a later row with the
     * same key replaces the earlier one.
     */
    protected Map<TableGroupHier, Map<String, CsvDataHier>> csvDataHiersByGroup;

    /**
     * The column values of each row added, by column name, so that a child linked by non-key
     * columns can be matched against its parent rows.
     */
    protected Map<CsvDataHier, Map<String, String>> columnValuesByRow = new HashMap<>();

    public TableGroupHierBuilder(Map<String, List<TableGroupHier>> tableGroupHierMap) {
        this.tableGroupHiersByName = tableGroupHierMap;
        this.csvDataHiersByGroup = new HashMap<>();
    }

    /**
     * Records the table even when nothing matches, and addData then returns false until a matching
     * table is set.
     */
    public boolean matchTable(Table table) {
        currentTable = table;
        if(tableGroupHiersByName == null) {
            return false;
        }
        currentGroupHiers = tableGroupHiersByName.get(table.getFullyQualifiedTableNameLowerCase());
        return currentGroupHiers != null;
    }

    public boolean addData(CsvData csvData) {
        if(currentGroupHiers == null) {
            return false;
        }
        final Map<String,String> colMap;
        // Deletes carry their values in old data and other events in row data, so keys and links
        // use the values the row actually has.
        if(!DataEventType.DELETE.equals(csvData.getDataEventType())) {
            colMap = csvData.toColumnNameValuePairs(currentTable.getColumnNames(), "rowData");
        }else {
            colMap = csvData.toColumnNameValuePairs(currentTable.getColumnNames(), "oldData");
        }
        
        for(TableGroupHier tableGroupHier : currentGroupHiers) {
            Map<String, CsvDataHier> map = csvDataHiersByGroup.get(tableGroupHier);
            if(map == null) {
                map = new HashMap<>();
            }
            // Example: primary columns id and region with values 7 and EU give the key 7:EU, and a
            // missing value adds the text null.
            String key = "";
            for(String pkColumn : tableGroupHier.getParsedPrimaryColumnNames()) {
                if(!key.equals("")) {
                    key += ":";
                }
                key += colMap.get(pkColumn);
            }
            // The relation type is kept by name, or null when the entry has none; buildDataMap
            // later compares it with ARRAY.
            CsvDataHier value = new CsvDataHier(csvData,currentTable,tableGroupHier.getRelationType() == null ? null : tableGroupHier.getRelationType().name());
            columnValuesByRow.put(value, colMap);
            map.put(key, value);
            csvDataHiersByGroup.put(tableGroupHier, map);
    
            TableGroupHier parentTableGroupHier = tableGroupHier.getParent();
            // Top-level entries have no parent to link to.
            if(parentTableGroupHier == null) {
                continue;
            }
            Map<String, CsvDataHier> parentMap = csvDataHiersByGroup.get(parentTableGroupHier);
            // If no row of the parent's entry has been added yet, this child stays unlinked, so
            // parent tables must be fed before child tables.
            if(parentMap == null) {
                continue;
            }
            // When the parent columns differ from the parent's primary key, no map lookup is
            // possible, so every parent row is checked.
            if(!Arrays.equals(tableGroupHier.getParsedParentColumnNames(),parentTableGroupHier.getParsedPrimaryColumnNames())) {
                // NOT ASSOCIATED TO A PK SO MUST ITERATE
                Iterator<CsvDataHier> it = parentMap.values().iterator();
                while(it.hasNext()) {
                    CsvDataHier parentCsvDataHier = it.next();
        
                    // Parent values come from columnValuesByRow, which was filled when that parent
                    // row was added.
                    Map<String, String> parentColMap = columnValuesByRow.get(parentCsvDataHier);
                    String parentKey = "";
                    for(String parentColumn : tableGroupHier.getParsedParentColumnNames()) {
                        if(!parentKey.equals("")) {
                            parentKey += ":";
                        }
                        parentKey += parentColMap.get(parentColumn);
                    }
        
                    String childKey = "";
                    for(String childColumn : tableGroupHier.getParsedLocalColumnNames()) {
                        if(!childKey.equals("")) {
                            childKey += ":";
                        }
                        childKey += colMap.get(childColumn);
                    }
        
                    // Example: parent column code A1 and child local column parent_code A1 give
                    // equal keys, so the child is linked; each matching parent gets the child.
                    if(parentKey.equals(childKey)) {
                        parentCsvDataHier.addChild(value);
                    }
        
                }
                
            } else {
                // The child's local column values are joined the same way as primary keys, so they
                // hit the parent map key when the column order matches.
                String parentKey = "";
                for(String parentColumn : tableGroupHier.getParsedLocalColumnNames()) {
                    if(!parentKey.equals("")) {
                        parentKey += ":";
                    }
                    parentKey += colMap.get(parentColumn);
                }
                CsvDataHier parentCsvDataHier = parentMap.get(parentKey);
                if(parentCsvDataHier == null) {
                    continue;
                }
    
                // ASSOCIATED TO THE PK
                parentCsvDataHier.addChild(value);
                // The parent object and map are already stored under these keys, so these puts
                // leave the contents as they were.
                parentMap.put(parentKey, parentCsvDataHier);
                csvDataHiersByGroup.put(parentTableGroupHier, parentMap);
            }
        }
        return true;
    }
    
    /**
     * Collects the rows of every top-level hierarchy entry, in HashMap iteration order, which is
     * not fixed.
     */
    public List<CsvDataHier> getRootHiers() {
        List<CsvDataHier> list = new ArrayList<>();
        for(TableGroupHier tableGroupHier : csvDataHiersByGroup.keySet()) {
            if(tableGroupHier.getParent()==null) {
                list.addAll(csvDataHiersByGroup.get(tableGroupHier).values());
            }
        }
        return list;
    }
    
    public List<TableGroupHier> getGroupHiers(Table table) {
        return tableGroupHiersByName.get(table.getFullyQualifiedTableNameLowerCase());
    }
    
    /**
     * Uses the table from the last matchTable call, which must have found hierarchy entries;
     * returns true when any entry has a root parent path length of 0.
     */
    public boolean isRootTable() {
        List<TableGroupHier> groupHiers = tableGroupHiersByName.get(currentTable.getFullyQualifiedTableNameLowerCase());
        for(TableGroupHier tableGroupHier : groupHiers) {
            int rootLength = tableGroupHier.getRootParentPathLength();
            if(rootLength == 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Recursive: parentTable is null for the root call and holds the parent row's target table for
     * each child.
     */
    public Map<String,Object> buildDataMap(Map<String, List<TableGroupHier>> tableGroupHierMap, Map<String,Table> targetTables, CsvDataHier hier, Table parentTable) {
        Map<String,Object> dataMap = new HashMap<>();
        Table table = null;
        // A target table matching catalog, schema and name ignoring case is required, because
        // later steps read its column names.
        for(Table tgtTable : targetTables.values()) {
            if(Strings.CI.equals(tgtTable.getCatalog(), hier.getCatalog()) &&
               Strings.CI.equals(tgtTable.getSchema(), hier.getSchema()) &&
               Strings.CI.equals(tgtTable.getName(), hier.getTable())) {
                table = tgtTable;
                break;
            }
        }
        DataEventType eventType = hier.getCsvData().getDataEventType();
        final boolean rootInsert;
        final boolean rootUpdate;
        final boolean rootCreate;
        if(eventType != null) {
            rootInsert = eventType.equals(DataEventType.INSERT);
            rootUpdate = eventType.equals(DataEventType.UPDATE);
            rootCreate = eventType.equals(DataEventType.CREATE);
        }else {
            String oldData = hier.getCsvData().getCsvData("oldData");
            String rowData = hier.getCsvData().getCsvData("rowData");
            rootInsert = oldData==null && rowData!=null;
            rootUpdate = oldData!=null && rowData!=null;
            rootCreate = oldData!=null && rowData!=null;
        }
        // Deletes add no columns of their own, only nested children, and _id is always left out.
        if(rootInsert || rootUpdate || rootCreate) {
            Map<String,String> rootColMap = hier.getCsvData().toColumnNameValuePairs(table.getColumnNames(), "rowData");
            Iterator<Entry<String, String>> colIt = rootColMap.entrySet().iterator();
            while(colIt.hasNext()) {
                Entry<String, String> colEntry = colIt.next();
                if(!colEntry.getKey().equals("_id"))
                    dataMap.put(colEntry.getKey(), colEntry.getValue());
            }
        }
        // For a child, its own foreign key columns (the local columns that link it to the parent)
        // are removed using upper-cased names, since the nesting already shows the link. Example:
        // local column "customer_id" removes "CUSTOMER_ID"; the child's own ID stays.
        if(parentTable != null) {
            List<TableGroupHier> groupHiers = tableGroupHierMap.get(table.getFullyQualifiedTableNameLowerCase());
            if(groupHiers != null && !groupHiers.isEmpty()) {
                //this list has the same parent/child relationship columns for all entries
                String[] parentCols = groupHiers.get(0).getParsedLocalColumnNames();
                for(String pc : parentCols) {
                    dataMap.remove(pc.toUpperCase());
                }
            }
        }
        // Each child is built with this table as its parent and then stored under the child's
        // table name.
        List<CsvDataHier> children = hier.getChildren();
        if(children != null) {
            for(CsvDataHier child : children) {
                Map<String,Object> childDataMap = buildDataMap(tableGroupHierMap, targetTables, child, table);
                Object existing = dataMap.get(child.getTable());
                String relationType = child.getRelationType();
                // ARRAY children collect into a list, and a single map already under that name
                // becomes the list's first element. Example: two ARRAY line_item children give
                // line_item mapped to a list of two maps.
                if(relationType != null && relationType.equals(TableGroupHier.RelationType.ARRAY.name())) {
                    if(existing instanceof List) {
                        ((List)existing).add(childDataMap);
                        dataMap.put(child.getTable(), existing);
                    }else {
                        List<Object> array = new ArrayList<>();
                        if(existing != null) {
                            array.add(existing);
                        }
                        array.add(childDataMap);
                        dataMap.put(child.getTable(), array);
                    }
                }else {
                    // Other relation types overwrite any value under that name, so only the last
                    // such child is kept.
                    dataMap.put(child.getTable(), childDataMap);
                }
            }
        }
        return dataMap;
    }

}
