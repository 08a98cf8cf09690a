/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class TriggerHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    protected int triggerHistoryId;

    protected String triggerId;

    protected String sourceTableName;

    protected String sourceSchemaName;

    protected String sourceCatalogName;

    protected String columnNames;

    protected String pkColumnNames;

    protected String nameForInsertTrigger;

    protected String nameForUpdateTrigger;

    protected String nameForDeleteTrigger;

    protected TriggerReBuildReason lastTriggerBuildReason;

    protected String errorMessage;

    protected Date createTime;

    protected Date inactiveTime;

    protected long triggerRowHash;

    protected long tableHash;

    public TriggerHistory() {
    }

    public TriggerHistory(Trigger trigger) {
        this.triggerId = trigger.getTriggerId();
        this.sourceTableName = trigger.getSourceTableName();
        this.sourceSchemaName = trigger.getSourceSchemaName();
        this.sourceCatalogName = trigger.getSourceCatalogName();
        this.createTime = new Date();
    }

    public TriggerHistory(String sourceTableName, String pkColumnNames, String columnNames) {
        this.sourceTableName = sourceTableName;
        this.pkColumnNames = pkColumnNames;
        this.columnNames = columnNames;
    }

    public String[] getParsedColumnNames() {
        return StringUtils.isBlank(columnNames) ? new String[0] : columnNames.split(",");
    }

    public String[] getParsedPkColumnNames() {
        return StringUtils.isBlank(pkColumnNames) ? new String[0] : pkColumnNames.split(",");
    }

    public boolean isMissingPk() {
        return StringUtils.isBlank(pkColumnNames);
    }

    public String getSourceTableNameLowerCase() {
        return sourceTableName == null ? null : sourceTableName.toLowerCase();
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
        return obj instanceof TriggerHistory && triggerHistoryId == ((TriggerHistory) obj).triggerHistoryId;
    }

    @Override
    public int hashCode() {
        return triggerHistoryId;
    }

    public int getTriggerHistoryId() {
        return triggerHistoryId;
    }

    public void setTriggerHistoryId(int triggerHistoryId) {
        this.triggerHistoryId = triggerHistoryId;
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

    public String getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(String columnNames) {
        this.columnNames = columnNames;
    }

    public String getPkColumnNames() {
        return pkColumnNames;
    }

    public void setPkColumnNames(String pkColumnNames) {
        this.pkColumnNames = pkColumnNames;
    }

    public String getNameForInsertTrigger() {
        return nameForInsertTrigger;
    }

    public void setNameForInsertTrigger(String nameForInsertTrigger) {
        this.nameForInsertTrigger = nameForInsertTrigger;
    }

    public String getNameForUpdateTrigger() {
        return nameForUpdateTrigger;
    }

    public void setNameForUpdateTrigger(String nameForUpdateTrigger) {
        this.nameForUpdateTrigger = nameForUpdateTrigger;
    }

    public String getNameForDeleteTrigger() {
        return nameForDeleteTrigger;
    }

    public void setNameForDeleteTrigger(String nameForDeleteTrigger) {
        this.nameForDeleteTrigger = nameForDeleteTrigger;
    }

    public TriggerReBuildReason getLastTriggerBuildReason() {
        return lastTriggerBuildReason;
    }

    public void setLastTriggerBuildReason(TriggerReBuildReason lastTriggerBuildReason) {
        this.lastTriggerBuildReason = lastTriggerBuildReason;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getInactiveTime() {
        return inactiveTime;
    }

    public void setInactiveTime(Date inactiveTime) {
        this.inactiveTime = inactiveTime;
    }

    public long getTriggerRowHash() {
        return triggerRowHash;
    }

    public void setTriggerRowHash(long triggerRowHash) {
        this.triggerRowHash = triggerRowHash;
    }

    public long getTableHash() {
        return tableHash;
    }

    public void setTableHash(long tableHash) {
        this.tableHash = tableHash;
    }
}
