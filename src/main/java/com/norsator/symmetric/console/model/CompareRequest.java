/*
 * Describes one comparison between a source and a target node. It records which trigger and router
 * the comparison covers, boolean options and scale settings for how values are compared,
 * processed, completed and cancelled flags, audit fields, and a per-table status list. It is a
 * plain bean whose fields are set and read through accessors, and nothing here enforces an order
 * between the lifecycle flags. getNodeCompareId joins the source node id and the compare id into
 * one key.
 */
package com.norsator.symmetric.console.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.norsator.symmetric.model.IModelObject;

public class CompareRequest implements IModelObject {
	private static final long serialVersionUID = 1L;

	private String sourceNodeId;
	private String targetNodeId;
	private Date createTime;
	private String triggerId;
	private String routerId;
	/**
	 * All option flags default to false until a setter turns them on.
	 */
	private boolean useTableChecksum;
	private boolean useInflight;
	private boolean useRowLevel;
	private boolean useChunking;
	private boolean useScript;
	private boolean useRepair;
	private String checksumAlgorithm;
	/**
	 * The scales default to 0 when never set.
	 */
	private int decimalScale;
	private int timestampScale;
	private int realScale;
	private boolean excludeSurrogate;
	private Date notBefore;
	/**
	 * The three lifecycle flags are independent fields; setting one does not clear or imply the
	 * others.
	 */
	private boolean processed;
	private boolean completed;
	private boolean cancelled;
	/**
	 * Defaults to 0 until assigned, so calling getNodeCompareId before setCompareId gives a key
	 * ending in -0.
	 */
	private long compareId;
	private String lastUpdateBy;
	private Date lastUpdateTime;

	/**
	 * Starts as an empty list, so the getter returns a usable list until setCompareTableStatuses
	 * replaces it.
	 */
	private List<CompareTableStatus> compareTableStatuses = new ArrayList<CompareTableStatus>();

	/**
	 * Built by plain concatenation: source node 000 with compare id 42 gives 000-42, and a null
	 * source node id gives null-42.
	 */
	public String getNodeCompareId() {
		return sourceNodeId + "-" + compareId;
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

	/**
	 * Overrides the IModelObject accessor, as getLastUpdateTime does.
	 */
	@Override
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getTriggerId() {
		return triggerId;
	}

	public void setTriggerId(String triggerId) {
		this.triggerId = triggerId;
	}

	public String getRouterId() {
		return routerId;
	}

	public void setRouterId(String routerId) {
		this.routerId = routerId;
	}

	public boolean isUseTableChecksum() {
		return useTableChecksum;
	}

	public void setUseTableChecksum(boolean useTableChecksum) {
		this.useTableChecksum = useTableChecksum;
	}

	public boolean isUseInflight() {
		return useInflight;
	}

	public void setUseInflight(boolean useInflight) {
		this.useInflight = useInflight;
	}

	public boolean isUseRepair() {
		return useRepair;
	}

	public boolean isUseRowLevel() {
		return useRowLevel;
	}

	public void setUseRowLevel(boolean useRowLevel) {
		this.useRowLevel = useRowLevel;
	}

	public boolean isUseChunking() {
		return useChunking;
	}

	public void setUseChunking(boolean useChunking) {
		this.useChunking = useChunking;
	}

	public void setUseRepair(boolean useRepair) {
		this.useRepair = useRepair;
	}

	public String getChecksumAlgorithm() {
		return checksumAlgorithm;
	}

	public void setChecksumAlgorithm(String checksumAlgorithm) {
		this.checksumAlgorithm = checksumAlgorithm;
	}

	public int getDecimalScale() {
		return decimalScale;
	}

	public void setDecimalScale(int decimalScale) {
		this.decimalScale = decimalScale;
	}

	public Date getNotBefore() {
		return notBefore;
	}

	public void setNotBefore(Date notBefore) {
		this.notBefore = notBefore;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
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

	public long getCompareId() {
		return compareId;
	}

	public void setCompareId(long compareId) {
		this.compareId = compareId;
	}

	public String getLastUpdateBy() {
		return lastUpdateBy;
	}

	public void setLastUpdateBy(String lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}

	@Override
	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(Date lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	/**
	 * Returns the stored list itself, so any additions a caller makes change this request's
	 * statuses.
	 */
	public List<CompareTableStatus> getCompareTableStatuses() {
		return compareTableStatuses;
	}

	/**
	 * Keeps the given list reference rather than copying it.
	 */
	public void setCompareTableStatuses(List<CompareTableStatus> compareTableStatuses) {
		this.compareTableStatuses = compareTableStatuses;
	}

	public boolean isUseScript() {
		return useScript;
	}

	public void setUseScript(boolean useScript) {
		this.useScript = useScript;
	}

	public int getTimestampScale() {
		return timestampScale;
	}

	public void setTimestampScale(int timestampScale) {
		this.timestampScale = timestampScale;
	}

	public int getRealScale() {
		return realScale;
	}

	public void setRealScale(int realScale) {
		this.realScale = realScale;
	}

	public boolean isExcludeSurrogate() {
		return excludeSurrogate;
	}

	public void setExcludeSurrogate(boolean excludeSurrogate) {
		this.excludeSurrogate = excludeSurrogate;
	}
}
