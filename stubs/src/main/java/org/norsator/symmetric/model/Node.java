/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class Node implements Serializable, Comparable<Node> {

    private static final long serialVersionUID = 1L;

    protected String nodeId;

    protected String nodeGroupId;

    protected String externalId;

    protected String syncUrl;

    protected boolean syncEnabled = true;

    protected String schemaVersion;

    protected String configVersion;

    protected String databaseType;

    protected String databaseVersion;

    protected String databaseName;

    protected String symmetricVersion;

    protected String createdAtNodeId;

    protected String deploymentType;

    protected String deploymentSubType;

    protected long batchToSendCount;

    protected long batchInErrorCount;

    protected long dataRowsToSendCount;

    protected long dataRowsLoadedCount;

    protected Date oldestLoadTime;

    protected long symDataSize;

    protected Date purgeOutgoingLastRun;

    protected long purgeOutgoingLastMs;

    protected long purgeOutgoingAverageMs;

    protected Date routingLastRun;

    protected long routingLastMs;

    protected long routingAverageMs;

    protected String mostRecentActiveTableSynced;

    protected Date lastSuccessfulSyncDate;

    public Node() {
    }

    public Node(String nodeId, String nodeGroupId) {
        this.nodeId = nodeId;
        this.nodeGroupId = nodeGroupId;
    }

    /**
     * A node described by engine properties: group.id, external.id and sync.url.
     */
    public Node(java.util.Properties properties) {
        this.nodeGroupId = properties.getProperty("group.id");
        this.externalId = properties.getProperty("external.id");
        this.nodeId = this.externalId;
        this.syncUrl = properties.getProperty("sync.url");
    }

    public int[] getSymmetricVersionParts() {
        return org.norsator.symmetric.Version.parseVersion(symmetricVersion);
    }

    public boolean isVersionGreaterThanOrEqualTo(int... targetVersion) {
        int[] parts = getSymmetricVersionParts();
        if (parts == null) {
            return false;
        }
        for (int i = 0; i < targetVersion.length; i++) {
            int part = i < parts.length ? parts[i] : 0;
            if (part != targetVersion[i]) {
                return part > targetVersion[i];
            }
        }
        return true;
    }

    @Override
    public int compareTo(Node other) {
        return StringUtils.compare(nodeId, other == null ? null : other.nodeId);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Node && Objects.equals(nodeId, ((Node) obj).nodeId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(nodeId);
    }

    @Override
    public String toString() {
        return nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeGroupId() {
        return nodeGroupId;
    }

    public void setNodeGroupId(String nodeGroupId) {
        this.nodeGroupId = nodeGroupId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getSyncUrl() {
        return syncUrl;
    }

    public void setSyncUrl(String syncUrl) {
        this.syncUrl = syncUrl;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    public String getSchemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(String schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    public String getDatabaseVersion() {
        return databaseVersion;
    }

    public void setDatabaseVersion(String databaseVersion) {
        this.databaseVersion = databaseVersion;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getSymmetricVersion() {
        return symmetricVersion;
    }

    public void setSymmetricVersion(String symmetricVersion) {
        this.symmetricVersion = symmetricVersion;
    }

    public String getCreatedAtNodeId() {
        return createdAtNodeId;
    }

    public void setCreatedAtNodeId(String createdAtNodeId) {
        this.createdAtNodeId = createdAtNodeId;
    }

    public String getDeploymentType() {
        return deploymentType;
    }

    public void setDeploymentType(String deploymentType) {
        this.deploymentType = deploymentType;
    }

    public String getDeploymentSubType() {
        return deploymentSubType;
    }

    public void setDeploymentSubType(String deploymentSubType) {
        this.deploymentSubType = deploymentSubType;
    }

    public long getBatchToSendCount() {
        return batchToSendCount;
    }

    public void setBatchToSendCount(long batchToSendCount) {
        this.batchToSendCount = batchToSendCount;
    }

    public long getBatchInErrorCount() {
        return batchInErrorCount;
    }

    public void setBatchInErrorCount(long batchInErrorCount) {
        this.batchInErrorCount = batchInErrorCount;
    }

    public long getDataRowsToSendCount() {
        return dataRowsToSendCount;
    }

    public void setDataRowsToSendCount(long dataRowsToSendCount) {
        this.dataRowsToSendCount = dataRowsToSendCount;
    }

    public long getDataRowsLoadedCount() {
        return dataRowsLoadedCount;
    }

    public void setDataRowsLoadedCount(long dataRowsLoadedCount) {
        this.dataRowsLoadedCount = dataRowsLoadedCount;
    }

    public Date getOldestLoadTime() {
        return oldestLoadTime;
    }

    public void setOldestLoadTime(Date oldestLoadTime) {
        this.oldestLoadTime = oldestLoadTime;
    }

    public long getSymDataSize() {
        return symDataSize;
    }

    public void setSymDataSize(long symDataSize) {
        this.symDataSize = symDataSize;
    }

    public Date getPurgeOutgoingLastRun() {
        return purgeOutgoingLastRun;
    }

    public void setPurgeOutgoingLastRun(Date purgeOutgoingLastRun) {
        this.purgeOutgoingLastRun = purgeOutgoingLastRun;
    }

    public long getPurgeOutgoingLastMs() {
        return purgeOutgoingLastMs;
    }

    public void setPurgeOutgoingLastMs(long purgeOutgoingLastMs) {
        this.purgeOutgoingLastMs = purgeOutgoingLastMs;
    }

    public long getPurgeOutgoingAverageMs() {
        return purgeOutgoingAverageMs;
    }

    public void setPurgeOutgoingAverageMs(long purgeOutgoingAverageMs) {
        this.purgeOutgoingAverageMs = purgeOutgoingAverageMs;
    }

    public Date getRoutingLastRun() {
        return routingLastRun;
    }

    public void setRoutingLastRun(Date routingLastRun) {
        this.routingLastRun = routingLastRun;
    }

    public long getRoutingLastMs() {
        return routingLastMs;
    }

    public void setRoutingLastMs(long routingLastMs) {
        this.routingLastMs = routingLastMs;
    }

    public long getRoutingAverageMs() {
        return routingAverageMs;
    }

    public void setRoutingAverageMs(long routingAverageMs) {
        this.routingAverageMs = routingAverageMs;
    }

    public String getMostRecentActiveTableSynced() {
        return mostRecentActiveTableSynced;
    }

    public void setMostRecentActiveTableSynced(String mostRecentActiveTableSynced) {
        this.mostRecentActiveTableSynced = mostRecentActiveTableSynced;
    }

    public Date getLastSuccessfulSyncDate() {
        return lastSuccessfulSyncDate;
    }

    public void setLastSuccessfulSyncDate(Date lastSuccessfulSyncDate) {
        this.lastSuccessfulSyncDate = lastSuccessfulSyncDate;
    }
}
