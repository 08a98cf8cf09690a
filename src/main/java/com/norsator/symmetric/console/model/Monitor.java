package com.norsator.symmetric.console.model;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.norsator.symmetric.model.IModelObject;

/**
 * A check that the monitor job runs every runPeriod seconds on the nodes it targets. An event is
 * raised when the value it measures reaches the threshold (averaged over runCount runs), at the
 * monitor's severity level. The target is stored as an external id and a node group id, either of
 * which may be "ALL"; targetNode shows them as one choice, "<externalId> only" or the group.
 */
public class Monitor implements IModelObject {

    private static final long serialVersionUID = 1L;

    private static final Map<Integer, String> SEVERITY_LEVEL_NAMES;

    static {
        Map<Integer, String> names = new LinkedHashMap<Integer, String>();
        names.put(100, "INFO");
        names.put(200, "WARNING");
        names.put(300, "SEVERE");
        SEVERITY_LEVEL_NAMES = Collections.unmodifiableMap(names);
    }

    private String monitorId;

    private String externalId;

    private String nodeGroupId;

    private String targetNode;

    private String type;

    private String expression;

    private long threshold;

    private int runPeriod;

    private int runCount;

    private int severityLevel;

    private int displayOrder;

    private boolean insight;

    private boolean pinned;

    private boolean enabled;

    private Date createTime;

    private String lastUpdateBy;

    private Date lastUpdateTime;

    /**
     * Builds an enabled monitor that ships with the console. The target is "ALL" or one node's
     * external id, on every node group.
     */
    public static Monitor createSystemMonitor(String monitorId, String externalId, String type, long threshold,
            int runPeriod, int runCount, int severityLevel, int displayOrder, boolean insight, boolean pinned) {
        Monitor monitor = new Monitor();
        monitor.setMonitorId(monitorId);
        monitor.setExternalId(externalId);
        monitor.setNodeGroupId("ALL");
        monitor.setType(type);
        monitor.setThreshold(threshold);
        monitor.setRunPeriod(runPeriod);
        monitor.setRunCount(runCount);
        monitor.setSeverityLevel(severityLevel);
        monitor.setDisplayOrder(displayOrder);
        monitor.setInsight(insight);
        monitor.setPinned(pinned);
        monitor.setEnabled(true);
        return monitor;
    }

    /**
     * Severity levels by value, lowest first.
     */
    public static Map<Integer, String> getSeverityLevelNames() {
        return SEVERITY_LEVEL_NAMES;
    }

    /**
     * Formats a measured value or threshold of a monitor type for display: percentages for cpu,
     * disk and memory, grouped digits otherwise.
     */
    static String formatValue(String type, long value) {
        String number = NumberFormat.getIntegerInstance().format(value);
        if ("cpu".equals(type) || "disk".equals(type) || "memory".equals(type)) {
            return number + "%";
        }
        return number;
    }

    public String getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(String monitorId) {
        this.monitorId = monitorId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getNodeGroupId() {
        return nodeGroupId;
    }

    public void setNodeGroupId(String nodeGroupId) {
        this.nodeGroupId = nodeGroupId;
    }

    /**
     * The target as chosen in the editor, or else as stored: the node group when the external id
     * is "ALL" (or unset), otherwise "<externalId> only".
     */
    public String getTargetNode() {
        if (targetNode != null) {
            return targetNode;
        }
        if (externalId == null || externalId.equals("ALL")) {
            return nodeGroupId;
        }
        return externalId + " only";
    }

    public void setTargetNode(String targetNode) {
        this.targetNode = targetNode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public long getThreshold() {
        return threshold;
    }

    public void setThreshold(long threshold) {
        this.threshold = threshold;
    }

    public int getRunPeriod() {
        return runPeriod;
    }

    public void setRunPeriod(int runPeriod) {
        this.runPeriod = runPeriod;
    }

    public int getRunCount() {
        return runCount;
    }

    public void setRunCount(int runCount) {
        this.runCount = runCount;
    }

    public int getSeverityLevel() {
        return severityLevel;
    }

    public void setSeverityLevel(int severityLevel) {
        this.severityLevel = severityLevel;
    }

    public String getSeverityLevelName() {
        String name = SEVERITY_LEVEL_NAMES.get(severityLevel);
        return name != null ? name : String.valueOf(severityLevel);
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public boolean isInsight() {
        return insight;
    }

    public void setInsight(boolean insight) {
        this.insight = insight;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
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

}
