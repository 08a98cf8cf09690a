/*
 * Builds a new map of variable values for a single event on every call, so callers such as the
 * emailer can overwrite entries without affecting other events. The count, node-list and type-list
 * variables are filled as if the event stood alone. Time values are formatted with one shared
 * pattern, and node details are read from the engine's node service.
 */
package com.norsator.symmetric.notification;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.time.FastDateFormat;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.util.AppUtils;

/**
 * The values of the built-in variables that notification templates offer, such as $(eventNodeId),
 * for one monitor event. Keys are the variable names without the $( ) around them.
 */
public class NotificationTokens {

    /**
     * FastDateFormat is thread-safe, so one shared instance serves every call. It formats in the
     * JVM's default time zone.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    private NotificationTokens() {
    }

    public static Map<String, String> tokensFor(ISymmetricEngine engine, MonitorEvent event) {
        Map<String, String> tokens = new HashMap<String, String>();
        tokens.put("engineName", engine.getEngineName());
        tokens.put("serverName", AppUtils.getHostName());
        // Single-event values let per-event templates use the count variables; a caller that
        // batches events replaces them.
        tokens.put("eventCount", "1");
        // Null details and null times become empty strings here rather than null values in the
        // map.
        tokens.put("eventDetails", event.getDetails() != null ? event.getDetails() : "");
        tokens.put("eventHostName", event.getHostName());
        tokens.put("eventIsNotified", String.valueOf(event.isNotified()));
        tokens.put("eventIsResolved", String.valueOf(event.isResolved()));
        tokens.put("eventLastUpdateTime", event.getLastUpdateTime() != null
                ? DATE_FORMAT.format(event.getLastUpdateTime()) : "");
        tokens.put("eventMonitorId", event.getMonitorId());
        tokens.put("eventNodeId", event.getNodeId());
        // The node is looked up only when the event names one. An unknown or missing node leaves
        // its external id and group as empty strings.
        Node node = event.getNodeId() != null ? engine.getNodeService().findNode(event.getNodeId()) : null;
        tokens.put("eventNodeExternalId", node != null ? node.getExternalId() : "");
        tokens.put("eventNodeGroupId", node != null ? node.getNodeGroupId() : "");
        // The level is mapped to a name when the severity map knows it; otherwise the variable
        // holds the level's number as digits.
        String severity = Monitor.getSeverityLevelNames().get(event.getSeverityLevel());
        tokens.put("eventSeverityLevel", severity != null ? severity : String.valueOf(event.getSeverityLevel()));
        tokens.put("eventThreshold", String.valueOf(event.getThreshold()));
        tokens.put("eventTime", event.getEventTime() != null ? DATE_FORMAT.format(event.getEventTime()) : "");
        tokens.put("eventType", event.getType());
        tokens.put("eventValue", event.getPrettyPrint());
        tokens.put("eventNodeCount", "1");
        tokens.put("eventNodeIds", event.getNodeId());
        tokens.put("eventTypes", event.getType());
        return tokens;
    }

}
