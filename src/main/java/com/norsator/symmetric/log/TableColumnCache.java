/*
 * Keeps the column list of each MySQL table, loading it on first request with SHOW COLUMNS over a
 * connection set beforehand and storing it under a database.table key for the life of the
 * instance. Each column is described by its name, a primary-key flag and an isBinary property, in
 * the order the server lists the columns. Load failures reach callers as unchecked exceptions.
 */
package com.norsator.symmetric.log;

import com.norsator.symmetric.console.impl.FieldDescriptor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class TableColumnCache {

    private Map<String, List<FieldDescriptor>> tableFieldsCache;
    
    private Connection connection;
    
    public TableColumnCache() {
        tableFieldsCache = new HashMap<>();
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }
    
    /**
     * Database shop and table orders give the key shop.orders. A hit returns the cached list
     * without running a query.
     */
    public List<FieldDescriptor> getTableFields(String databaseName, String tableName) {
        String key = databaseName + "." + tableName;
        if (tableFieldsCache.containsKey(key)) {
            return tableFieldsCache.get(key);
        } else {
            try {
                // Only successful loads are stored, so a table that failed to load is queried
                // again on the next call. Every exception from the load is wrapped in a
                // RuntimeException.
                List<FieldDescriptor> fields = loadTableFields(databaseName, tableName);
                tableFieldsCache.put(key, fields);
                return fields;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    private List<FieldDescriptor> loadTableFields(String databaseName, String tableName)
            throws SQLException {
        if (StringUtils.isEmpty(databaseName) || StringUtils.isEmpty(tableName)) {
            throw new LogMinerException2("databaseName and tableName cannot be empty.");
        }
        
        // Quote the identifiers so that names with special characters cannot alter the statement
        String sql = "SHOW COLUMNS IN `" + tableName.replace("`", "``") + "` IN `"
                + databaseName.replace("`", "``") + "`";
                
        List<FieldDescriptor> fields = new ArrayList<>();
        // setConnection must have been called first. The statement has no parameters, so the names
        // are embedded in the SQL text with backticks doubled: a`b becomes `a``b`.
        try (PreparedStatement ps = connection.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                FieldDescriptor field = new FieldDescriptor();
                field.setName(rs.getString("Field"));
                // Key PRI marks a primary-key column, which fillValues puts in idData.
                field.setIdentity("PRI".equals(rs.getString("Key")));
                
                String type = rs.getString("Type");
                // The type text is matched without regard to case, so varbinary(16) and LONGBLOB
                // give true and varchar(10) gives false.
                field.getProperties().put("isBinary",
                        String.valueOf(Strings.CI.contains(type, "binary")
                                || Strings.CI.contains(type, "blob")));
                
                fields.add(field);
            }
        }

        return fields;
    }
}
