package com.norsator.symmetric.cache;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.Notification;

import java.util.List;

import org.norsator.extension.IBuiltInExtensionPoint;

/**
 * Monitor and notification lookups are keyed by the node's group id and external id. The flush
 * methods discard what the lookups have cached.
 */
public interface MonitorNotificationCache extends IBuiltInExtensionPoint {

    public List<Monitor> getActiveMonitorsForNode(String nodeGroupId, String externalId);
    
    public List<Monitor> getActiveMonitorsUnresolvedForNode(String nodeGroupId, String externalId);
    
    public void flushMonitorCache();
    
    public List<Notification> getActiveNotificationsForNode(String nodeGroupId, String externalId);
    
    public void flushNotificationCache();
    
}
