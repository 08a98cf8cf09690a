/*
 * Holds one table group entry as a model object of stored fields plus run-time links. The stored
 * side keeps the ids, the source table name, the parent's id, the relation type and three comma
 * lists of column names, which the getParsed methods split through parseColumnNames on every call.
 * The run-time side is set by callers after loading: the parent entry, from which getRootParent
 * and getRootParentPathLength walk upward, and the table, alias map and trigger history. parentId
 * and parent are set apart, and nothing here keeps them in step.
 */
package com.norsator.symmetric.console.model;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.symmetric.model.IModelObject;
import org.norsator.symmetric.model.TriggerHistory;

/**
 * One table of a table group and its place in the group's tree: the parent entry, and the column
 * lists (comma separated) that join it to the parent. Entries are compared by identity, because
 * editors change their ids while they are held in sets. The table, the parent, the alias map and
 * the trigger history are resolved at run time and are not copied with the entry.
 */
public class TableGroupHier implements IModelObject {

    private static final long serialVersionUID = 1L;

    public enum RelationType {
        ARRAY("A"), OBJECT("O");

        /**
         * The one-letter code, A or O, that getRelationType reads back.
         */
        private String code;

        private RelationType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /**
         * The relation type stored under a code; null for a missing or unknown code.
         */
        public static RelationType getRelationType(String code) {
            // Unlike TableGroup.WriterType, an unknown, differently cased or null code gives null
            // here, so callers must handle a missing relation type; for example "O" gives OBJECT
            // and "o" gives null.
            for (RelationType relationType : values()) {
                if (relationType.code.equals(code)) {
                    return relationType;
                }
            }
            return null;
        }
    }

    private String id;

    private String tableGroupId;

    private String sourceCatalogName;

    private String sourceSchemaName;

    private String sourceTableName;

    /**
     * The parent's id as stored; the walks below follow parent, not this id.
     */
    private String parentId;

    /**
     * Left null until set; nothing here gives it a default.
     */
    private RelationType relationType;

    private String primaryColumnNames;

    private String localColumnNames;

    private String parentColumnNames;

    private Date createTime;

    private String createBy;

    private Date lastUpdateTime;

    private String lastUpdateBy;

    /**
     * Not transient, unlike parent and table, so it is part of the entry's serialized form.
     */
    private TableGroup tableGroup;

    /**
     * Transient, so a deserialized entry has no parent until one is set again, and getRootParent
     * then returns the entry itself.
     */
    private transient TableGroupHier parent;

    private transient Table table;

    /**
     * Not transient, while tableAliasMap is, so the alias survives serialization but the map from
     * aliases to entries does not.
     */
    private String tableAlias;

    /**
     * Transient like parent, so it must be set again after deserialization.
     */
    private transient Map<String, TableGroupHier> tableAliasMap;

    private transient TriggerHistory triggerHistory;

    private String groupSql;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTableGroupId() {
        return tableGroupId;
    }

    public void setTableGroupId(String tableGroupId) {
        this.tableGroupId = tableGroupId;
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

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public RelationType getRelationType() {
        return relationType;
    }

    public void setRelationType(RelationType relationType) {
        this.relationType = relationType;
    }

    public String getPrimaryColumnNames() {
        return primaryColumnNames;
    }

    public void setPrimaryColumnNames(String primaryColumnNames) {
        this.primaryColumnNames = primaryColumnNames;
    }

    /**
     * Parses again on each call and returns a new array, so a caller may change it without
     * touching the stored text.
     */
    public String[] getParsedPrimaryColumnNames() {
        return parseColumnNames(primaryColumnNames);
    }

    public String getLocalColumnNames() {
        return localColumnNames;
    }

    public void setLocalColumnNames(String localColumnNames) {
        this.localColumnNames = localColumnNames;
    }

    public String[] getParsedLocalColumnNames() {
        return parseColumnNames(localColumnNames);
    }

    public String getParentColumnNames() {
        return parentColumnNames;
    }

    public void setParentColumnNames(String parentColumnNames) {
        this.parentColumnNames = parentColumnNames;
    }

    public String[] getParsedParentColumnNames() {
        return parseColumnNames(parentColumnNames);
    }

    /**
     * Splits a comma list into trimmed names, so "a, b" gives {"a", "b"}; blank gives none.
     */
    protected static String[] parseColumnNames(String columnNames) {
        // isBlank covers null, empty and spaces alike, and all give an empty array rather than
        // null.
        if (StringUtils.isBlank(columnNames)) {
            return new String[0];
        }
        // Java's split drops trailing empty pieces before the trim runs, so "a,b," gives {"a",
        // "b"}, while "a, " keeps " " and trims it to "", and "a,,b" gives {"a", "", "b"}.
        String[] names = columnNames.split(",");
        for (int i = 0; i < names.length; i++) {
            names[i] = names[i].trim();
        }
        return names;
    }

    @Override
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getCreateBy() {
        return createBy;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    @Override
    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getLastUpdateBy() {
        return lastUpdateBy;
    }

    public void setLastUpdateBy(String lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }

    public TableGroup getTableGroup() {
        return tableGroup;
    }

    public void setTableGroup(TableGroup tableGroup) {
        this.tableGroup = tableGroup;
    }

    public TableGroupHier getParent() {
        return parent;
    }

    public void setParent(TableGroupHier parent) {
        this.parent = parent;
    }

    /**
     * The top of this entry's tree, following parents; the entry itself when it has none.
     */
    public TableGroupHier getRootParent() {
        // Expects the parent links to end; each step moves one level up, so a child of a root
        // returns that root.
        TableGroupHier root = this;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        return root;
    }

    /**
     * The number of parents above this entry, 0 for a root.
     */
    public int getRootParentPathLength() {
        // Counts the steps up: for root, child and grandchild, the grandchild gives 2 and the
        // child 1.
        int length = 0;
        TableGroupHier hier = this;
        while (hier.getParent() != null) {
            hier = hier.getParent();
            length++;
        }
        return length;
    }

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public Map<String, TableGroupHier> getTableAliasMap() {
        return tableAliasMap;
    }

    public void setTableAliasMap(Map<String, TableGroupHier> tableAliasMap) {
        this.tableAliasMap = tableAliasMap;
    }

    public TriggerHistory getTriggerHistory() {
        return triggerHistory;
    }

    public void setTriggerHistory(TriggerHistory triggerHistory) {
        this.triggerHistory = triggerHistory;
    }

    public String getGroupSql() {
        return groupSql;
    }

    public void setGroupSql(String groupSql) {
        this.groupSql = groupSql;
    }

}
