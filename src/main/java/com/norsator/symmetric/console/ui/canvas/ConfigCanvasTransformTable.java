/*
 * Holds an editable copy of a table transform for the configuration canvas. It is built empty,
 * from source and target table names plus a transform point, or from a stored TransformTable whose
 * columns become inner ConfigCanvasTransformColumn objects. Callers fill the transient source,
 * target and primary key column name sets. getMappedColumnSet and getImpliedColumnSet then combine
 * those sets with the explicit column mappings and the column policy to work out which target
 * columns are written. The isNew and removed flags track pending edits, and once the id is set,
 * hashing and equality follow it.
 */
package com.norsator.symmetric.console.ui.canvas;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.symmetric.io.data.transform.ColumnPolicy;
import org.norsator.symmetric.io.data.transform.TargetDmlAction;
import org.norsator.symmetric.io.data.transform.TransformColumn;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.io.data.transform.TransformTable;
import org.norsator.util.FormatUtils;

public class ConfigCanvasTransformTable {

    /**
     * When set, the id alone decides equals and hashCode, so it should not change while the object
     * is held in a HashSet or used as a HashMap key.
     */
    private String id;
    /**
     * These two are passed in beside the TransformTable and are read only by
     * getFullyQualifiedOriginalSourceTableName, which pairs them with sourceTableName.
     */
    private String originalSourceCatalogName;
    private String originalSourceSchemaName;
    private String sourceCatalogName;
    private String sourceSchemaName;
    private String sourceTableName;
    private String targetCatalogName;
    private String targetSchemaName;
    private String targetTableName;
    private TransformPoint transformPoint;
    /**
     * Explicit column mappings; one whose transform type is "remove" names a source column to
     * leave out rather than a target column to fill.
     */
    private List<ConfigCanvasTransformColumn> transformColumns = new ArrayList<>();
    /**
     * This set and targetColumnNames compare names ignoring case, so looking up "ID" finds "id",
     * while the HashSets below match case exactly. Transient fields are skipped by Java
     * serialization.
     */
    private transient Set<String> sourceColumnNames = new TreeSet<>((c0, c1) -> c0.toLowerCase().compareTo(c1.toLowerCase()));;
    private transient Set<String> targetColumnNames = new TreeSet<>((c0, c1) -> c0.toLowerCase().compareTo(c1.toLowerCase()));;
    /**
     * This set and the two primary key sets have only getters, so callers fill them through the
     * returned set.
     */
    private transient Set<String> addedColumnNames = new HashSet<>();
    private transient Set<String> sourcePrimaryKeyColumnNames = new HashSet<>();
    private transient Set<String> targetPrimaryKeyColumnNames = new HashSet<>();
    /**
     * Stored as an enum name string; a transform loaded through the TransformTable constructor
     * gets UPD_ROW in place of UPDATE_COL.
     */
    private String updateAction = TargetDmlAction.UPD_ROW.name();
    private TargetDmlAction deleteAction = TargetDmlAction.DEL_ROW;
    private ColumnPolicy columnPolicy = ColumnPolicy.IMPLIED;
    private boolean updateFirst = false;
    private int transformOrder = 0;
    private Date createTime;
    /**
     * setNew and setRemoved each clear the other flag when setting theirs to true, so the setters
     * never leave both true.
     */
    private transient boolean isNew;
    private transient boolean removed;

    public ConfigCanvasTransformTable() {
    }

    /**
     * Leaves the id, catalogs, schemas and createTime null; generateDefaultId can build an id from
     * the names given here.
     */
    public ConfigCanvasTransformTable(String sourceTableName, String targetTableName, TransformPoint transformPoint) {
        this.sourceTableName = sourceTableName;
        this.targetTableName = targetTableName;
        this.transformPoint = transformPoint;
    }

    /**
     * A null column list on the stored transform leaves transformColumns empty.
     */
    public ConfigCanvasTransformTable(TransformTable transform, String originalSourceCatalogName, String originalSourceSchemaName) {
        this.id = transform.getTransformId();
        this.sourceCatalogName = transform.getSourceCatalogName();
        this.sourceSchemaName = transform.getSourceSchemaName();
        this.sourceTableName = transform.getSourceTableName();
        this.targetCatalogName = transform.getTargetCatalogName();
        this.targetSchemaName = transform.getTargetSchemaName();
        this.targetTableName = transform.getTargetTableName();
        this.transformPoint = transform.getTransformPoint();
        if (transform.getTransformColumns() != null) {
            for (TransformColumn transformColumn : transform.getTransformColumns()) {
                this.transformColumns.add(new ConfigCanvasTransformColumn(transformColumn));
            }
        }
        this.updateAction = transform.getUpdateAction();
        // Any other action, null included, is kept as it is.
        if (TargetDmlAction.UPDATE_COL.name().equals(updateAction)) {
            updateAction = TargetDmlAction.UPD_ROW.name();
        }
        this.deleteAction = transform.getDeleteAction();
        this.columnPolicy = transform.getColumnPolicy();
        this.updateFirst = transform.isUpdateFirst();
        this.transformOrder = transform.getTransformOrder();
        this.createTime = transform.getCreateTime();
        // A java.sql.Timestamp becomes a plain Date with the same millisecond value;
        // Timestamp.equals returns false for any Date that is not a Timestamp, so this keeps
        // comparisons with ordinary Dates working.
        if (createTime instanceof Timestamp) {
            Timestamp createTimestamp = (Timestamp) createTime;
            createTime = new Date(createTimestamp.getTime());
        }
        this.originalSourceCatalogName = originalSourceCatalogName;
        this.originalSourceSchemaName = originalSourceSchemaName;
    }

    public String generateDefaultId() {
        return generateDefaultId(0);
    }

    /**
     * Builds an id from the source and target table names, appending " (LOAD)" for load
     * transforms and the duplicate number when it is above zero, shortened to at most 50
     * characters.
     */
    public String generateDefaultId(int duplicateNumber) {
        String prefix = sourceTableName + " to " + targetTableName;
        String suffix = "";
        if (TransformPoint.LOAD.equals(transformPoint)) {
            suffix += " (LOAD)";
        }
        if (duplicateNumber > 0) {
            suffix += " " + duplicateNumber;
        }
        // Example: a 40-character prefix with the 7-character suffix " (LOAD)" gives 47 characters
        // and is returned unchanged.
        if ((prefix + suffix).length() <= 50) {
            return prefix + suffix;
        }
        // The prefix is shortened only when prefix plus suffix exceeds 50 characters; the suffix
        // itself is never shortened.
        prefix = FormatUtils.replaceCharsToShortenName(prefix);
        if ((prefix + suffix).length() <= 50) {
            return prefix + suffix;
        }
        // Example: a 60-character shortened prefix with suffix " (LOAD) 2" (9 characters) is
        // abbreviated to 41 characters, 38 kept plus "...", for exactly 50.
        return StringUtils.abbreviate(prefix, 50 - suffix.length()) + suffix;
    }

    /**
     * Returns the target names of every mapping other than "remove". Under the IMPLIED policy it
     * adds each source column also found in targetColumnNames that is not the source of a "remove"
     * mapping. Example: mappings X->Y (copy) and NOTE (remove), with source {ID, NOTE} and target
     * {ID, NOTE}, give {Y, ID}.
     */
    public Set<String> getMappedColumnSet() {
        Set<String> mappedColumnSet = transformColumns.stream()
                .filter(tc -> !"remove".equals(tc.getTransformType()))
                .map(tc -> tc.getTargetColumnName())
                .collect(Collectors.toSet());
        if (ColumnPolicy.IMPLIED.equals(columnPolicy)) {
            Set<String> removedColumnSet = transformColumns.stream()
                    .filter(tc -> "remove".equals(tc.getTransformType()))
                    .map(tc -> tc.getSourceColumnName())
                    .collect(Collectors.toSet());
            // Implied names keep the source spelling; the removed check is case-sensitive while
            // the default targetColumnNames lookup is not.
            for (String columnName : sourceColumnNames) {
                if (targetColumnNames.contains(columnName)
                        && !removedColumnSet.contains(columnName)) {
                    mappedColumnSet.add(columnName);
                }
            }
        }
        return mappedColumnSet;
    }

    /**
     * Lists the source columns the IMPLIED policy copies without an explicit mapping, each flagged
     * as a primary key when sourcePrimaryKeyColumnNames holds its name; any other policy gives an
     * empty set.
     */
    public Set<Column> getImpliedColumnSet() {
        Set<Column> impliedColumnSet = new HashSet<>();
        if (ColumnPolicy.IMPLIED.equals(columnPolicy)) {
            // A column counts as mapped here if it is the source of a "remove" mapping or the
            // target of any other mapping. Example: source {ID, NAME}, target {id, name} and one
            // "remove" mapping on NAME give {ID}.
            Set<String> mappedColumnSet = transformColumns.stream()
                    .map(tc -> "remove".equals(tc.getTransformType())
                            ? tc.getSourceColumnName() : tc.getTargetColumnName())
                    .collect(Collectors.toSet());
            for (String columnName : sourceColumnNames) {
                if (targetColumnNames.contains(columnName) && !mappedColumnSet.contains(columnName)) {
                    impliedColumnSet.add(new Column(columnName, sourcePrimaryKeyColumnNames.contains(columnName)));
                }
            }
        }
        return impliedColumnSet;
    }

    /**
     * Combines the original catalog and schema with the current source table name.
     */
    public String getFullyQualifiedOriginalSourceTableName() {
        return Table.getFullyQualifiedTableName(originalSourceCatalogName, originalSourceSchemaName,
                sourceTableName);
    }

    public String getFullyQualifiedSourceTableName() {
        return Table.getFullyQualifiedTableName(sourceCatalogName, sourceSchemaName,
                sourceTableName);
    }

    public String getFullyQualifiedTargetTableName() {
        return Table.getFullyQualifiedTableName(targetCatalogName, targetSchemaName,
                targetTableName);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOriginalSourceCatalogName() {
        return originalSourceCatalogName;
    }

    public void setOriginalSourceCatalogName(String originalSourceCatalogName) {
        this.originalSourceCatalogName = originalSourceCatalogName;
    }

    public String getOriginalSourceSchemaName() {
        return originalSourceSchemaName;
    }

    public void setOriginalSourceSchemaName(String originalSourceSchemaName) {
        this.originalSourceSchemaName = originalSourceSchemaName;
    }

    public String getSourceCatalogName() {
        return sourceCatalogName;
    }

    public void setSourceCatalogName(String sourceCatalogName) {
        this.sourceCatalogName = sourceCatalogName;
    }

    public String getSourceSchemaName() {
        return sourceSchemaName;
    }

    public void setSourceSchemaName(String sourceSchemaName) {
        this.sourceSchemaName = sourceSchemaName;
    }

    public String getSourceTableName() {
        return sourceTableName;
    }

    public void setSourceTableName(String sourceTableName) {
        this.sourceTableName = sourceTableName;
    }

    public String getTargetCatalogName() {
        return targetCatalogName;
    }

    public void setTargetCatalogName(String targetCatalogName) {
        this.targetCatalogName = targetCatalogName;
    }

    public String getTargetSchemaName() {
        return targetSchemaName;
    }

    public void setTargetSchemaName(String targetSchemaName) {
        this.targetSchemaName = targetSchemaName;
    }

    public String getTargetTableName() {
        return targetTableName;
    }

    public void setTargetTableName(String targetTableName) {
        this.targetTableName = targetTableName;
    }

    public TransformPoint getTransformPoint() {
        return transformPoint;
    }

    /**
     * Returns the live list, so changes made through it change this transform.
     */
    public List<ConfigCanvasTransformColumn> getTransformColumns() {
        return transformColumns;
    }

    public void setTransformColumns(List<ConfigCanvasTransformColumn> transformColumns) {
        this.transformColumns = transformColumns;
    }

    public Set<String> getSourceColumnNames() {
        return sourceColumnNames;
    }

    public void setSourceColumnNames(Set<String> sourceColumnNames) {
        this.sourceColumnNames = sourceColumnNames;
    }

    public Set<String> getTargetColumnNames() {
        return targetColumnNames;
    }

    public void setTargetColumnNames(Set<String> targetColumnNames) {
        this.targetColumnNames = targetColumnNames;
    }

    public Set<String> getAddedColumnNames() {
        return addedColumnNames;
    }

    public Set<String> getSourcePrimaryKeyColumnNames() {
        return sourcePrimaryKeyColumnNames;
    }

    public Set<String> getTargetPrimaryKeyColumnNames() {
        return targetPrimaryKeyColumnNames;
    }

    public String getUpdateAction() {
        return updateAction;
    }

    public void setUpdateAction(String updateAction) {
        this.updateAction = updateAction;
    }

    public TargetDmlAction getDeleteAction() {
        return deleteAction;
    }

    public void setDeleteAction(TargetDmlAction deleteAction) {
        this.deleteAction = deleteAction;
    }

    public ColumnPolicy getColumnPolicy() {
        return columnPolicy;
    }

    public void setColumnPolicy(ColumnPolicy columnPolicy) {
        this.columnPolicy = columnPolicy;
    }

    public boolean isUpdateFirst() {
        return updateFirst;
    }

    public void setUpdateFirst(boolean updateFirst) {
        this.updateFirst = updateFirst;
    }

    public int getTransformOrder() {
        return transformOrder;
    }

    public void setTransformOrder(int transformOrder) {
        this.transformOrder = transformOrder;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
        if (isNew) {
            this.removed = false;
        }
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
        if (removed) {
            this.isNew = false;
        }
    }

    @Override
    public int hashCode() {
        // Without an id, falls back to identity hashing, so two id-less instances with the same
        // names still differ.
        if (id != null) {
            return id.hashCode();
        }
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // With an id, equality needs another ConfigCanvasTransformTable with an equal id; null or
        // an id-less other gives false. Without an id, an instance equals only itself.
        if (id != null) {
            if (obj instanceof ConfigCanvasTransformTable) {
                return this.id.equals(((ConfigCanvasTransformTable) obj).id);
            } else {
                return false;
            }
        }
        return super.equals(obj);
    }

    /**
     * A non-static inner class, so each instance is bound to an enclosing
     * ConfigCanvasTransformTable. A new mapping defaults to a "copy" transform included on ALL.
     */
    public class ConfigCanvasTransformColumn {

        private String sourceColumnName;
        private String targetColumnName;
        private boolean primaryKey;
        private String transformType = "copy";
        private String transformExpression;
        private int transformOrder;
        private TransformColumn.IncludeOnType includeOn = TransformColumn.IncludeOnType.ALL;

        /**
         * The stored type, expression, order and includeOn overwrite the defaults, even when they
         * are null.
         */
        public ConfigCanvasTransformColumn(TransformColumn transformColumn) {
            this(transformColumn.getSourceColumnName(), transformColumn.getTargetColumnName(), transformColumn.isPk());
            this.transformType = transformColumn.getTransformType();
            this.transformExpression = transformColumn.getTransformExpression();
            this.transformOrder = transformColumn.getTransformOrder();
            this.includeOn = transformColumn.getIncludeOn();
        }

        public ConfigCanvasTransformColumn(String sourceColumnName, String targetColumnName, boolean primaryKey) {
            this.sourceColumnName = sourceColumnName;
            this.targetColumnName = targetColumnName;
            this.primaryKey = primaryKey;
        }

        public String getSourceColumnName() {
            return sourceColumnName;
        }

        public void setSourceColumnName(String sourceColumnName) {
            this.sourceColumnName = sourceColumnName;
        }

        public String getTargetColumnName() {
            return targetColumnName;
        }

        public void setTargetColumnName(String targetColumnName) {
            this.targetColumnName = targetColumnName;
        }

        public boolean isPrimaryKey() {
            return primaryKey;
        }

        public void setPrimaryKey(boolean primaryKey) {
            this.primaryKey = primaryKey;
        }

        public String getTransformType() {
            return transformType;
        }

        public void setTransformType(String transformType) {
            this.transformType = transformType;
        }

        public String getTransformExpression() {
            return transformExpression;
        }

        public void setTransformExpression(String transformExpression) {
            this.transformExpression = transformExpression;
        }

        public int getTransformOrder() {
            return transformOrder;
        }

        public void setTransformOrder(int transformOrder) {
            this.transformOrder = transformOrder;
        }

        public TransformColumn.IncludeOnType getIncludeOn() {
            return includeOn;
        }

        public void setIncludeOn(TransformColumn.IncludeOnType includeOn) {
            this.includeOn = includeOn;
        }

        /**
         * Hashing and equality use only targetColumnName and includeOn. Two mappings to the same
         * target with the same include-on type are therefore equal even if their sources or
         * expressions differ.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((includeOn == null) ? 0 : includeOn.hashCode());
            result = prime * result + ((targetColumnName == null) ? 0 : targetColumnName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ConfigCanvasTransformColumn)) {
                return false;
            }
            ConfigCanvasTransformColumn other = (ConfigCanvasTransformColumn) obj;
            if (includeOn != other.includeOn) {
                return false;
            }
            if (targetColumnName == null) {
                if (other.targetColumnName != null) {
                    return false;
                }
            } else if (!targetColumnName.equals(other.targetColumnName)) {
                return false;
            }
            return true;
        }
    }
}
