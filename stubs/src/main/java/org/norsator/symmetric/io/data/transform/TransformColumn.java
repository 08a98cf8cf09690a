/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data.transform;

import java.io.Serializable;
import java.util.Date;

public class TransformColumn implements Serializable, Comparable<TransformColumn>, Cloneable {

    private static final long serialVersionUID = 1L;

    protected String transformId;

    protected String sourceColumnName;

    protected String targetColumnName;

    protected boolean pk;

    protected String transformType = "copy";

    protected String transformExpression;

    protected int transformOrder;

    protected IncludeOnType includeOn = IncludeOnType.ALL;

    protected Date createTime;

    protected Date lastUpdateTime;

    protected String lastUpdateBy;

    public enum IncludeOnType {
        INSERT, UPDATE, DELETE, ALL
    }

    public TransformColumn() {
    }

    public TransformColumn(String sourceColumnName, String targetColumnName, boolean pk, String transformType, String transformExpression) {
        this.sourceColumnName = sourceColumnName;
        this.targetColumnName = targetColumnName;
        this.pk = pk;
        this.transformType = transformType;
        this.transformExpression = transformExpression;
    }

    @Override
    public int compareTo(TransformColumn other) {
        return Integer.compare(transformOrder, other.transformOrder);
    }

    /**
     * Columns are the same when they map the same source column to the same target column for the
     * same events, whichever transform they belong to: the transform editor narrows the columns of
     * several transforms to those they share.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof TransformColumn && includeOn == ((TransformColumn) other).includeOn
                && java.util.Objects.equals(targetColumnName, ((TransformColumn) other).targetColumnName)
                && java.util.Objects.equals(sourceColumnName, ((TransformColumn) other).sourceColumnName);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(includeOn, targetColumnName, sourceColumnName);
    }

    @Override
    public TransformColumn clone() {
        try {
            return (TransformColumn) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return sourceColumnName + " -> " + targetColumnName;
    }

    public String getTransformId() {
        return transformId;
    }

    public void setTransformId(String transformId) {
        this.transformId = transformId;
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

    public boolean isPk() {
        return pk;
    }

    public void setPk(boolean pk) {
        this.pk = pk;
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

    public IncludeOnType getIncludeOn() {
        return includeOn;
    }

    public void setIncludeOn(IncludeOnType includeOn) {
        this.includeOn = includeOn;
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
