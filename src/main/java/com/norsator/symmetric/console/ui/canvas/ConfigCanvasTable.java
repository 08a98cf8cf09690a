/*
 * Holds two kinds of state: the identity and target naming fields, and runtime collections that
 * callers fill from database metadata through addColumns and addForeignKeys. Columns are keyed by
 * name, while the foreign key list grows with every addForeignKeys call until removeAllForeignKeys
 * empties it. Source and target names both come from one qualify helper that joins the non-blank
 * parts with dots. Equality and hashing both fold a null catalog or schema into an empty string,
 * which keeps them consistent for sets and maps. The nested types copy foreign key metadata into
 * plain values, so the table holds no ForeignKey or Reference objects.
 */
package com.norsator.symmetric.console.ui.canvas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.Reference;

/**
 * A table chosen on the canvas: where it is read (catalog, schema, name), where it is written
 * (target catalog and schema) and the trigger that captures it. Columns and foreign keys are read
 * from the database when needed and are not saved with the canvas; neither is whether the source
 * table exists, which each session checks again. Two tables are equal when
 * catalog, schema and name are.
 */
public class ConfigCanvasTable {

    private String catalog;

    private String schema;

    private String name;

    private String targetCatalog;

    private String targetSchema;

    private String triggerId;

    /**
     * Null while unknown.
     */
    private transient Boolean sourceTableExists;

    /**
     * Not transient, unlike sourceTableExists and removed, so it stays with the saved canvas
     * state.
     */
    private boolean skippedForeignKeyCheck;

    private transient boolean removed;

    /**
     * Column names with their primary key flag, in table order.
     */
    private transient Map<String, Boolean> columns = new LinkedHashMap<>();

    private transient List<ConfigCanvasForeignKey> foreignKeys = new ArrayList<>();

    /**
     * Reachable only through reflection; field initializers still run, so columns and foreignKeys
     * start empty here too.
     */
    @SuppressWarnings("unused")
    private ConfigCanvasTable() {
    }

    /**
     * Target catalog and schema stay null, so the target name is the bare table name, e.g.
     * "orders".
     */
    public ConfigCanvasTable(String catalog, String schema, String name) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
    }

    public ConfigCanvasTable(String catalog, String schema, String name, String targetCatalog, String targetSchema) {
        this(catalog, schema, name);
        this.targetCatalog = targetCatalog;
        this.targetSchema = targetSchema;
    }

    public String getCatalog() {
        return catalog;
    }

    /**
     * Catalog feeds hashCode, so change it only while the table isn't a hash map key or in a hash
     * set; the same holds for setSchema.
     */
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

    public String getTargetCatalog() {
        return targetCatalog;
    }

    public void setTargetCatalog(String targetCatalog) {
        this.targetCatalog = targetCatalog;
    }

    public String getTargetSchema() {
        return targetSchema;
    }

    public void setTargetSchema(String targetSchema) {
        this.targetSchema = targetSchema;
    }

    public String getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    /**
     * Three states: null until checked, then true or false.
     */
    public Boolean getSourceTableExists() {
        return sourceTableExists;
    }

    public void setSourceTableExists(Boolean sourceTableExists) {
        this.sourceTableExists = sourceTableExists;
    }

    public boolean isSkippedForeignKeyCheck() {
        return skippedForeignKeyCheck;
    }

    public void setSkippedForeignKeyCheck(boolean skippedForeignKeyCheck) {
        this.skippedForeignKeyCheck = skippedForeignKeyCheck;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    /**
     * catalog.schema.name, leaving out blank parts.
     */
    public String getFullyQualifiedSourceTableName() {
        // With catalog null, schema "dbo" and name "orders" this returns "dbo.orders".
        return qualify(catalog, schema, name);
    }

    /**
     * targetCatalog.targetSchema.name, leaving out blank parts.
     */
    public String getFullyQualifiedTargetTableName() {
        return qualify(targetCatalog, targetSchema, name);
    }

    /**
     * Whitespace-only parts count as blank and are dropped, so ("  ", "", "t") gives "t". The name
     * is appended unchecked, so a null name shows as "null".
     */
    private static String qualify(String catalog, String schema, String name) {
        StringBuilder qualified = new StringBuilder();
        if (StringUtils.isNotBlank(catalog)) {
            qualified.append(catalog).append(".");
        }
        if (StringUtils.isNotBlank(schema)) {
            qualified.append(schema).append(".");
        }
        return qualified.append(name).toString();
    }

    /**
     * Takes each column's name and primary key flag; a null list throws NullPointerException,
     * unlike addForeignKeys.
     */
    public void addColumns(List<Column> columnList) {
        for (Column column : columnList) {
            addColumn(column.getName(), column.isPrimaryKey());
        }
    }

    /**
     * A name already present gets its flag replaced but keeps its first position in the order.
     */
    public void addColumn(String columnName, boolean primaryKey) {
        columns.put(columnName, primaryKey);
    }

    public void removeAllColumns() {
        columns.clear();
    }

    public int getColumnCount() {
        return columns.size();
    }

    /**
     * A new list on each call, so callers may sort or change it.
     */
    public List<String> getColumnNames() {
        return new ArrayList<>(columns.keySet());
    }

    /**
     * Filters the ordered map, so names come back in table order: id (key), label, code (key)
     * gives [id, code].
     */
    public Collection<String> getPrimaryKeyColumnNames() {
        Set<String> names = new LinkedHashSet<>();
        for (Map.Entry<String, Boolean> column : columns.entrySet()) {
            if (column.getValue()) {
                names.add(column.getKey());
            }
        }
        return names;
    }

    public boolean hasColumnWithName(String columnName) {
        return columns.containsKey(columnName);
    }

    /**
     * Appends one copy per key; a null array adds nothing, and two calls without
     * removeAllForeignKeys between them list every key twice.
     */
    public void addForeignKeys(ForeignKey[] foreignKeyArray) {
        if (foreignKeyArray != null) {
            for (ForeignKey foreignKey : foreignKeyArray) {
                foreignKeys.add(new ConfigCanvasForeignKey(foreignKey));
            }
        }
    }

    public void removeAllForeignKeys() {
        foreignKeys.clear();
    }

    /**
     * The live list, not a copy as getColumnNames gives, so changes made by the caller reach this
     * table.
     */
    public Collection<ConfigCanvasForeignKey> getForeignKeys() {
        return foreignKeys;
    }

    @Override
    public int hashCode() {
        // Defaulting matches equals, so a null and an empty catalog or schema hash alike; name is
        // hashed as is.
        return Objects.hash(StringUtils.defaultString(catalog), StringUtils.defaultString(schema), name);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConfigCanvasTable)) {
            return false;
        }
        ConfigCanvasTable other = (ConfigCanvasTable) obj;
        // Matches are exact and case-sensitive: (null, "dbo", "t") equals ("", "dbo", "t"), while
        // "DBO" makes them differ. Target fields, trigger id and columns play no part.
        return StringUtils.defaultString(catalog).equals(StringUtils.defaultString(other.catalog))
                && StringUtils.defaultString(schema).equals(StringUtils.defaultString(other.schema))
                && Objects.equals(name, other.name);
    }

    @Override
    public String toString() {
        // Same text as the source name, so lists and logs show e.g. "dbo.orders".
        return getFullyQualifiedSourceTableName();
    }

    /**
     * A foreign key of the table: the table it refers to and the column pairs.
     */
    public static class ConfigCanvasForeignKey {

        private String foreignTableCatalog;

        private String foreignTableSchema;

        private String foreignTableName;

        private List<ConfigCanvasReference> references = new ArrayList<>();

        /**
         * Copies the foreign table parts and each column pair once, so later changes to the
         * ForeignKey aren't seen; a null getReferences() result throws NullPointerException.
         */
        public ConfigCanvasForeignKey(ForeignKey foreignKey) {
            this.foreignTableCatalog = foreignKey.getForeignTableCatalog();
            this.foreignTableSchema = foreignKey.getForeignTableSchema();
            this.foreignTableName = foreignKey.getForeignTableName();
            // Pairs keep the order of the source array.
            for (Reference reference : foreignKey.getReferences()) {
                references.add(new ConfigCanvasReference(reference.getLocalColumnName(),
                        reference.getForeignColumnName()));
            }
        }

        public String getForeignTableCatalog() {
            return foreignTableCatalog;
        }

        public String getForeignTableSchema() {
            return foreignTableSchema;
        }

        public String getForeignTableName() {
            return foreignTableName;
        }

        /**
         * Live list, so a caller's changes alter this key.
         */
        public List<ConfigCanvasReference> getReferences() {
            return references;
        }

        /**
         * A local column and the foreign column it refers to.
         */
        public static class ConfigCanvasReference {

            private String localColumnName;

            private String foreignColumnName;

            public ConfigCanvasReference(String localColumnName, String foreignColumnName) {
                this.localColumnName = localColumnName;
                this.foreignColumnName = foreignColumnName;
            }

            public String getLocalColumnName() {
                return localColumnName;
            }

            public String getForeignColumnName() {
                return foreignColumnName;
            }
        }
    }

}
