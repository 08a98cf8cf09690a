/*
 * Holds the progress and results of one step of comparing a source table on one node with a target
 * table on another. It carries the identifiers of the compare and step, the table names on each
 * side, per-side timings and sizes for each stage, chunk-level and row-level match and difference
 * tallies, repair timings and rejects, and match, ignore and error flags. Callers fill it through
 * plain setters, while row comparison can tally one row at a time through the increment methods.
 * The source node, compare id and step number combine into a text key that also serves as
 * toString.
 */
package com.norsator.symmetric.console.model;

import java.util.Date;

import org.norsator.symmetric.model.IModelObject;

public class CompareTableStatus implements IModelObject {
	
    /**
     * Serialized instances are tied to this value, so changing it stops earlier serialized forms
     * from being read back.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Joined with sourceNodeId to build getNodeCompareId, and with stepNumber as well to build
     * getNodeCompareIdStep.
     */
    private long compareId;
	private String sourceNodeId;
	/**
	 * Separates the steps of a single compare, so several instances can share one compareId.
	 */
	private int stepNumber;
	private String targetNodeId;
	/**
	 * isRepaired tests this against "F", so it must be set before that call.
	 */
	private String level;
	private String status;
	private String sourceTableName;
	private String sourceSchemaName;
	private String sourceCatalogName;
    /**
     * The source-side fields below mirror the target-side group that starts at targetTableName,
     * one value per stage for each side.
     */
    private long sourceRowCount;
    private long sourceRowCountMillis;
    private long sourceRowExtractMillis;
    private long sourceRowExtractSize;
    private long sourceRowSortMillis;
    private long sourceRowChecksumMillis;
    private long sourceRowFilterMillis;
    private long sourceTableChecksumMillis;
    private long sourceInflightCount;
    private long sourceInflightMillis;
    private long sourceChunkMillis;
	private String targetTableName;
	private String targetSchemaName;
	private String targetCatalogName;
    private long targetRowCount;
    private long targetRowCountMillis;
    private long targetRowExtractMillis;
    private long targetRowExtractSize;
    private long targetRowSortMillis;
    private long targetRowChecksumMillis;
    private long targetRowFilterMillis;
    private long targetTableChecksumMillis;
    private long targetInflightCount;
    private long targetInflightMillis;
    private long targetChunkMillis;
    /**
     * Chunk tallies are only stored here; this class never derives them from the row tallies.
     */
    private long chunkMatchCount;
    private long chunkDiffCount;
    /**
     * Kept as one string; this class neither parses nor checks its contents.
     */
    private String chunkDiffList;
    private long chunkCompareMillis;
    /**
     * Row tallies start at 0 and grow through the increment methods; as longs they will not
     * overflow for any realistic row count.
     */
    private long rowMatchCount;	
    private long rowDiffCount;	
    private long rowMissingCount;	
    private long rowExtraCount;	
    private long rowCompareMillis;	
    private long repairQueryMillis;
    private long repairLoadMillis;
    /**
     * Unlike the other counts this is an int.
     */
    private int repairRejectCount;
	/**
	 * All three flags start false until a setter changes them.
	 */
	private boolean matchFlag;
	private boolean ignoreFlag;
	private boolean errorFlag;
	private String errorMessage;
    private String lastUpdateBy;
    /**
     * Start and end stay null until set, unlike the two timestamps below.
     */
    private Date startTime;
    private Date endTime;
    /**
     * Both timestamps take the construction time by default, so a new instance always has them
     * even if no setter is called.
     */
    private Date lastUpdateTime = new Date();
    private Date createTime = new Date();
    /**
     * Marked transient, so default Java serialization leaves it out and it is null on a
     * deserialized instance until set again.
     */
    private transient CompareRequest compareRequest;
	

    /**
     * Builds the key by string concatenation, for example sourceNodeId "n1" and compareId 42 give
     * "n1-42". An unset node id gives "null-42" rather than an error.
     */
    public String getNodeCompareId() {
    	
    	return sourceNodeId + "-" + compareId;
    	
    }
    
    /**
     * Extends the compare key with the step, for example "n1", 42 and step 3 give "n1-42-3", so
     * each step of a compare gets a distinct key.
     */
    public String getNodeCompareIdStep() {
    	
    	return sourceNodeId + "-" + compareId + "-" + stepNumber;
    	
    }
    
	/**
	 * Logs and displays show the step key, for example "n1-42-3", rather than the field values.
	 */
	@Override
	public String toString() {
		return getNodeCompareIdStep();
	}

	/**
	 * True only when level is exactly "F", case included. Because equals is called on level
	 * itself, an unset level throws NullPointerException here.
	 */
	public boolean isRepaired() {
		return level.equals("F");
	}
	
	public long getCompareId() {
		return compareId;
	}

	public void setCompareId(long compareId) {
		this.compareId = compareId;
	}

	public String getSourceNodeId() {
		return sourceNodeId;
	}

	public void setSourceNodeId(String sourceNodeId) {
		this.sourceNodeId = sourceNodeId;
	}

	public int getStepNumber() {
		return stepNumber;
	}

	public void setStepNumber(int stepNumber) {
		this.stepNumber = stepNumber;
	}

	public String getTargetNodeId() {
		return targetNodeId;
	}

	public void setTargetNodeId(String targetNodeId) {
		this.targetNodeId = targetNodeId;
	}

	public String getSourceTableName() {
		return sourceTableName;
	}

	public void setSourceTableName(String sourceTableName) {
		this.sourceTableName = sourceTableName;
	}

	public String getSourceSchemaName() {
		return sourceSchemaName;
	}

	public void setSourceSchemaName(String sourceSchemaName) {
		this.sourceSchemaName = sourceSchemaName;
	}

	public String getSourceCatalogName() {
		return sourceCatalogName;
	}

	public void setSourceCatalogName(String sourceCatalogName) {
		this.sourceCatalogName = sourceCatalogName;
	}

    public long getSourceRowCount() {
		return sourceRowCount;
	}

	public void setSourceRowCount(long sourceRowCount) {
		this.sourceRowCount = sourceRowCount;
	}

	public String getTargetTableName() {
		return targetTableName;
	}

	public void setTargetTableName(String targetTableName) {
		this.targetTableName = targetTableName;
	}

	public String getTargetSchemaName() {
		return targetSchemaName;
	}

	public void setTargetSchemaName(String targetSchemaName) {
		this.targetSchemaName = targetSchemaName;
	}

	public String getTargetCatalogName() {
		return targetCatalogName;
	}

	public void setTargetCatalogName(String targetCatalogName) {
		this.targetCatalogName = targetCatalogName;
	}
	
    public String getLastUpdateBy() {
		return lastUpdateBy;
	}

	public void setLastUpdateBy(String lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}
	
    /**
     * Implements the timestamp that IModelObject requires, and returns the stored Date itself, so
     * changing it through the returned reference changes this object.
     */
    @Override
    public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(Date lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	@Override
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/**
	 * Returns null on a deserialized instance until setCompareRequest is called again, because the
	 * field is transient.
	 */
	public CompareRequest getCompareRequest() {
		return compareRequest;
	}

	public void setCompareRequest(CompareRequest compareRequest) {
		this.compareRequest = compareRequest;
	}

	public long getRowMatchCount() {
		return rowMatchCount;
	}

	/**
	 * Replaces any tally built up by incrementRowMatchCount, so a caller mixing the two must set
	 * before incrementing.
	 */
	public void setRowMatchCount(long rowMatchCount) {
		this.rowMatchCount = rowMatchCount;
	}	

    /**
     * Adds one per matching row, so the final value equals the number of calls since the last set.
     */
    public void incrementRowMatchCount() {
        this.rowMatchCount++;
    }

	public long getRowDiffCount() {
		return rowDiffCount;
	}

	public void setRowDiffCount(long rowDiffCount) {
		this.rowDiffCount = rowDiffCount;
	}	
	
    /**
     * Adds one per row found on both sides with differing content, in step with the other row
     * tallies.
     */
    public void incrementRowDiffCount() {
        this.rowDiffCount++;
    }

	public long getRowMissingCount() {
		return rowMissingCount;
	}

	public void setRowMissingCount(long rowMissingCount) {
		this.rowMissingCount = rowMissingCount;
	}
	
    /**
     * Adds one per call, kept apart from rowExtraCount so both directions of mismatch are counted
     * separately.
     */
    public void incrementRowMissingCount() {
    	this.rowMissingCount++;
    }
	
	public long getRowExtraCount() {
		return rowExtraCount;
	}

	public void setRowExtraCount(long rowExtraCount) {
		this.rowExtraCount = rowExtraCount;
	}	
	
    /**
     * Adds one per call, the counterpart of incrementRowMissingCount for the opposite side.
     */
    public void incrementRowExtraCount() {
    	this.rowExtraCount++;
    }

	public long getRowCompareMillis() {
		return rowCompareMillis;
	}

	public void setRowCompareMillis(long rowCompareMillis) {
		this.rowCompareMillis = rowCompareMillis;
	}

	public long getSourceRowCountMillis() {
		return sourceRowCountMillis;
	}

	public void setSourceRowCountMillis(long sourceRowCountMillis) {
		this.sourceRowCountMillis = sourceRowCountMillis;
	}

	public long getSourceRowExtractMillis() {
		return sourceRowExtractMillis;
	}

	public void setSourceRowExtractMillis(long sourceRowExtractMillis) {
		this.sourceRowExtractMillis = sourceRowExtractMillis;
	}

	public long getSourceRowSortMillis() {
		return sourceRowSortMillis;
	}

	public void setSourceRowSortMillis(long sourceRowSortMillis) {
		this.sourceRowSortMillis = sourceRowSortMillis;
	}

	public long getSourceRowChecksumMillis() {
		return sourceRowChecksumMillis;
	}

	public void setSourceRowChecksumMillis(long sourceRowChecksumMillis) {
		this.sourceRowChecksumMillis = sourceRowChecksumMillis;
	}

	public long getSourceChunkMillis() {
		return sourceChunkMillis;
	}

	public void setSourceChunkMillis(long sourceChunkMillis) {
		this.sourceChunkMillis = sourceChunkMillis;
	}
	
	public long getTargetRowCount() {
		return targetRowCount;
	}

	public void setTargetRowCount(long targetRowCount) {
		this.targetRowCount = targetRowCount;
	}

	public long getTargetRowCountMillis() {
		return targetRowCountMillis;
	}

	public void setTargetRowCountMillis(long targetRowCountMillis) {
		this.targetRowCountMillis = targetRowCountMillis;
	}

	public long getTargetRowExtractMillis() {
		return targetRowExtractMillis;
	}

	public void setTargetRowExtractMillis(long targetRowExtractMillis) {
		this.targetRowExtractMillis = targetRowExtractMillis;
	}

	public long getTargetRowSortMillis() {
		return targetRowSortMillis;
	}

	public void setTargetRowSortMillis(long targetRowSortMillis) {
		this.targetRowSortMillis = targetRowSortMillis;
	}

	public long getTargetRowChecksumMillis() {
		return targetRowChecksumMillis;
	}

	public void setTargetRowChecksumMillis(long targetRowChecksumMillis) {
		this.targetRowChecksumMillis = targetRowChecksumMillis;
	}

	public long getTargetChunkMillis() {
		return targetChunkMillis;
	}

	public void setTargetChunkMillis(long targetChunkMillis) {
		this.targetChunkMillis = targetChunkMillis;
	}

	public long getChunkMatchCount() {
		return chunkMatchCount;
	}

	public void setChunkMatchCount(long chunkMatchCount) {
		this.chunkMatchCount = chunkMatchCount;
	}

	public long getChunkDiffCount() {
		return chunkDiffCount;
	}

	public void setChunkDiffCount(long chunkDiffCount) {
		this.chunkDiffCount = chunkDiffCount;
	}

	public String getChunkDiffList() {
		return chunkDiffList;
	}

	public void setChunkDiffList(String chunkDiffList) {
		this.chunkDiffList = chunkDiffList;
	}

	public long getChunkCompareMillis() {
		return chunkCompareMillis;
	}

	public void setChunkCompareMillis(long chunkCompareMillis) {
		this.chunkCompareMillis = chunkCompareMillis;
	}

	/**
	 * Stored as given; this class attaches no unit to it.
	 */
	public long getSourceRowExtractSize() {
		return sourceRowExtractSize;
	}

	public void setSourceRowExtractSize(long sourceRowExtractSize) {
		this.sourceRowExtractSize = sourceRowExtractSize;
	}

	public long getTargetRowExtractSize() {
		return targetRowExtractSize;
	}

	public void setTargetRowExtractSize(long targetRowExtractSize) {
		this.targetRowExtractSize = targetRowExtractSize;
	}

	public long getSourceTableChecksumMillis() {
		return sourceTableChecksumMillis;
	}

	public void setSourceTableChecksumMillis(long sourceTableChecksumMillis) {
		this.sourceTableChecksumMillis = sourceTableChecksumMillis;
	}

	public long getTargetTableChecksumMillis() {
		return targetTableChecksumMillis;
	}

	public void setTargetTableChecksumMillis(long targetTableChecksumMillis) {
		this.targetTableChecksumMillis = targetTableChecksumMillis;
	}

	public long getSourceInflightCount() {
		return sourceInflightCount;
	}

	public void setSourceInflightCount(long sourceInflightCount) {
		this.sourceInflightCount = sourceInflightCount;
	}

	public long getSourceInflightMillis() {
		return sourceInflightMillis;
	}

	public void setSourceInflightMillis(long sourceInflightMillis) {
		this.sourceInflightMillis = sourceInflightMillis;
	}

	public long getTargetInflightCount() {
		return targetInflightCount;
	}

	public void setTargetInflightCount(long targetInflightCount) {
		this.targetInflightCount = targetInflightCount;
	}

	public long getTargetInflightMillis() {
		return targetInflightMillis;
	}

	public void setTargetInflightMillis(long targetInflightMillis) {
		this.targetInflightMillis = targetInflightMillis;
	}

	/**
	 * May return null, since no default is assigned.
	 */
	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	/**
	 * The value read by isRepaired; setting it to "F" makes isRepaired return true.
	 */
	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isMatchFlag() {
		return matchFlag;
	}

	public void setMatchFlag(boolean matchFlag) {
		this.matchFlag = matchFlag;
	}

	public boolean isErrorFlag() {
		return errorFlag;
	}

	public void setErrorFlag(boolean errorFlag) {
		this.errorFlag = errorFlag;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean isIgnoreFlag() {
		return ignoreFlag;
	}

	public void setIgnoreFlag(boolean ignoreFlag) {
		this.ignoreFlag = ignoreFlag;
	}

	public long getRepairQueryMillis() {
		return repairQueryMillis;
	}

	public void setRepairQueryMillis(long repairQueryMillis) {
		this.repairQueryMillis = repairQueryMillis;
	}

	public long getRepairLoadMillis() {
		return repairLoadMillis;
	}

	public void setRepairLoadMillis(long repairLoadMillis) {
		this.repairLoadMillis = repairLoadMillis;
	}

	public long getSourceRowFilterMillis() {
		return sourceRowFilterMillis;
	}

	public void setSourceRowFilterMillis(long sourceRowFilterMillis) {
		this.sourceRowFilterMillis = sourceRowFilterMillis;
	}

	public long getTargetRowFilterMillis() {
		return targetRowFilterMillis;
	}

	public void setTargetRowFilterMillis(long targetRowFilterMillis) {
		this.targetRowFilterMillis = targetRowFilterMillis;
	}

	/**
	 * Returned as an int, unlike the long counts above.
	 */
	public int getRepairRejectCount() {
		return repairRejectCount;
	}

	public void setRepairRejectCount(int repairRejectCount) {
		this.repairRejectCount = repairRejectCount;
	}

}
