/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data.transform;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.norsator.symmetric.model.IModelObject;

public class TransformTable implements IModelObject {

    private static final long serialVersionUID = 1L;

    protected String transformId;

    protected TransformPoint transformPoint = TransformPoint.LOAD;

    protected String sourceCatalogName;

    protected String sourceSchemaName;

    protected String sourceTableName;

    protected String targetCatalogName;

    protected String targetSchemaName;

    protected String targetTableName;

    protected List<TransformColumn> transformColumns = new ArrayList<>();

    protected boolean updateFirst;

    protected String updateAction = "UPD_ROW";

    protected TargetDmlAction deleteAction = TargetDmlAction.DEL_ROW;

    protected ColumnPolicy columnPolicy = ColumnPolicy.SPECIFIED;

    protected int transformOrder;

    protected Date createTime;

    protected Date lastUpdateTime;

    protected String lastUpdateBy;

    public void addTransformColumn(TransformColumn column) {
        transformColumns.add(column);
    }

    /**
     * The transform columns that read the given source column.
     */
    public List<TransformColumn> getTransformColumnFor(String sourceColumnName) {
        List<TransformColumn> list = new ArrayList<>();
        for (TransformColumn column : transformColumns) {
            if (sourceColumnName != null && sourceColumnName.equalsIgnoreCase(column.getSourceColumnName())) {
                list.add(column);
            }
        }
        return list;
    }

    /**
     * The transform columns that write the given target column.
     */
    public List<TransformColumn> getTransformColumnTo(String targetColumnName) {
        List<TransformColumn> list = new ArrayList<>();
        for (TransformColumn column : transformColumns) {
            if (targetColumnName != null && targetColumnName.equalsIgnoreCase(column.getTargetColumnName())) {
                list.add(column);
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return transformId;
    }

    public String getTransformId() {
        return transformId;
    }

    public void setTransformId(String transformId) {
        this.transformId = transformId;
    }

    public TransformPoint getTransformPoint() {
        return transformPoint;
    }

    public void setTransformPoint(TransformPoint transformPoint) {
        this.transformPoint = transformPoint;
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

    public List<TransformColumn> getTransformColumns() {
        return transformColumns;
    }

    public void setTransformColumns(List<TransformColumn> transformColumns) {
        this.transformColumns = transformColumns;
    }

    public boolean isUpdateFirst() {
        return updateFirst;
    }

    public void setUpdateFirst(boolean updateFirst) {
        this.updateFirst = updateFirst;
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

    public int getTransformOrder() {
        return transformOrder;
    }

    public void setTransformOrder(int transformOrder) {
        this.transformOrder = transformOrder;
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
