/*
 * Builds and caches table metadata read from the Oracle data dictionary views. getTable first
 * checks a cache keyed by the requested name. On a miss, loadTable runs two queries on the
 * connection given to setConnection: one for the primary key columns, then one for all columns in
 * COLUMN_ID order. addField turns each column row into a FieldDescriptor. The owner field is reset
 * on each getTable call and supplies the schema for names without a dot, and setConnection has to
 * be called before any table is loaded.
 */
package com.norsator.symmetric.console.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableLoader {
    
    private final Logger log = LoggerFactory.getLogger(getClass());
    
    /**
     * Loaded definitions keyed by the name exactly as passed to getTable, so "HR.EMP" and "EMP"
     * are cached separately and the owner is only consulted when a name is first loaded.
     */
    private Map<String, CollectionDefinition> tables = new HashMap<String, CollectionDefinition>();
    
    private Connection connection;
    
    /**
     * Uppercased default owner from the latest getTable call, or null; loadTable reads it for
     * unqualified names.
     */
    private String owner;

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public CollectionDefinition getTable(String collectionName) {
        return getTable(collectionName, null);
    }

    public CollectionDefinition getTable(String collectionName, String defaultOwner) {
        
        // Reset on every call, even on a cache hit, so passing null clears the owner from a
        // previous call.
        if (defaultOwner != null) {
            this.owner = defaultOwner.toUpperCase();
        } else {
            this.owner = null;
        }
        
        if (tables.containsKey(collectionName)) {
            return tables.get(collectionName);
        } else {
            try {
                CollectionDefinition collection = loadTable(collectionName);
                
                if (collection == null) {
                    log.debug("Unable to look up a table named: " + collectionName +
                            " - make sure the database user has visibility to this table and that the table exists.");
                    // A null result is not cached, so a later call for the same name queries the
                    // dictionary again.
                    return null;
                } else {
                    tables.put(collectionName, collection);
                    return collection;
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }       
    }
    
    private CollectionDefinition loadTable(String collectionName) throws SQLException {
        if (StringUtils.isEmpty(collectionName)) {
            throw new OracleLogMinerException("collectionName cannot be empty.");
        }
        
        // For example, "HR.EMP" gives owner HR and table EMP, "EMP" takes the default owner, and
        // for "A.B.C" only A and B are used. Qualified parts keep their case, unlike the
        // uppercased default owner.
        String[] parts = collectionName.split("\\.");
        String owner = null;
        String table = null; 
        if (parts.length == 1) {
            owner = this.owner;
            table = parts[0];
        } else {
            owner = parts[0];
            table = parts[1];
        }
        
        final String PK_SQL = "SELECT COLS.COLUMN_NAME, cols.position, cons.status "
                + "FROM all_constraints cons, all_cons_columns cols WHERE cols.OWNER = ? AND "
                + "cols.table_name = ? AND cons.constraint_type = 'P' AND "
                + "cons.constraint_name = cols.constraint_name AND cons.owner = cols.owner ORDER BY cols.table_name, cols.position";

        
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        // Insertion order keeps the key columns in constraint position order.
        Set<String> pks = new LinkedHashSet<String>();
        try {
            ps = connection.prepareStatement(PK_SQL);
            ps.setString(1, owner);
            ps.setString(2, table);
            rs = ps.executeQuery();
            while (rs.next()) {
                String columnName = rs.getString("COLUMN_NAME");
                pks.add(columnName);
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(ps);
            rs = null;
            ps = null;
        }
        

        final String SQL = "SELECT COLUMN_NAME, DATA_TYPE, DATA_LENGTH, DATA_SCALE, NULLABLE "
                + "FROM ALL_TAB_COLUMNS WHERE OWNER = ? AND TABLE_NAME = ? ORDER BY COLUMN_ID ASC";
        
        List<String> columns = Arrays.asList(new String[] { "COLUMN_NAME", "DATA_TYPE", "DATA_LENGTH", "DATA_SCALE", "NULLABLE" });
        CollectionDefinition collection = null;
        try {
            ps = connection.prepareStatement(SQL);
            ps.setString(1, owner);
            ps.setString(2, table);
            rs = ps.executeQuery();
            while (rs.next()) {
                // The definition is created on the first column row, so a table with no visible
                // columns yields null.
                if (collection == null) {
                    collection = new CollectionDefinition();
                    collection.setCollectionName(collectionName);
                }
                
                addField(columns, rs, collection, pks);
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(ps);
            rs = null;
            ps = null;
        }
        
        return collection;
    }
    
    private void addField(List<String> columns, ResultSet rs, CollectionDefinition collection, Set<String> pks) throws SQLException {
        Map<String, Object> fieldDetailsRow = readRow(columns, rs);
        FieldDescriptor field = new FieldDescriptor();
        field.setName(fieldDetailsRow.get("COLUMN_NAME").toString());
        String type = fieldDetailsRow.get("DATA_TYPE").toString();
        ValueType fieldType = null;
        // Matching is by substring: "TIMESTAMP(6)" and "DATE" map to TIMESTAMP, "BLOB" maps to
        // HEX, and "CLOB" or "VARCHAR2" fall through to STRING.
        if (type.contains("NUMBER")) {
            fieldType = ValueType.NUMBER;
        } else if (type.contains("TIMESTAMP") || type.contains("DATE")) {
            fieldType = ValueType.TIMESTAMP;
        } else if (type.contains("BLOB")) {
            fieldType = ValueType.HEX;
        } else {
            fieldType = ValueType.STRING;
        }
        
        // With no primary key found, every column is marked as identity, so the whole row acts as
        // the key.
        field.setIdentity(pks.size() == 0 || pks.contains(field.getName()));
        field.setName(fieldDetailsRow.get("COLUMN_NAME").toString());
        field.setType(fieldType);
        field.getProperties().put("DATA_TYPE", String.valueOf(fieldDetailsRow.get("DATA_TYPE")));
        // String.valueOf turns a null value, such as an empty DATA_SCALE, into the text "null"
        // rather than leaving the property out.
        field.getProperties().put("DATA_LENGTH", String.valueOf(fieldDetailsRow.get("DATA_LENGTH")));
        field.getProperties().put("DATA_SCALE", String.valueOf(fieldDetailsRow.get("DATA_SCALE")));
        field.getProperties().put("NULLABLE", String.valueOf(fieldDetailsRow.get("NULLABLE")));
        field.getProperties().put("DATA_TYPE", type);
        collection.getFields().add(field);
    }
    
    /**
     * Copies the listed columns of the current row into a map keyed by column name without
     * advancing the cursor.
     */
    protected Map<String, Object> readRow(List<String> columns, ResultSet rs) throws SQLException {
        Map<String, Object> row = new HashMap<String, Object>();
        for (String column : columns) {
            row.put(column, rs.getObject(column));
        }        
        return row;
    }


}
