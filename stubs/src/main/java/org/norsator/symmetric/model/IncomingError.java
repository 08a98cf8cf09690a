/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;

import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataEventType;

public class IncomingError implements Serializable {

    private static final long serialVersionUID = 1L;

    protected long batchId;

    protected String nodeId;

    protected long failedRowNumber;

    protected long failedLineNumber;

    protected String targetCatalogName;

    protected String targetSchemaName;

    protected String targetTableName;

    protected DataEventType eventType;

    protected BinaryEncoding binaryEncoding;

    protected String columnNames;

    protected String primaryKeyColumnNames;

    protected String rowData;

    protected String oldData;

    protected String curData;

    protected String resolveData;

    protected boolean resolveIgnore;

    protected Date createTime;

    protected Date lastUpdateTime;

    protected String lastUpdateBy;

    public String[] getParsedColumnNames() {
        return columnNames == null ? null : CsvUtils.tokenizeCsvData(columnNames);
    }

    public String[] getParsedPrimaryKeyColumnNames() {
        return primaryKeyColumnNames == null ? null : CsvUtils.tokenizeCsvData(primaryKeyColumnNames);
    }

    public String[] getParsedRowData() {
        return rowData == null ? null : CsvUtils.tokenizeCsvData(rowData);
    }

    public String[] getParsedOldData() {
        return oldData == null ? null : CsvUtils.tokenizeCsvData(oldData);
    }

    public String[] getParsedResolveData() {
        return resolveData == null ? null : CsvUtils.tokenizeCsvData(resolveData);
    }

    public void setParsedResolveData(String[] data) {
        this.resolveData = data == null ? null : CsvUtils.escapeCsvData(data);
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public long getFailedRowNumber() {
        return failedRowNumber;
    }

    public void setFailedRowNumber(long failedRowNumber) {
        this.failedRowNumber = failedRowNumber;
    }

    public long getFailedLineNumber() {
        return failedLineNumber;
    }

    public void setFailedLineNumber(long failedLineNumber) {
        this.failedLineNumber = failedLineNumber;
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

    public DataEventType getEventType() {
        return eventType;
    }

    public void setEventType(DataEventType eventType) {
        this.eventType = eventType;
    }

    public BinaryEncoding getBinaryEncoding() {
        return binaryEncoding;
    }

    public void setBinaryEncoding(BinaryEncoding binaryEncoding) {
        this.binaryEncoding = binaryEncoding;
    }

    public String getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(String columnNames) {
        this.columnNames = columnNames;
    }

    public String getPrimaryKeyColumnNames() {
        return primaryKeyColumnNames;
    }

    public void setPrimaryKeyColumnNames(String primaryKeyColumnNames) {
        this.primaryKeyColumnNames = primaryKeyColumnNames;
    }

    public String getRowData() {
        return rowData;
    }

    public void setRowData(String rowData) {
        this.rowData = rowData;
    }

    public String getOldData() {
        return oldData;
    }

    public void setOldData(String oldData) {
        this.oldData = oldData;
    }

    public String getCurData() {
        return curData;
    }

    public void setCurData(String curData) {
        this.curData = curData;
    }

    public String getResolveData() {
        return resolveData;
    }

    public void setResolveData(String resolveData) {
        this.resolveData = resolveData;
    }

    public boolean isResolveIgnore() {
        return resolveIgnore;
    }

    public void setResolveIgnore(boolean resolveIgnore) {
        this.resolveIgnore = resolveIgnore;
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
