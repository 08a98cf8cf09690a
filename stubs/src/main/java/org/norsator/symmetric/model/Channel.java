/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class Channel implements IModelObject {

    private static final long serialVersionUID = 1L;

    protected String channelId;

    protected int processingOrder;

    protected int maxBatchSize = 10000;

    protected int maxBatchToSend = 100;

    protected int maxDataToRoute = 100000;

    protected boolean enabled = true;

    protected boolean useOldDataToRoute = true;

    protected boolean useRowDataToRoute = true;

    protected boolean usePkDataToRoute = true;

    protected boolean containsBigLob;

    protected String batchAlgorithm = "default";

    protected BigDecimal maxKBytesPerSecond = BigDecimal.ZERO;

    protected String dataLoaderType = "default";

    protected String queue = "default";

    protected boolean reloadFlag;

    protected boolean fileSyncFlag;

    protected NodeGroupLinkAction dataEventAction;

    protected String description;

    protected Date createTime;

    protected Date lastUpdateTime;

    protected String lastUpdateBy;

    public Channel() {
    }

    public Channel(String channelId, int processingOrder) {
        this.channelId = channelId;
        this.processingOrder = processingOrder;
    }

    public String getDataEventActionShortName() {
        return dataEventAction == null ? null : dataEventAction.name();
    }

    public void setDataEventActionShortName(String shortName) {
        this.dataEventAction = StringUtils.isBlank(shortName) ? null : NodeGroupLinkAction.valueOf(shortName);
    }

    @Override
    public String toString() {
        return channelId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public int getProcessingOrder() {
        return processingOrder;
    }

    public void setProcessingOrder(int processingOrder) {
        this.processingOrder = processingOrder;
    }

    public int getMaxBatchSize() {
        return maxBatchSize;
    }

    public void setMaxBatchSize(int maxBatchSize) {
        this.maxBatchSize = maxBatchSize;
    }

    public int getMaxBatchToSend() {
        return maxBatchToSend;
    }

    public void setMaxBatchToSend(int maxBatchToSend) {
        this.maxBatchToSend = maxBatchToSend;
    }

    public int getMaxDataToRoute() {
        return maxDataToRoute;
    }

    public void setMaxDataToRoute(int maxDataToRoute) {
        this.maxDataToRoute = maxDataToRoute;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isUseOldDataToRoute() {
        return useOldDataToRoute;
    }

    public void setUseOldDataToRoute(boolean useOldDataToRoute) {
        this.useOldDataToRoute = useOldDataToRoute;
    }

    public boolean isUseRowDataToRoute() {
        return useRowDataToRoute;
    }

    public void setUseRowDataToRoute(boolean useRowDataToRoute) {
        this.useRowDataToRoute = useRowDataToRoute;
    }

    public boolean isUsePkDataToRoute() {
        return usePkDataToRoute;
    }

    public void setUsePkDataToRoute(boolean usePkDataToRoute) {
        this.usePkDataToRoute = usePkDataToRoute;
    }

    public boolean isContainsBigLob() {
        return containsBigLob;
    }

    public void setContainsBigLob(boolean containsBigLob) {
        this.containsBigLob = containsBigLob;
    }

    public String getBatchAlgorithm() {
        return batchAlgorithm;
    }

    public void setBatchAlgorithm(String batchAlgorithm) {
        this.batchAlgorithm = batchAlgorithm;
    }

    public BigDecimal getMaxKBytesPerSecond() {
        return maxKBytesPerSecond;
    }

    public void setMaxKBytesPerSecond(BigDecimal maxKBytesPerSecond) {
        this.maxKBytesPerSecond = maxKBytesPerSecond;
    }

    public String getDataLoaderType() {
        return dataLoaderType;
    }

    public void setDataLoaderType(String dataLoaderType) {
        this.dataLoaderType = dataLoaderType;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public boolean isReloadFlag() {
        return reloadFlag;
    }

    public void setReloadFlag(boolean reloadFlag) {
        this.reloadFlag = reloadFlag;
    }

    public boolean isFileSyncFlag() {
        return fileSyncFlag;
    }

    public void setFileSyncFlag(boolean fileSyncFlag) {
        this.fileSyncFlag = fileSyncFlag;
    }

    public NodeGroupLinkAction getDataEventAction() {
        return dataEventAction;
    }

    public void setDataEventAction(NodeGroupLinkAction dataEventAction) {
        this.dataEventAction = dataEventAction;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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
