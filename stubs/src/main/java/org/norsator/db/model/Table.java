/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.model;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A table: catalog, schema, name, columns, foreign keys and indices. Two tables are equal when
 * their catalog, schema and name are, in any case; they sort by their fully qualified name.
 */
public class Table implements Cloneable, Comparable<Table>, Serializable {

    private static final long serialVersionUID = 1L;

    private String catalog;

    private String schema;

    private String name;

    private String type;

    private String description;

    private List<Column> columns = new ArrayList<>();

    private List<ForeignKey> foreignKeys = new ArrayList<>();

    private List<Index> indices = new ArrayList<>();

    public Table() {
    }

    public Table(String catalog, String schema, String name) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
    }

    /**
     * Text columns of the given names, the key names marked as primary key.
     */
    public Table(String catalog, String schema, String name, String[] columnNames, String[] keyNames) {
        this(catalog, schema, name);
        List<String> keys = Arrays.asList(keyNames == null ? new String[0] : keyNames);
        for (String columnName : columnNames) {
            addColumn(new Column(columnName, keys.contains(columnName)));
        }
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameLowerCase() {
        return name == null ? null : name.toLowerCase();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    public void addColumn(int index, Column column) {
        columns.add(index, column);
    }

    public void removeColumn(Column column) {
        columns.remove(column);
    }

    public void removeAllColumns() {
        columns.clear();
    }

    public Column[] getColumns() {
        return columns.toArray(new Column[columns.size()]);
    }

    public List<Column> getColumnsAsList() {
        return new ArrayList<>(columns);
    }

    public Column getColumn(int index) {
        return columns.get(index);
    }

    public int getColumnCount() {
        return columns.size();
    }

    public String[] getColumnNames() {
        return columns.stream().map(Column::getName).toArray(String[]::new);
    }

    /**
     * The column of that name, in any case; null when there is none.
     */
    public Column getColumnWithName(String columnName) {
        for (Column column : columns) {
            if (column.getName().equalsIgnoreCase(columnName)) {
                return column;
            }
        }
        return null;
    }

    public Column findColumn(String columnName) {
        return getColumnWithName(columnName);
    }

    /**
     * The position of the column of that column's name, in any case; -1 when there is none.
     */
    public int getColumnIndex(Column column) {
        for (int i = 0; column != null && i < columns.size(); i++) {
            if (columns.get(i).getName().equalsIgnoreCase(column.getName())) {
                return i;
            }
        }
        return -1;
    }

    public Column[] getPrimaryKeyColumns() {
        return columns.stream().filter(Column::isPrimaryKey).toArray(Column[]::new);
    }

    public List<Column> getPrimaryKeyColumnsAsList() {
        return Arrays.asList(getPrimaryKeyColumns());
    }

    /**
     * In the order of the key where it is known, else in column order.
     */
    public Column[] getPrimaryKeyColumnsInIndexOrder() {
        Column[] keys = getPrimaryKeyColumns();
        Arrays.sort(keys, Comparator.comparingInt(Column::getPrimaryKeySequence));
        return keys;
    }

    public String[] getPrimaryKeyColumnNames() {
        return Arrays.stream(getPrimaryKeyColumns()).map(Column::getName).toArray(String[]::new);
    }

    public int getPrimaryKeyColumnCount() {
        return getPrimaryKeyColumns().length;
    }

    public boolean hasPrimaryKey() {
        return getPrimaryKeyColumnCount() > 0;
    }

    public Column[] getAutoIncrementColumns() {
        return columns.stream().filter(Column::isAutoIncrement).toArray(Column[]::new);
    }

    public void addForeignKey(ForeignKey foreignKey) {
        foreignKeys.add(foreignKey);
    }

    public ForeignKey[] getForeignKeys() {
        return foreignKeys.toArray(new ForeignKey[foreignKeys.size()]);
    }

    public void addIndex(Index index) {
        indices.add(index);
    }

    public Index[] getUniqueIndices() {
        return indices.stream().filter(Index::isUnique).toArray(Index[]::new);
    }

    /**
     * Puts the named columns first, in the order given; the others keep their order after them.
     */
    public void orderColumns(String[] columnNames) {
        List<Column> ordered = new ArrayList<>();
        for (String columnName : columnNames) {
            Column column = getColumnWithName(columnName);
            if (column != null && !ordered.contains(column)) {
                ordered.add(column);
            }
        }
        for (Column column : columns) {
            if (!ordered.contains(column)) {
                ordered.add(column);
            }
        }
        columns = ordered;
    }

    public String getFullyQualifiedTableName() {
        return getFullyQualifiedTableName(catalog, schema, name, "", ".", ".");
    }

    public String getFullyQualifiedTableName(String quote) {
        return getFullyQualifiedTableName(catalog, schema, name, quote, ".", ".");
    }

    public String getFullyQualifiedTableNameLowerCase() {
        return getFullyQualifiedTableName().toLowerCase();
    }

    public String getQualifiedTableName(String quote, String catalogSeparator, String schemaSeparator) {
        return getFullyQualifiedTableName(catalog, schema, name, quote, catalogSeparator, schemaSeparator);
    }

    public static String getFullyQualifiedTableName(String catalog, String schema, String tableName) {
        return getFullyQualifiedTableName(catalog, schema, tableName, "", ".", ".");
    }

    /**
     * E.g. "cat"."sch"."tbl"; a blank catalog or schema is left out.
     */
    public static String getFullyQualifiedTableName(String catalog, String schema, String tableName, String quote,
            String catalogSeparator, String schemaSeparator) {
        quote = quote == null ? "" : quote;
        StringBuilder name = new StringBuilder();
        if (StringUtils.isNotBlank(catalog)) {
            name.append(quote).append(catalog).append(quote).append(catalogSeparator);
        }
        if (StringUtils.isNotBlank(schema)) {
            name.append(quote).append(schema).append(quote).append(schemaSeparator);
        }
        return name.append(quote).append(tableName).append(quote).toString();
    }

    /**
     * The catalog and schema part of a qualified name, e.g. "cat.sch."; empty when both are blank.
     */
    public static String getFullyQualifiedTablePrefix(String catalog, String schema) {
        return (StringUtils.isNotBlank(catalog) ? catalog + "." : "") + (StringUtils.isNotBlank(schema) ? schema + "." : "");
    }

    /**
     * The qualified name and the column names, so that one table with other columns keys apart.
     */
    public String getTableKey() {
        return getFullyQualifiedTableName() + "-" + String.join(",", getColumnNames());
    }

    public boolean equalsByName(Table other) {
        return other != null && StringUtils.equalsIgnoreCase(catalog, other.catalog)
                && StringUtils.equalsIgnoreCase(schema, other.schema) && StringUtils.equalsIgnoreCase(name, other.name);
    }

    public Table copy() {
        return clone();
    }

    /**
     * A copy with the named columns only, in the order given. With setPrimaryKeys the key names
     * become the primary key; with addMissingColumns a name the table lacks gets a new text column.
     */
    public Table copyAndFilterColumns(String[] columnNames, String[] keyNames, boolean setPrimaryKeys,
            boolean addMissingColumns) {
        Table copy = clone();
        copy.columns = new ArrayList<>();
        List<String> keys = Arrays.asList(keyNames == null ? new String[0] : keyNames);
        for (String columnName : columnNames) {
            Column column = getColumnWithName(columnName);
            if (column == null && addMissingColumns) {
                column = new Column(columnName, false, Types.VARCHAR, 0, 0);
            }
            if (column != null) {
                column = column.clone();
                if (setPrimaryKeys) {
                    column.setPrimaryKey(keys.stream().anyMatch(k -> k.equalsIgnoreCase(columnName)));
                }
                copy.columns.add(column);
            }
        }
        return copy;
    }

    @Override
    public Table clone() {
        try {
            Table copy = (Table) super.clone();
            copy.columns = new ArrayList<>();
            for (Column column : columns) {
                copy.columns.add(column.clone());
            }
            copy.foreignKeys = new ArrayList<>();
            for (ForeignKey foreignKey : foreignKeys) {
                ForeignKey fk = foreignKey.clone();
                for (Reference reference : fk.getReferences()) {
                    reference.setLocalColumn(copy.getColumnWithName(reference.getLocalColumnName()));
                }
                copy.foreignKeys.add(fk);
            }
            copy.indices = new ArrayList<>();
            for (Index index : indices) {
                copy.indices.add(index.clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Table && equalsByName((Table) o);
    }

    @Override
    public int hashCode() {
        return getFullyQualifiedTableNameLowerCase().hashCode();
    }

    @Override
    public int compareTo(Table other) {
        return getFullyQualifiedTableName().compareToIgnoreCase(other.getFullyQualifiedTableName());
    }

    @Override
    public String toString() {
        return getFullyQualifiedTableName();
    }
}
