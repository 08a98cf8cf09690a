/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;

public class Trigger implements IModelObject {

    private static final long serialVersionUID = 1L;

    protected String triggerId;

    protected String sourceTableName;

    protected String sourceSchemaName;

    protected String sourceCatalogName;

    protected String channelId = "default";

    protected String reloadChannelId = "reload";

    protected String channelExpression;

    protected boolean syncOnInsert = true;

    protected boolean syncOnUpdate = true;

    protected boolean syncOnDelete = true;

    protected boolean syncOnIncomingBatch;

    protected boolean useStreamLobs;

    protected boolean useCaptureLobs;

    protected boolean useCaptureOldData = true;

    protected boolean streamRow;

    protected String syncOnInsertCondition = "1=1";

    protected String syncOnUpdateCondition = "1=1";

    protected String syncOnDeleteCondition = "1=1";

    protected String customBeforeInsertText;

    protected String customBeforeUpdateText;

    protected String customBeforeDeleteText;

    protected String customOnInsertText;

    protected String customOnUpdateText;

    protected String customOnDeleteText;

    protected String excludedColumnNames;

    protected String includedColumnNames;

    protected String syncKeyNames;

    protected String externalSelect;

    protected String txIdExpression;

    protected String timeBasedCaptureColumn;

    protected boolean sourceTableNameExpanded;

    protected Date createTime;

    protected Date lastUpdateTime;

    protected String lastUpdateBy;

    public Trigger() {
    }

    public Trigger(String tableName, String channelId) {
        this.triggerId = tableName;
        this.sourceTableName = tableName;
        this.channelId = channelId;
    }

    /**
     * The columns left after the excluded column names are dropped and, when included column
     * names are given, only those are kept (comma separated, case insensitive).
     */
    public Column[] filterExcludedAndIncludedColumns(Column[] columns) {
        java.util.Set<String> excluded = names(excludedColumnNames);
        java.util.Set<String> included = names(includedColumnNames);
        java.util.List<Column> list = new java.util.ArrayList<>();
        for (Column column : columns) {
            if (column != null && !excluded.contains(column.getName().toLowerCase())
                    && (included.isEmpty() || included.contains(column.getName().toLowerCase()))) {
                list.add(column);
            }
        }
        return list.toArray(new Column[list.size()]);
    }

    /**
     * The table's columns named by the sync keys, else its primary key columns, else all its
     * columns after filtering.
     */
    public Column[] getSyncKeysColumnsForTable(Table table) {
        java.util.Set<String> keys = names(syncKeyNames);
        if (!keys.isEmpty()) {
            java.util.List<Column> list = new java.util.ArrayList<>();
            for (Column column : table.getColumns()) {
                if (column != null && keys.contains(column.getName().toLowerCase())) {
                    list.add(column);
                }
            }
            return list.toArray(new Column[list.size()]);
        }
        Column[] primaryKeys = table.getPrimaryKeyColumns();
        return primaryKeys != null && primaryKeys.length > 0 ? primaryKeys : filterExcludedAndIncludedColumns(table.getColumns());
    }

    protected static java.util.Set<String> names(String commaSeparated) {
        java.util.Set<String> set = new java.util.HashSet<>();
        if (StringUtils.isNotBlank(commaSeparated)) {
            for (String name : commaSeparated.split(",")) {
                if (StringUtils.isNotBlank(name)) {
                    set.add(name.trim().toLowerCase());
                }
            }
        }
        return set;
    }

    public String getSourceTableNameLowerCase() {
        return sourceTableName == null ? null : sourceTableName.toLowerCase();
    }

    public boolean isSourceWildCarded() {
        return isWildCarded(sourceTableName);
    }

    public boolean isSourceSchemaNameWildCarded() {
        return isWildCarded(sourceSchemaName);
    }

    public boolean isSourceCatalogNameWildCarded() {
        return isWildCarded(sourceCatalogName);
    }

    protected static boolean isWildCarded(String name) {
        return name != null && (name.contains("*") || name.contains(",") || name.startsWith("!"));
    }

    public String getFullyQualifiedSourceTableName() {
        StringBuilder name = new StringBuilder();
        if (StringUtils.isNotBlank(sourceCatalogName)) {
            name.append(sourceCatalogName).append('.');
        }
        if (StringUtils.isNotBlank(sourceSchemaName)) {
            name.append(sourceSchemaName).append('.');
        }
        return name.append(sourceTableName).toString();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Trigger && Objects.equals(triggerId, ((Trigger) obj).triggerId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(triggerId);
    }

    @Override
    public String toString() {
        return triggerId;
    }

    public String getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    public String getSourceTableName() {
        return sourceTableName;
    }

    public void setSourceTableName(String sourceTableName) {
        this.sourceTableName = sourceTableName;
    }

    public String getSourceSchemaName() {
        return sourceSchemaName;
    }

    public void setSourceSchemaName(String sourceSchemaName) {
        this.sourceSchemaName = sourceSchemaName;
    }

    public String getSourceCatalogName() {
        return sourceCatalogName;
    }

    public void setSourceCatalogName(String sourceCatalogName) {
        this.sourceCatalogName = sourceCatalogName;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getReloadChannelId() {
        return reloadChannelId;
    }

    public void setReloadChannelId(String reloadChannelId) {
        this.reloadChannelId = reloadChannelId;
    }

    public String getChannelExpression() {
        return channelExpression;
    }

    public void setChannelExpression(String channelExpression) {
        this.channelExpression = channelExpression;
    }

    public boolean isSyncOnInsert() {
        return syncOnInsert;
    }

    public void setSyncOnInsert(boolean syncOnInsert) {
        this.syncOnInsert = syncOnInsert;
    }

    public boolean isSyncOnUpdate() {
        return syncOnUpdate;
    }

    public void setSyncOnUpdate(boolean syncOnUpdate) {
        this.syncOnUpdate = syncOnUpdate;
    }

    public boolean isSyncOnDelete() {
        return syncOnDelete;
    }

    public void setSyncOnDelete(boolean syncOnDelete) {
        this.syncOnDelete = syncOnDelete;
    }

    public boolean isSyncOnIncomingBatch() {
        return syncOnIncomingBatch;
    }

    public void setSyncOnIncomingBatch(boolean syncOnIncomingBatch) {
        this.syncOnIncomingBatch = syncOnIncomingBatch;
    }

    public boolean isUseStreamLobs() {
        return useStreamLobs;
    }

    public void setUseStreamLobs(boolean useStreamLobs) {
        this.useStreamLobs = useStreamLobs;
    }

    public boolean isUseCaptureLobs() {
        return useCaptureLobs;
    }

    public void setUseCaptureLobs(boolean useCaptureLobs) {
        this.useCaptureLobs = useCaptureLobs;
    }

    public boolean isUseCaptureOldData() {
        return useCaptureOldData;
    }

    public void setUseCaptureOldData(boolean useCaptureOldData) {
        this.useCaptureOldData = useCaptureOldData;
    }

    public boolean isStreamRow() {
        return streamRow;
    }

    public void setStreamRow(boolean streamRow) {
        this.streamRow = streamRow;
    }

    public String getSyncOnInsertCondition() {
        return syncOnInsertCondition;
    }

    public void setSyncOnInsertCondition(String syncOnInsertCondition) {
        this.syncOnInsertCondition = syncOnInsertCondition;
    }

    public String getSyncOnUpdateCondition() {
        return syncOnUpdateCondition;
    }

    public void setSyncOnUpdateCondition(String syncOnUpdateCondition) {
        this.syncOnUpdateCondition = syncOnUpdateCondition;
    }

    public String getSyncOnDeleteCondition() {
        return syncOnDeleteCondition;
    }

    public void setSyncOnDeleteCondition(String syncOnDeleteCondition) {
        this.syncOnDeleteCondition = syncOnDeleteCondition;
    }

    public String getCustomBeforeInsertText() {
        return customBeforeInsertText;
    }

    public void setCustomBeforeInsertText(String customBeforeInsertText) {
        this.customBeforeInsertText = customBeforeInsertText;
    }

    public String getCustomBeforeUpdateText() {
        return customBeforeUpdateText;
    }

    public void setCustomBeforeUpdateText(String customBeforeUpdateText) {
        this.customBeforeUpdateText = customBeforeUpdateText;
    }

    public String getCustomBeforeDeleteText() {
        return customBeforeDeleteText;
    }

    public void setCustomBeforeDeleteText(String customBeforeDeleteText) {
        this.customBeforeDeleteText = customBeforeDeleteText;
    }

    public String getCustomOnInsertText() {
        return customOnInsertText;
    }

    public void setCustomOnInsertText(String customOnInsertText) {
        this.customOnInsertText = customOnInsertText;
    }

    public String getCustomOnUpdateText() {
        return customOnUpdateText;
    }

    public void setCustomOnUpdateText(String customOnUpdateText) {
        this.customOnUpdateText = customOnUpdateText;
    }

    public String getCustomOnDeleteText() {
        return customOnDeleteText;
    }

    public void setCustomOnDeleteText(String customOnDeleteText) {
        this.customOnDeleteText = customOnDeleteText;
    }

    public String getExcludedColumnNames() {
        return excludedColumnNames;
    }

    public void setExcludedColumnNames(String excludedColumnNames) {
        this.excludedColumnNames = excludedColumnNames;
    }

    public String getIncludedColumnNames() {
        return includedColumnNames;
    }

    public void setIncludedColumnNames(String includedColumnNames) {
        this.includedColumnNames = includedColumnNames;
    }

    public String getSyncKeyNames() {
        return syncKeyNames;
    }

    public void setSyncKeyNames(String syncKeyNames) {
        this.syncKeyNames = syncKeyNames;
    }

    public String getExternalSelect() {
        return externalSelect;
    }

    public void setExternalSelect(String externalSelect) {
        this.externalSelect = externalSelect;
    }

    public String getTxIdExpression() {
        return txIdExpression;
    }

    public void setTxIdExpression(String txIdExpression) {
        this.txIdExpression = txIdExpression;
    }

    public String getTimeBasedCaptureColumn() {
        return timeBasedCaptureColumn;
    }

    public void setTimeBasedCaptureColumn(String timeBasedCaptureColumn) {
        this.timeBasedCaptureColumn = timeBasedCaptureColumn;
    }

    public boolean isSourceTableNameExpanded() {
        return sourceTableNameExpanded;
    }

    public void setSourceTableNameExpanded(boolean sourceTableNameExpanded) {
        this.sourceTableNameExpanded = sourceTableNameExpanded;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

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
}
