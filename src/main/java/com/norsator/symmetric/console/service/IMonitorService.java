package com.norsator.symmetric.console.service;

import com.norsator.symmetric.cache.MonitorNotificationCache;
import com.norsator.symmetric.console.impl.RecommendationList;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.model.Notification;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Keeps monitors, the events they raise and the notifications sent for them, and turns insight
 * events into recommendations that users approve or dismiss. The lookups of active monitors and
 * notifications for a node, and the flushing of their caches, come from MonitorNotificationCache.
 */
public interface IMonitorService extends MonitorNotificationCache {

    public List<Monitor> getMonitors();

    public void saveMonitor(Monitor monitor);

    /**
     * @param isUpgrade true when a system monitor is saved by the schema upgrade
     */
    public void saveMonitor(Monitor monitor, boolean isUpgrade);

    public void saveMonitorAsCopy(Monitor monitor);

    public void renameMonitor(String oldMonitorId, Monitor monitor);

    public void deleteMonitor(String monitorId);

    public List<MonitorEvent> getMonitorEvents();

    public List<MonitorEvent> getMonitorEventsByMonitorId(String monitorId);

    /**
     * @param limit the most events returned, -1 for all
     * @param type only this monitor type, null for all
     * @param severityLevel only this level, 0 for all
     * @param nodeId only this node, null for all
     * @param isResolved only resolved (true) or unresolved (false) events, null for all
     */
    public List<MonitorEvent> getMonitorEventsFiltered(int limit, String type, int severityLevel, String nodeId,
            Boolean isResolved);

    public void updateMonitorEventAsResolved(MonitorEvent event);

    public List<Notification> getNotifications();

    public void saveNotification(Notification notification);

    public void saveNotificationAsCopy(Notification notification);

    public void renameNotification(String oldNotificationId, Notification notification);

    public void deleteNotification(String notificationId);

    /**
     * The recommendations from unresolved insight events, either those not dismissed or those
     * dismissed.
     */
    public RecommendationList getRecommendations(boolean dismissed);

    public Map<String, Object> getRecommendationDetails(String title, String nodeId, Date eventTime);

    public Date getLastApprovalTime(String monitorId, String name);

    public void approveRecommendation(String monitorId, String nodeId, Date eventTime, int approvedOption,
            String userId);

    /**
     * @param duration milliseconds the recommendation stays dismissed, 0 for always
     */
    public void dismissRecommendation(String monitorId, String nodeId, Date eventTime, long duration);

    public void undoDismissalForRecommendation(String monitorId, String nodeId, Date eventTime);

}
