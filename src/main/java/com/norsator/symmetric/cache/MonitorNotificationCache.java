package com.norsator.symmetric.cache;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.Notification;

import java.util.List;

import org.norsator.extension.IBuiltInExtensionPoint;

/**
 * Monitor and notification lookups are keyed by node ID and tag. The flush methods discard what
 * the lookups have cached.
 */
public interface MonitorNotificationCache extends IBuiltInExtensionPoint {

    public List<Monitor> getActiveMonitorsForNode(String nodeId, String tag);
    
    public List<Monitor> getActiveMonitorsUnresolvedForNode(String nodeId, String tag);
    
    public void flushMonitorCache();
    
    public List<Notification> getActiveNotificationsForNode(String nodeId, String tag);
    
    public void flushNotificationCache();
    
}
