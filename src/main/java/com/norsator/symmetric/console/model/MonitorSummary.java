package com.norsator.symmetric.console.model;

import java.io.Serializable;

/**
 * The state of one monitor across the nodes: how many nodes have an unresolved event for it
 * (nodeCount) and the value to show, with the monitor's threshold and severity.
 */
public class MonitorSummary implements Serializable {

    private static final long serialVersionUID = 1L;

    private String monitorId;

    private String type;

    private boolean pinned;

    private int severityLevel;

    private long threshold;

    private int nodeCount;

    private long value;

    public String getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(String monitorId) {
        this.monitorId = monitorId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public int getSeverityLevel() {
        return severityLevel;
    }

    public void setSeverityLevel(int severityLevel) {
        this.severityLevel = severityLevel;
    }

    public long getThreshold() {
        return threshold;
    }

    public void setThreshold(long threshold) {
        this.threshold = threshold;
    }

    public int getNodeCount() {
        return nodeCount;
    }

    public void setNodeCount(int nodeCount) {
        this.nodeCount = nodeCount;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    /**
     * The threshold formatted for the monitor type, for example "> 90%" for cpu.
     */
    public String printThreshold() {
        return "> " + Monitor.formatValue(type, threshold);
    }

}
