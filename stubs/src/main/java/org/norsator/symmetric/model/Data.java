/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;

import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;

public class Data extends CsvData implements Serializable {

    private static final long serialVersionUID = 1L;

    protected long dataId;

    protected String tableName;

    protected String transactionId;

    protected String sourceNodeId;

    protected String externalData;

    protected String nodeList;

    protected boolean preRouted;

    protected String channelId;

    protected Date createTime;

    protected TriggerHistory triggerHistory;

    protected String changedDataIndicators;

    protected String noBinaryOldData;

    public Data() {
    }

    public Data(String tableName, DataEventType eventType, String rowData, String pkData, TriggerHistory triggerHistory, String channelId,
            String transactionId, String sourceNodeId) {
        this.tableName = tableName;
        this.dataEventType = eventType;
        this.triggerHistory = triggerHistory;
        this.channelId = channelId;
        this.transactionId = transactionId;
        this.sourceNodeId = sourceNodeId;
        putCsvData(ROW_DATA, rowData);
        putCsvData(PK_DATA, pkData);
    }

    public Data(long dataId, String pkData, String rowData, DataEventType eventType, String tableName, Date createTime,
            TriggerHistory triggerHistory, String channelId, String transactionId, String sourceNodeId) {
        this(tableName, eventType, rowData, pkData, triggerHistory, channelId, transactionId, sourceNodeId);
        this.dataId = dataId;
        this.createTime = createTime;
    }

    public String getRowData() {
        return getCsvData(ROW_DATA);
    }

    public void setRowData(String rowData) {
        putCsvData(ROW_DATA, rowData);
    }

    public String getOldData() {
        return getCsvData(OLD_DATA);
    }

    public void setOldData(String oldData) {
        putCsvData(OLD_DATA, oldData);
    }

    public String getPkData() {
        return getCsvData(PK_DATA);
    }

    public void setPkData(String pkData) {
        putCsvData(PK_DATA, pkData);
    }

    public long getSizeInBytes() {
        long size = 0;
        for (String value : csvData.values()) {
            size += value == null ? 0 : value.length();
        }
        return size;
    }

    public String[] toParsedRowData() {
        return getParsedData(ROW_DATA);
    }

    public String[] toParsedOldData() {
        return getParsedData(OLD_DATA);
    }

    public String[] toParsedPkData() {
        return getParsedData(PK_DATA);
    }

    /**
     * The primary key value of a column: from the pk data when present, else from the row data.
     */
    public String getPkDataFor(String columnName) {
        if (triggerHistory == null) {
            return null;
        }
        String[] pkNames = triggerHistory.getParsedPkColumnNames();
        String[] pkValues = toParsedPkData();
        for (int i = 0; pkValues != null && i < pkNames.length && i < pkValues.length; i++) {
            if (pkNames[i].equalsIgnoreCase(columnName)) {
                return pkValues[i];
            }
        }
        String[] names = triggerHistory.getParsedColumnNames();
        String[] values = toParsedRowData();
        for (int i = 0; values != null && i < names.length && i < values.length; i++) {
            if (names[i].equalsIgnoreCase(columnName)) {
                return values[i];
            }
        }
        return null;
    }

    public long getDataId() {
        return dataId;
    }

    public void setDataId(long dataId) {
        this.dataId = dataId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public void setSourceNodeId(String sourceNodeId) {
        this.sourceNodeId = sourceNodeId;
    }

    public String getExternalData() {
        return externalData;
    }

    public void setExternalData(String externalData) {
        this.externalData = externalData;
    }

    public String getNodeList() {
        return nodeList;
    }

    public void setNodeList(String nodeList) {
        this.nodeList = nodeList;
    }

    public boolean isPreRouted() {
        return preRouted;
    }

    public void setPreRouted(boolean preRouted) {
        this.preRouted = preRouted;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public TriggerHistory getTriggerHistory() {
        return triggerHistory;
    }

    public void setTriggerHistory(TriggerHistory triggerHistory) {
        this.triggerHistory = triggerHistory;
    }

    public String getChangedDataIndicators() {
        return changedDataIndicators;
    }

    public void setChangedDataIndicators(String changedDataIndicators) {
        this.changedDataIndicators = changedDataIndicators;
    }

    public String getNoBinaryOldData() {
        return noBinaryOldData;
    }

    public void setNoBinaryOldData(String noBinaryOldData) {
        this.noBinaryOldData = noBinaryOldData;
    }
}
