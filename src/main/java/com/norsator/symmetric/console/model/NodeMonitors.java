package com.norsator.symmetric.console.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of the monitor dashboard: a node and its latest unresolved monitor event per monitor
 * type.
 */
public class NodeMonitors {

    private String nodeId;

    private Map<String, MonitorEvent> monitorEvents = new HashMap<String, MonitorEvent>();

    public NodeMonitors(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public Map<String, MonitorEvent> getMonitorEvents() {
        return monitorEvents;
    }

}
