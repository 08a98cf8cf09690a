/*
 * Holds one monitor event as a serializable bean: private fields with a getter and setter each, no
 * checks, and Java's defaults (null, 0, false) until set. The one derived value is getPrettyPrint,
 * which passes type and value to Monitor.formatValue, so both fields need setting for the display
 * text to match the event.
 */
package com.norsator.symmetric.console.model;

import java.io.Serializable;
import java.util.Date;

/**
 * What one run of a monitor found on one node: the measured value against the threshold, how many
 * runs it has been raised for (count), and details as JSON. An insight event carries a
 * recommendation in its details, which a user may approve (approvedOption, approvedBy) or dismiss
 * until notBefore.
 */
public class MonitorEvent implements Serializable {

    /**
     * Kept at 1 so that serialized events stay readable across compatible changes to the fields;
     * an incompatible change to the fields needs a new number.
     */
    private static final long serialVersionUID = 1L;

    /**
     * With nodeId, says which monitor raised the event on which node.
     */
    private String monitorId;

    private String nodeId;

    private Date eventTime;

    private String hostName;

    private String type;

    /**
     * The raw number as measured; getPrettyPrint gives the text to show.
     */
    private long value;

    private long threshold;

    private int count;

    /**
     * A number, not a name; Monitor.getSeverityLevelNames is where known levels get their names.
     */
    private int severityLevel;

    /**
     * Kept as unparsed JSON text; nothing in this class reads inside it.
     */
    private String details;

    private boolean insight;

    private boolean resolved;

    private boolean notified;

    private Date notBefore;

    /**
     * An int, so it reads 0 until an option is set.
     */
    private int approvedOption;

    private String approvedBy;

    /**
     * Tracked apart from approvedOption and approvedBy, so an approval can be recorded and still
     * be marked as not yet processed.
     */
    private boolean approvalProcessed;

    private Date lastUpdateTime;

    public String getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(String monitorId) {
        this.monitorId = monitorId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public Date getEventTime() {
        return eventTime;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    /**
     * The value formatted for its monitor type, for example "93%" for cpu.
     */
    public String getPrettyPrint() {
        // Formats on each call from the current type and value, so later setter calls change the
        // result; nothing is cached.
        return Monitor.formatValue(type, value);
    }

    public long getThreshold() {
        return threshold;
    }

    public void setThreshold(long threshold) {
        this.threshold = threshold;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getSeverityLevel() {
        return severityLevel;
    }

    public void setSeverityLevel(int severityLevel) {
        this.severityLevel = severityLevel;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public boolean isInsight() {
        return insight;
    }

    public void setInsight(boolean insight) {
        this.insight = insight;
    }

    public boolean isResolved() {
        return resolved;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }

    public int getApprovedOption() {
        return approvedOption;
    }

    public void setApprovedOption(int approvedOption) {
        this.approvedOption = approvedOption;
    }

    public String getApprovedBy() {
        return approvedBy;
    }

    public void setApprovedBy(String approvedBy) {
        this.approvedBy = approvedBy;
    }

    public boolean isApprovalProcessed() {
        return approvalProcessed;
    }

    public void setApprovalProcessed(boolean approvalProcessed) {
        this.approvalProcessed = approvalProcessed;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

}
