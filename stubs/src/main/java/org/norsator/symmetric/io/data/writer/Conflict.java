/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data.writer;

import java.util.Date;

import org.norsator.symmetric.model.IModelObject;

/**
 * How a loader detects and resolves a conflicting row for a channel or table.
 */
public class Conflict implements IModelObject {

    private static final long serialVersionUID = 1L;

    public enum DetectConflict {
        USE_PK_DATA, USE_CHANGED_DATA, USE_OLD_DATA, USE_TIMESTAMP, USE_VERSION
    }

    public enum ResolveConflict {
        NEWER_WINS, MANUAL, IGNORE, FALLBACK
    }

    public enum PingBack {
        OFF, SINGLE_ROW, REMAINING_ROWS
    }

    protected String conflictId;

    protected String targetChannelId;

    protected String targetCatalogName;

    protected String targetSchemaName;

    protected String targetTableName;

    protected DetectConflict detectType = DetectConflict.USE_PK_DATA;

    protected String detectExpression;

    protected ResolveConflict resolveType = ResolveConflict.FALLBACK;

    protected PingBack pingBack = PingBack.SINGLE_ROW;

    protected boolean resolveChangesOnly;

    protected boolean resolveRowOnly = true;

    protected Date createTime = new Date();

    protected Date lastUpdateTime = new Date();

    protected String lastUpdateBy;

    public String getConflictId() {
        return conflictId;
    }

    public void setConflictId(String conflictId) {
        this.conflictId = conflictId;
    }

    public String getTargetChannelId() {
        return targetChannelId;
    }

    public void setTargetChannelId(String targetChannelId) {
        this.targetChannelId = targetChannelId;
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

    public DetectConflict getDetectType() {
        return detectType;
    }

    public void setDetectType(DetectConflict detectType) {
        this.detectType = detectType;
    }

    public String getDetectExpression() {
        return detectExpression;
    }

    public void setDetectExpression(String detectExpression) {
        this.detectExpression = detectExpression;
    }

    public ResolveConflict getResolveType() {
        return resolveType;
    }

    public void setResolveType(ResolveConflict resolveType) {
        this.resolveType = resolveType;
    }

    public PingBack getPingBack() {
        return pingBack;
    }

    public void setPingBack(PingBack pingBack) {
        this.pingBack = pingBack;
    }

    public boolean isResolveChangesOnly() {
        return resolveChangesOnly;
    }

    public void setResolveChangesOnly(boolean resolveChangesOnly) {
        this.resolveChangesOnly = resolveChangesOnly;
    }

    public boolean isResolveRowOnly() {
        return resolveRowOnly;
    }

    public void setResolveRowOnly(boolean resolveRowOnly) {
        this.resolveRowOnly = resolveRowOnly;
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

    @Override
    public String toString() {
        return conflictId;
    }
}
