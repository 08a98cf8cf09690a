package com.norsator.symmetric.console.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a row read from v$logmnr_contents.
 */
public class OracleLogRow {
	private long scn;
	private long cscn;
	private String transactionId;
	/** True if the sql statement spans multiple rows. */
	boolean sqlContinuationFlag;
	private String owner;
	private String tableName;
	/**
	 * Type of statement SQL_REDO statement is performing. The possible types are the following: -
	 * INSERT - DELETE - UPDATE - DDL - COMMIT - ROLLBACK - LOB_WRITE - LOB_TRIM - LOB_ERASE -
	 * SELECT_FOR_UPDATE - XML DOC BEGIN (begin writing XML data) - XML DOC END (finished writing
	 * XML data) - XML DOC WRITE (piece-wise update to XML data) - INTERNAL If
	 * v$logmnr_contents.operation_code=9, then v$logmnr_contents.operation='SELECT_FOR_UPDATE',
	 * and v$logmnr_contents.sql_redo=select from SOLDIER.SAILOR where rowid = 'rowid' for update;
	 * If v$logmnr_contents.operation_code=29, then v$logmnr_contents.operation='SELECT_FOR_UPDATE'
	 * and v$logmnr_contents.sql_redo=lock table SOLDIER.SAILOR in row share mode; If
	 * v$logmnr_contents.operation_code=34, then v$logmnr_contents.operation='INTERNAL', and
	 * v$logmnr_contents.sql_redo='' The only valid types identifying Data Manipulation Language
	 * (DML) operations are INSERT, DELETE, UPDATE, and SELECT_FOR_UPDATE SELECT_FOR_UPDATE
	 * operations typically use query and locking statements, which are generated from SQL SELECT
	 * FOR UPDATE queries executed by Oracle Database. Rollback statements can generate several DML
	 * statements. DDL statements include the corresponding type (for example, 'CREATE TABLE')
	 */
	private String operation;
	private String sql;
	private Date timestamp;
	private Date commitTimestamp;
	/**
	 * The sequence of the redo log file where this record for this change exists in the redo log
	 * stream.
	 */
	private long redoLogSequence;
	private String info;
	private int savepointRollback;
	private String rowId;
	private Map<String, StringBuilder> blobValues;
	private Map<String, StringBuilder> clobValues;
	private Map<String, StringBuilder> xmlValues;
	// Not serialized:
	private transient OracleLogReader logResultSet;

	/**
	 * The maps start empty, so LOB pieces can be added without null checks. The setters replace
	 * the whole map.
	 */
	public OracleLogRow() {
		blobValues = new HashMap<String, StringBuilder>();
		clobValues = new HashMap<String, StringBuilder>();
		xmlValues = new HashMap<String, StringBuilder>();
	}

	public long getScn() {
		return scn;
	}

	public void setScn(long scn) {
		this.scn = scn;
	}

	public long getCscn() {
		return cscn;
	}

	public void setCscn(long cscn) {
		this.cscn = cscn;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public Date getCommitTimestamp() {
		return commitTimestamp;
	}

	public void setCommitTimestamp(Date commitTimestamp) {
		this.commitTimestamp = commitTimestamp;
	}

	public boolean isSqlContinuationFlag() {
		return sqlContinuationFlag;
	}

	public void setSqlContinuationFlag(boolean sqlContinuationFlag) {
		this.sqlContinuationFlag = sqlContinuationFlag;
	}

	public long getRedoLogSequence() {
		return redoLogSequence;
	}

	public void setRedoLogSequence(long redoLogSequence) {
		this.redoLogSequence = redoLogSequence;
	}

	/**
	 * operation must be set before this is called. INFO text containing "INTERNAL DDL" marks the
	 * row internal whatever its operation.
	 */
	public boolean isInternal() {
		return (operation.equals("INTERNAL") || (info != null && info.contains("INTERNAL DDL")));
	}

	/**
	 * This is a plain text match on the redo SQL. Internal rows never count.
	 */
	public boolean hasEmptyLob() {
		return !isInternal()&& sql != null && (sql.contains("EMPTY_CLOB()") || sql.contains("EMPTY_BLOB()"));
	}

	public boolean isXmlDocBegin() {
		return operation.equals("XML DOC BEGIN");
	}

	public boolean isXmlDocWrite() {
		return operation.equals("XML DOC WRITE");
	}

	public boolean isXmlDocEnd() {
		return operation.equals("XML DOC END");
	}

	public boolean isLobWrite() {
		return operation.equals("LOB_WRITE");
	}

	public boolean isLobTrim() {
		return operation.equals("LOB_TRIM");
	}

	public Map<String, StringBuilder> getBlobValues() {
		return blobValues;
	}

	public void setBlobValues(Map<String, StringBuilder> blobValues) {
		this.blobValues = blobValues;
	}

	public Map<String, StringBuilder> getClobValues() {
		return clobValues;
	}

	public void setClobValues(Map<String, StringBuilder> clobValues) {
		this.clobValues = clobValues;
	}

	/**
	 * Returns the row to the reader that produced it for removal. The reader field is transient,
	 * so after deserialization this throws until setLogResultSet is called again.
	 */
	public void processRow() {
		if (logResultSet != null) {
			logResultSet.removeRow(this);
		} else {
			throw new OracleLogMinerException("logResultSet must be non-null at this point.");
		}
	}

	public String getQualifiedTableName() {
		return getOwner() + "." + getTableName();
	}

	public OracleLogReader getLogResultSet() {
		return logResultSet;
	}

	public void setLogResultSet(OracleLogReader logResultSet) {
		this.logResultSet = logResultSet;
	}

	public Map<String, StringBuilder> getXmlValues() {
		return xmlValues;
	}

	public void setXmlValues(Map<String, StringBuilder> xmlValues) {
		this.xmlValues = xmlValues;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public int getSavepointRollback() {
		return savepointRollback;
	}

	public void setSavepointRollback(int savepointRollback) {
		this.savepointRollback = savepointRollback;
	}

	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}

	/**
	 * SELECT_FOR_UPDATE is not counted. A null operation gives false here.
	 */
	public boolean isDml() {
		return "INSERT".equals(operation) || "UPDATE".equals(operation) || "DELETE".equals(operation);
	}

	public boolean isCommit() {
		return "COMMIT".equals(operation);
	}

	/**
	 * Only a positive savepoint rollback value counts, and only for INSERT, UPDATE or DELETE.
	 */
	public boolean isDmlWithSavepointRollback() {
		return isDml() && getSavepointRollback() > 0;
	}

	@Override
	public String toString() {
		// info, rowId, the savepoint value and the LOB maps are left out, so LOB content never
		// reaches this text.
		return "OracleLogRow [operation=" + operation + ", owner=" + owner + ", tableName="
				+ tableName + ", scn=" + scn + ", cscn=" + cscn + ", redoLogSequence="
				+ redoLogSequence + ", transactionId=" + transactionId + ", sqlContinuationFlag="
				+ sqlContinuationFlag + ", sql=" + sql + ", timestamp=" + timestamp
				+ ", commitTimestamp=" + commitTimestamp + "]";
	}
}
