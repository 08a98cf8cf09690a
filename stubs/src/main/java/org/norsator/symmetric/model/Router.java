/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.util.Date;
import java.util.Objects;

public class Router implements IModelObject {

    private static final long serialVersionUID = 1L;

    protected String routerId;

    protected String routerType = "default";

    protected String routerExpression;

    protected NodeGroupLink nodeGroupLink;

    protected String targetCatalogName;

    protected String targetSchemaName;

    protected String targetTableName;

    protected boolean syncOnInsert = true;

    protected boolean syncOnUpdate = true;

    protected boolean syncOnDelete = true;

    protected boolean useSourceCatalogSchema;

    protected Date createTime;

    protected Date lastUpdateTime;

    protected String lastUpdateBy;

    public Router() {
    }

    public Router(String routerId, NodeGroupLink nodeGroupLink) {
        this.routerId = routerId;
        this.nodeGroupLink = nodeGroupLink;
    }

    /**
     * The name a new router gets from its group link, e.g. "corp_2_store".
     */
    public String createDefaultName() {
        if (nodeGroupLink != null) {
            return nodeGroupLink.getSourceNodeGroupId() + "_2_" + nodeGroupLink.getTargetNodeGroupId();
        }
        return routerId;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Router && Objects.equals(routerId, ((Router) obj).routerId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(routerId);
    }

    @Override
    public String toString() {
        return routerId;
    }

    public String getRouterId() {
        return routerId;
    }

    public void setRouterId(String routerId) {
        this.routerId = routerId;
    }

    public String getRouterType() {
        return routerType;
    }

    public void setRouterType(String routerType) {
        this.routerType = routerType;
    }

    public String getRouterExpression() {
        return routerExpression;
    }

    public void setRouterExpression(String routerExpression) {
        this.routerExpression = routerExpression;
    }

    public NodeGroupLink getNodeGroupLink() {
        return nodeGroupLink;
    }

    public void setNodeGroupLink(NodeGroupLink nodeGroupLink) {
        this.nodeGroupLink = nodeGroupLink;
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

    public boolean isUseSourceCatalogSchema() {
        return useSourceCatalogSchema;
    }

    public void setUseSourceCatalogSchema(boolean useSourceCatalogSchema) {
        this.useSourceCatalogSchema = useSourceCatalogSchema;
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
