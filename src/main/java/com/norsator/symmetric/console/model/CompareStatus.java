package com.norsator.symmetric.console.model;

import java.util.Date;
import java.util.Objects;

import org.norsator.symmetric.model.IModelObject;

/**
 * Progress of one data comparison between a source and a target node: how many tables were
 * requested and compared, and whether it completed, was cancelled or failed. A status built for a
 * request that has not started yet carries that request.
 */
public class CompareStatus implements IModelObject {
	private static final long serialVersionUID = 1L;

	private long compareId;
	private String sourceNodeId;
	private String targetNodeId;
	private Date startTime;
	private Date endTime;
	private int tablesRequested;
	private int tablesCompared;
	private boolean completed;
	private boolean cancelled;
	private boolean errorFlag;
	private Date createTime;
	private Date lastUpdateTime;
	private String lastUpdateBy;
	private CompareRequest compareRequest;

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

	public String getTargetNodeId() {
		return targetNodeId;
	}

	public void setTargetNodeId(String targetNodeId) {
		this.targetNodeId = targetNodeId;
	}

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

	public int getTablesRequested() {
		return tablesRequested;
	}

	public void setTablesRequested(int tablesRequested) {
		this.tablesRequested = tablesRequested;
	}

	public int getTablesCompared() {
		return tablesCompared;
	}

	public void setTablesCompared(int tablesCompared) {
		this.tablesCompared = tablesCompared;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public boolean isErrorFlag() {
		return errorFlag;
	}

	public void setErrorFlag(boolean errorFlag) {
		this.errorFlag = errorFlag;
	}

	@Override
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	@Override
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

	public CompareRequest getCompareRequest() {
		return compareRequest;
	}

	public void setCompareRequest(CompareRequest compareRequest) {
		this.compareRequest = compareRequest;
	}

	/**
	 * A stored status is identified by compare id and source node, so a status read again on
	 * refresh equals the one shown before. Statuses of requests not yet started all have compare
	 * id 0 and are told apart by their target node.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(compareId, sourceNodeId, targetNodeId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CompareStatus)) {
			return false;
		}
		CompareStatus other = (CompareStatus) obj;
		return compareId == other.compareId && Objects.equals(sourceNodeId, other.sourceNodeId)
				&& Objects.equals(targetNodeId, other.targetNodeId);
	}
}
