/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The metadata of a connection, bound to one catalog and schema.
 */
public class DatabaseMetaDataWrapper {

    private final DatabaseMetaData metaData;

    private final String catalog;

    private final String schemaPattern;

    public DatabaseMetaDataWrapper(DatabaseMetaData metaData, String catalog, String schemaPattern) {
        this.metaData = metaData;
        this.catalog = catalog;
        this.schemaPattern = schemaPattern;
    }

    public DatabaseMetaData getMetaData() {
        return metaData;
    }

    public String getCatalog() {
        return catalog;
    }

    public ResultSet getTables(String tableNamePattern, String[] tableTypes) throws SQLException {
        return metaData.getTables(catalog, schemaPattern, tableNamePattern, tableTypes);
    }

    public ResultSet getColumns(String tableName) throws SQLException {
        return metaData.getColumns(catalog, schemaPattern, tableName, null);
    }

    public ResultSet getPrimaryKeys(String tableName) throws SQLException {
        return metaData.getPrimaryKeys(catalog, schemaPattern, tableName);
    }

    public ResultSet getImportedKeys(String tableName) throws SQLException {
        return metaData.getImportedKeys(catalog, schemaPattern, tableName);
    }

    public ResultSet getExportedKeys(String tableName) throws SQLException {
        return metaData.getExportedKeys(catalog, schemaPattern, tableName);
    }

    public ResultSet getIndexInfo(String tableName, boolean unique) throws SQLException {
        return metaData.getIndexInfo(catalog, schemaPattern, tableName, unique, true);
    }
}
