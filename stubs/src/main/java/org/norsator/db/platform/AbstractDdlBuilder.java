/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.alter.AddColumnChange;
import org.norsator.db.alter.AddTableChange;
import org.norsator.db.alter.ColumnAutoIncrementChange;
import org.norsator.db.alter.ColumnChange;
import org.norsator.db.alter.ColumnDataTypeChange;
import org.norsator.db.alter.ColumnDefaultValueChange;
import org.norsator.db.alter.ColumnRequiredChange;
import org.norsator.db.alter.ColumnSizeChange;
import org.norsator.db.alter.CopyColumnValueChange;
import org.norsator.db.alter.IModelChange;
import org.norsator.db.alter.RemoveColumnChange;
import org.norsator.db.alter.TableChange;
import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.Reference;
import org.norsator.db.model.Table;
import org.norsator.db.model.TypeMap;

/**
 * Writes SQL-standard DDL, with names quoted by the delimiter token while the delimited
 * identifier mode is on. Each statement ends with ";" at the end of a line. Subclasses change
 * the database info and the hooks where their database differs.
 */
public abstract class AbstractDdlBuilder implements IDdlBuilder {

    protected String databaseName;

    protected DatabaseInfo databaseInfo = new DatabaseInfo();

    protected boolean delimitedIdentifierModeOn = true;

    public AbstractDdlBuilder(String databaseName) {
        this.databaseName = databaseName;
    }

    @Override
    public DatabaseInfo getDatabaseInfo() {
        return databaseInfo;
    }

    @Override
    public boolean isDelimitedIdentifierModeOn() {
        return delimitedIdentifierModeOn;
    }

    @Override
    public void setDelimitedIdentifierModeOn(boolean delimitedIdentifierModeOn) {
        this.delimitedIdentifierModeOn = delimitedIdentifierModeOn;
    }

    @Override
    public String createTables(Database database, boolean dropTables) {
        StringBuilder ddl = new StringBuilder();
        Table[] tables = database.getTables();
        for (int i = tables.length - 1; dropTables && i >= 0; i--) {
            dropTable(tables[i], ddl, false, false);
        }
        for (Table table : tables) {
            createTable(table, ddl, false, false);
        }
        for (Table table : tables) {
            createExternalForeignKeys(table, ddl);
        }
        return ddl.toString();
    }

    /**
     * The table without its foreign keys.
     */
    @Override
    public String createTable(Table table) {
        StringBuilder ddl = new StringBuilder();
        createTable(table, ddl, false, false);
        return ddl.toString();
    }

    protected void createTable(Table table, StringBuilder ddl, boolean temporary, boolean recreate) {
        ddl.append("CREATE TABLE ").append(getFullyQualifiedTableNameShorten(table)).append(" (");
        println(ddl);
        Column[] columns = table.getColumns();
        Column[] primaryKeys = table.getPrimaryKeyColumnsInIndexOrder();
        boolean embeddedKey = shouldGeneratePrimaryKeys(primaryKeys) && databaseInfo.isPrimaryKeyEmbedded();
        for (int i = 0; i < columns.length; i++) {
            printIndent(ddl);
            writeColumn(table, columns[i], ddl);
            if (i < columns.length - 1 || embeddedKey) {
                ddl.append(",");
            }
            println(ddl);
        }
        if (embeddedKey) {
            printIndent(ddl);
            writePrimaryKeyStmt(primaryKeys, ddl);
            println(ddl);
        }
        ddl.append(")");
        writeTableCreationStmtEnding(table, ddl);
        if (shouldGeneratePrimaryKeys(primaryKeys) && !databaseInfo.isPrimaryKeyEmbedded()) {
            writeTableAlterStmt(table, ddl);
            ddl.append(" ADD ");
            writePrimaryKeyStmt(primaryKeys, ddl);
            printEndOfStatement(ddl);
        }
    }

    protected void writeTableCreationStmtEnding(Table table, StringBuilder ddl) {
        printEndOfStatement(ddl);
    }

    protected boolean shouldGeneratePrimaryKeys(Column[] primaryKeyColumns) {
        return primaryKeyColumns.length > 0;
    }

    protected void writePrimaryKeyStmt(Column[] primaryKeyColumns, StringBuilder ddl) {
        ddl.append("PRIMARY KEY (");
        for (int i = 0; i < primaryKeyColumns.length; i++) {
            ddl.append(i > 0 ? ", " : "");
            printIdentifier(getColumnName(primaryKeyColumns[i]), ddl);
        }
        ddl.append(")");
    }

    protected void createExternalForeignKeys(Table table, StringBuilder ddl) {
        ForeignKey[] foreignKeys = table.getForeignKeys();
        for (int i = 0; databaseInfo.isForeignKeysSupported() && i < foreignKeys.length; i++) {
            ForeignKey fk = foreignKeys[i];
            writeTableAlterStmt(table, ddl);
            ddl.append(" ADD CONSTRAINT ");
            printIdentifier(fk.getName() != null ? fk.getName() : getConstraintName("FK", table, String.valueOf(i + 1), null), ddl);
            ddl.append(" FOREIGN KEY (");
            Reference[] references = fk.getReferences();
            for (int j = 0; j < references.length; j++) {
                ddl.append(j > 0 ? ", " : "");
                printIdentifier(shortenName(references[j].getLocalColumnName()), ddl);
            }
            ddl.append(") REFERENCES ");
            Table foreignTable = new Table(fk.getForeignTableCatalog() != null ? fk.getForeignTableCatalog() : table.getCatalog(),
                    fk.getForeignTableSchema() != null ? fk.getForeignTableSchema() : table.getSchema(), fk.getForeignTableName());
            ddl.append(getFullyQualifiedTableNameShorten(foreignTable)).append(" (");
            for (int j = 0; j < references.length; j++) {
                ddl.append(j > 0 ? ", " : "");
                printIdentifier(shortenName(references[j].getForeignColumnName()), ddl);
            }
            ddl.append(")");
            printEndOfStatement(ddl);
        }
    }

    protected void dropTable(Table table, StringBuilder ddl, boolean temporary, boolean recreate) {
        ddl.append("DROP TABLE ").append(getFullyQualifiedTableNameShorten(table));
        printEndOfStatement(ddl);
    }

    /**
     * Name, type, then the auto-increment clause or the default, then NOT NULL for a required or
     * primary key column.
     */
    protected void writeColumn(Table table, Column column, StringBuilder ddl) {
        printIdentifier(getColumnName(column), ddl);
        ddl.append(" ").append(getSqlType(column));
        if (column.isAutoIncrement()) {
            ddl.append(" ");
            writeColumnAutoIncrementStmt(table, column, ddl);
        } else {
            writeColumnDefault(table, column, ddl);
        }
        if (column.isRequired() || column.isPrimaryKey()) {
            ddl.append(" NOT NULL");
        }
    }

    /**
     * Name, type, default and NOT NULL, with no auto-increment clause.
     */
    protected void writeColumnTypeDefaultRequired(Table table, Column column, StringBuilder ddl) {
        printIdentifier(getColumnName(column), ddl);
        ddl.append(" ").append(getSqlType(column));
        writeColumnDefault(table, column, ddl);
        if (column.isRequired() || column.isPrimaryKey()) {
            ddl.append(" NOT NULL");
        }
    }

    private void writeColumnDefault(Table table, Column column, StringBuilder ddl) {
        boolean longType = column.getMappedTypeCode() == java.sql.Types.LONGVARCHAR
                || column.getMappedTypeCode() == java.sql.Types.LONGVARBINARY || column.getMappedTypeCode() == java.sql.Types.CLOB
                || column.getMappedTypeCode() == java.sql.Types.BLOB;
        if (column.getDefaultValue() != null && (!longType || databaseInfo.isDefaultValuesForLongTypesSupported())) {
            ddl.append(" DEFAULT ");
            writeColumnDefaultValue(table, column, ddl);
        }
    }

    protected void writeColumnAutoIncrementStmt(Table table, Column column, StringBuilder ddl) {
        ddl.append("GENERATED BY DEFAULT AS IDENTITY");
    }

    protected void writeColumnDefaultValue(Table table, Column column, StringBuilder ddl) {
        printDefaultValue(getNativeDefaultValue(column), column, ddl);
    }

    protected String getNativeDefaultValue(Column column) {
        return column.getDefaultValue();
    }

    protected String mapDefaultValue(String defaultValue, Column column) {
        return defaultValue;
    }

    protected void printDefaultValue(String defaultValue, Column column, StringBuilder ddl) {
        if (defaultValue == null) {
            ddl.append("NULL");
        } else if (shouldUseQuotes(defaultValue, column)) {
            ddl.append("'").append(mapDefaultValue(defaultValue, column).replace("'", "''")).append("'");
        } else {
            ddl.append(mapDefaultValue(defaultValue, column));
        }
    }

    /**
     * Text and date values are quoted, unless they name a function such as CURRENT_TIMESTAMP.
     */
    protected boolean shouldUseQuotes(String defaultValue, Column column) {
        String value = mapDefaultValue(defaultValue, column).trim().toUpperCase();
        boolean function = value.startsWith("CURRENT_") || value.startsWith("SYS") || value.endsWith(")");
        return (column.isOfTextType() || TypeMap.isDateTimeType(column.getMappedTypeCode())) && !function;
    }

    /**
     * The native type with its size: the column's, else the default size of the type.
     */
    public String getSqlType(Column column) {
        int type = column.getMappedTypeCode();
        String nativeType = databaseInfo.getNativeType(type);
        if (nativeType.contains("(") || !TypeMap.isSizedType(type)) {
            return nativeType;
        }
        Integer size = column.getSize() != null ? Integer.valueOf(column.getSizeAsInt()) : databaseInfo.getDefaultSize(type);
        if (size == null || size <= 0) {
            return nativeType;
        }
        boolean decimal = type == java.sql.Types.DECIMAL || type == java.sql.Types.NUMERIC;
        return nativeType + "(" + size + (decimal && column.getScale() > 0 ? "," + column.getScale() : "") + ")";
    }

    /**
     * Changes are found between the two models, handed to the interceptors, and written.
     * Missing tables are created; tables the desired model lacks stay.
     */
    @Override
    public String alterDatabase(Database currentModel, Database desiredModel,
            IAlterDatabaseInterceptor... alterDatabaseInterceptors) {
        Database current = currentModel.clone();
        List<IModelChange> changes = detectChanges(current, desiredModel);
        if (alterDatabaseInterceptors != null) {
            for (IAlterDatabaseInterceptor interceptor : alterDatabaseInterceptors) {
                if (interceptor != null) {
                    changes = interceptor.intercept(changes, current, desiredModel);
                }
            }
        }
        StringBuilder ddl = new StringBuilder();
        processChanges(current, desiredModel, changes, ddl);
        return ddl.toString();
    }

    /**
     * Tables to add, then for each table in turn its columns to add, to change (type, size where
     * the native type has one, required, default) and to remove. Tables and columns match by name
     * in any case.
     */
    protected List<IModelChange> detectChanges(Database current, Database desired) {
        List<IModelChange> changes = new ArrayList<>();
        for (Table desiredTable : desired.getTables()) {
            Table currentTable = current.findTable(desiredTable.getName());
            if (currentTable == null) {
                changes.add(new AddTableChange(desiredTable.clone()));
                continue;
            }
            Column[] desiredColumns = desiredTable.getColumns();
            for (int i = 0; i < desiredColumns.length; i++) {
                Column desiredColumn = desiredColumns[i];
                Column currentColumn = currentTable.getColumnWithName(desiredColumn.getName());
                if (currentColumn == null) {
                    changes.add(new AddColumnChange(currentTable, desiredColumn.clone(), i > 0 ? desiredColumns[i - 1] : null,
                            i < desiredColumns.length - 1 ? desiredColumns[i + 1] : null));
                    continue;
                }
                int type = desiredColumn.getMappedTypeCode();
                if (!isSameType(currentColumn, desiredColumn)) {
                    changes.add(new ColumnDataTypeChange(currentTable, currentColumn, type));
                } else if (TypeMap.isSizedType(type) && desiredColumn.getSize() != null
                        && getSqlType(desiredColumn).endsWith(")") && (currentColumn.getSizeAsInt() != desiredColumn.getSizeAsInt()
                                || currentColumn.getScale() != desiredColumn.getScale())) {
                    changes.add(new ColumnSizeChange(currentTable, currentColumn, desiredColumn.getSizeAsInt(),
                            desiredColumn.getScale()));
                }
                if ((desiredColumn.isRequired() || desiredColumn.isPrimaryKey()) != currentColumn.isRequired()) {
                    changes.add(new ColumnRequiredChange(currentTable, currentColumn));
                }
                String desiredDefault = desiredColumn.getDefaultValue() == null ? null
                        : mapDefaultValue(desiredColumn.getDefaultValue(), desiredColumn);
                if (!StringUtils.equalsIgnoreCase(desiredDefault, currentColumn.getDefaultValue())
                        && !desiredColumn.isAutoIncrement()) {
                    changes.add(new ColumnDefaultValueChange(currentTable, currentColumn, desiredColumn.getDefaultValue()));
                }
            }
            for (Column currentColumn : currentTable.getColumns()) {
                if (desiredTable.getColumnWithName(currentColumn.getName()) == null) {
                    changes.add(new RemoveColumnChange(currentTable, currentColumn));
                }
            }
        }
        return changes;
    }

    /**
     * Equal types, types that read back as the same type here, a current column whose reported
     * type name is the native type of the desired one, or BIT against BOOLEAN.
     */
    protected boolean isSameType(Column currentColumn, Column desiredColumn) {
        int current = currentColumn.getMappedTypeCode();
        int desired = desiredColumn.getMappedTypeCode();
        boolean bothBoolean = (current == java.sql.Types.BIT || current == java.sql.Types.BOOLEAN)
                && (desired == java.sql.Types.BIT || desired == java.sql.Types.BOOLEAN);
        return current == desired || bothBoolean
                || databaseInfo.getTargetJdbcType(current) == databaseInfo.getTargetJdbcType(desired)
                || databaseInfo.getNativeType(desired).equalsIgnoreCase(currentColumn.getJdbcTypeName());
    }

    /**
     * New tables with their foreign keys first; then the changes of each table in the order
     * given.
     */
    protected void processChanges(Database currentModel, Database desiredModel, List<IModelChange> changes,
            StringBuilder ddl) {
        List<Table> newTables = new ArrayList<>();
        Map<String, List<TableChange>> changesByTable = new LinkedHashMap<>();
        for (IModelChange change : changes) {
            if (change instanceof AddTableChange) {
                Table table = ((AddTableChange) change).getNewTable();
                createTable(table, ddl, false, false);
                newTables.add(table);
                change.apply(currentModel, false);
            } else if (change instanceof TableChange) {
                changesByTable.computeIfAbsent(((TableChange) change).getChangedTable().getName().toLowerCase(),
                        k -> new ArrayList<>()).add((TableChange) change);
            }
        }
        for (Table table : newTables) {
            createExternalForeignKeys(table, ddl);
        }
        for (List<TableChange> tableChanges : changesByTable.values()) {
            Table sourceTable = tableChanges.get(0).getChangedTable();
            processTableStructureChanges(currentModel, desiredModel, sourceTable,
                    desiredModel.findTable(sourceTable.getName()), tableChanges, ddl);
        }
    }

    /**
     * Writes and applies each change; subclasses take out the changes they write themselves
     * before calling this.
     */
    protected void processTableStructureChanges(Database currentModel, Database desiredModel, Table sourceTable,
            Table targetTable, List<TableChange> changes, StringBuilder ddl) {
        for (Iterator<TableChange> it = changes.iterator(); it.hasNext();) {
            TableChange change = it.next();
            Table table = change.getChangedTable();
            if (change instanceof AddColumnChange) {
                writeTableAlterStmt(table, ddl);
                ddl.append(" ADD COLUMN ");
                writeColumn(table, ((AddColumnChange) change).getNewColumn(), ddl);
                printEndOfStatement(ddl);
                change.apply(currentModel, false);
            } else if (change instanceof RemoveColumnChange) {
                writeTableAlterStmt(table, ddl);
                ddl.append(" DROP COLUMN ");
                printIdentifier(getColumnName(((RemoveColumnChange) change).getColumn()), ddl);
                printEndOfStatement(ddl);
                change.apply(currentModel, false);
            } else if (change instanceof CopyColumnValueChange) {
                CopyColumnValueChange copy = (CopyColumnValueChange) change;
                ddl.append("UPDATE ").append(getFullyQualifiedTableNameShorten(table)).append(" SET ");
                printIdentifier(getColumnName(copy.getTargetColumn()), ddl);
                ddl.append(" = ");
                printIdentifier(getColumnName(copy.getSourceColumn()), ddl);
                printEndOfStatement(ddl);
            } else if (change instanceof ColumnChange) {
                change.apply(currentModel, false);
                Table changed = currentModel.findTable(table.getName());
                Column column = changed.getColumnWithName(((ColumnChange) change).getChangedColumn().getName());
                writeAlterColumn(changed, column, (ColumnChange) change, ddl);
            }
            it.remove();
        }
    }

    /**
     * The DDL of one column change; the column is already in its changed state.
     */
    protected void writeAlterColumn(Table table, Column column, ColumnChange change, StringBuilder ddl) {
        if (change instanceof ColumnAutoIncrementChange) {
            return;
        }
        writeTableAlterStmt(table, ddl);
        ddl.append(" ALTER COLUMN ");
        printIdentifier(getColumnName(column), ddl);
        if (change instanceof ColumnDataTypeChange || change instanceof ColumnSizeChange) {
            ddl.append(" SET DATA TYPE ").append(getSqlType(column));
        } else if (change instanceof ColumnRequiredChange) {
            ddl.append(column.isRequired() ? " SET NOT NULL" : " DROP NOT NULL");
        } else if (change instanceof ColumnDefaultValueChange && column.getDefaultValue() == null) {
            ddl.append(" DROP DEFAULT");
        } else if (change instanceof ColumnDefaultValueChange) {
            ddl.append(" SET DEFAULT ");
            writeColumnDefaultValue(table, column, ddl);
        }
        printEndOfStatement(ddl);
    }

    protected void writeTableAlterStmt(Table table, StringBuilder ddl) {
        ddl.append("ALTER TABLE ").append(getFullyQualifiedTableNameShorten(table));
    }

    /**
     * Catalog, schema and table, each quoted; the table name shortened to the longest name
     * allowed.
     */
    protected String getFullyQualifiedTableNameShorten(Table table) {
        StringBuilder name = new StringBuilder();
        if (StringUtils.isNotBlank(table.getCatalog())) {
            name.append(getDelimitedIdentifier(table.getCatalog())).append(databaseInfo.getCatalogSeparator());
        }
        if (StringUtils.isNotBlank(table.getSchema())) {
            name.append(getDelimitedIdentifier(table.getSchema())).append(databaseInfo.getSchemaSeparator());
        }
        return name.append(getDelimitedIdentifier(getTableName(table.getName()))).toString();
    }

    protected String getTableName(String tableName) {
        return shortenName(tableName);
    }

    protected String getColumnName(Column column) {
        return shortenName(column.getName());
    }

    /**
     * The parts joined by "_", shortened to the longest name allowed.
     */
    protected String getConstraintName(String prefix, Table table, String secondPart, String suffix) {
        StringBuilder name = new StringBuilder();
        for (String part : new String[] { prefix, table.getName(), secondPart, suffix }) {
            if (StringUtils.isNotBlank(part)) {
                name.append(name.length() > 0 ? "_" : "").append(part);
            }
        }
        return shortenName(name.toString());
    }

    /**
     * A name longer than the longest allowed keeps its start and ends in four hex digits of its
     * hash, so that shortened names stay apart.
     */
    protected String shortenName(String name) {
        int max = databaseInfo.getMaxIdentifierLength();
        if (name == null || max <= 0 || name.length() <= max) {
            return name;
        }
        String hash = String.format("%04X", name.hashCode() & 0xFFFF);
        return name.substring(0, max - hash.length()) + hash;
    }

    protected String getDelimitedIdentifier(String identifier) {
        String token = databaseInfo.getDelimiterToken();
        return delimitedIdentifierModeOn && databaseInfo.isDelimitedIdentifiersSupported() && StringUtils.isNotEmpty(token)
                ? token + identifier + token : identifier;
    }

    protected void printIdentifier(String identifier, StringBuilder ddl) {
        ddl.append(getDelimitedIdentifier(identifier));
    }

    protected void printlnIdentifier(String identifier, StringBuilder ddl) {
        printIdentifier(identifier, ddl);
        println(ddl);
    }

    protected void println(StringBuilder ddl) {
        ddl.append("\n");
    }

    protected void println(String text, StringBuilder ddl) {
        ddl.append(text).append("\n");
    }

    protected void printIndent(StringBuilder ddl) {
        ddl.append("    ");
    }

    protected void printEndOfStatement(StringBuilder ddl) {
        println(";", ddl);
        println(ddl);
    }
}
