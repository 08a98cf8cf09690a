/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class TableReloadRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String targetNodeId;

    protected String sourceNodeId;

    protected String triggerId;

    protected String routerId;

    protected String channelId;

    protected String reloadSelect;

    protected String beforeCustomSql;

    protected boolean createTable;

    protected boolean deleteFirst;

    protected boolean processed;

    protected boolean fullLoadRequest;

    protected long loadId;

    protected Date createTime;

    protected Date lastUpdateTime;

    protected String lastUpdateBy;

    public boolean hasSetupBatches() {
        return createTable || deleteFirst || StringUtils.isNotBlank(beforeCustomSql);
    }

    public String getTargetNodeId() {
        return targetNodeId;
    }

    public void setTargetNodeId(String targetNodeId) {
        this.targetNodeId = targetNodeId;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public void setSourceNodeId(String sourceNodeId) {
        this.sourceNodeId = sourceNodeId;
    }

    public String getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    public String getRouterId() {
        return routerId;
    }

    public void setRouterId(String routerId) {
        this.routerId = routerId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getReloadSelect() {
        return reloadSelect;
    }

    public void setReloadSelect(String reloadSelect) {
        this.reloadSelect = reloadSelect;
    }

    public String getBeforeCustomSql() {
        return beforeCustomSql;
    }

    public void setBeforeCustomSql(String beforeCustomSql) {
        this.beforeCustomSql = beforeCustomSql;
    }

    public boolean isCreateTable() {
        return createTable;
    }

    public void setCreateTable(boolean createTable) {
        this.createTable = createTable;
    }

    public boolean isDeleteFirst() {
        return deleteFirst;
    }

    public void setDeleteFirst(boolean deleteFirst) {
        this.deleteFirst = deleteFirst;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public boolean isFullLoadRequest() {
        return fullLoadRequest;
    }

    public void setFullLoadRequest(boolean fullLoadRequest) {
        this.fullLoadRequest = fullLoadRequest;
    }

    public long getLoadId() {
        return loadId;
    }

    public void setLoadId(long loadId) {
        this.loadId = loadId;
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
