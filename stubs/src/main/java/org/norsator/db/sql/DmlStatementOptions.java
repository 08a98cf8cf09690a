/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.sql;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.sql.DmlStatement.DmlType;

/**
 * What a DML statement is built from; each setter returns the options, so calls chain.
 */
public class DmlStatementOptions {

    private DmlType dmlType;

    private String catalogName;

    private String schemaName;

    private String tableName;

    private Column[] keys;

    private Column[] columns;

    private boolean[] nullKeyValues;

    private String textColumnExpression;

    private DatabaseInfo databaseInfo;

    private boolean quotedIdentifiers = true;

    public DmlStatementOptions(DmlType dmlType, String tableName) {
        this.dmlType = dmlType;
        this.tableName = tableName;
    }

    /**
     * The table's names, primary key and columns.
     */
    public DmlStatementOptions(DmlType dmlType, Table table) {
        this(dmlType, table.getName());
        this.catalogName = table.getCatalog();
        this.schemaName = table.getSchema();
        this.keys = table.getPrimaryKeyColumns();
        this.columns = table.getColumns();
    }

    public DmlStatementOptions dmlType(DmlType dmlType) {
        this.dmlType = dmlType;
        return this;
    }

    public DmlStatementOptions catalogName(String catalogName) {
        this.catalogName = catalogName;
        return this;
    }

    public DmlStatementOptions schemaName(String schemaName) {
        this.schemaName = schemaName;
        return this;
    }

    public DmlStatementOptions keys(Column[] keys) {
        this.keys = keys;
        return this;
    }

    public DmlStatementOptions columns(Column[] columns) {
        this.columns = columns;
        return this;
    }

    /**
     * Where a key value is null, its condition reads "is null".
     */
    public DmlStatementOptions nullKeyValues(boolean[] nullKeyValues) {
        this.nullKeyValues = nullKeyValues;
        return this;
    }

    public DmlStatementOptions textColumnExpression(String textColumnExpression) {
        this.textColumnExpression = textColumnExpression;
        return this;
    }

    public DmlStatementOptions databaseInfo(DatabaseInfo databaseInfo) {
        this.databaseInfo = databaseInfo;
        return this;
    }

    /**
     * Whether names are quoted with the delimiter token of the database info.
     */
    public DmlStatementOptions quotedIdentifiers(boolean quotedIdentifiers) {
        this.quotedIdentifiers = quotedIdentifiers;
        return this;
    }

    public DmlType getDmlType() {
        return dmlType;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public Column[] getKeys() {
        return keys;
    }

    public Column[] getColumns() {
        return columns;
    }

    public boolean[] getNullKeyValues() {
        return nullKeyValues;
    }

    public String getTextColumnExpression() {
        return textColumnExpression;
    }

    public DatabaseInfo getDatabaseInfo() {
        return databaseInfo;
    }

    public boolean isQuotedIdentifiers() {
        return quotedIdentifiers;
    }
}
