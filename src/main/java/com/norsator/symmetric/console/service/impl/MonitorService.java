/*
 * Persists monitors, monitor events and notifications through ISqlTemplate, using statements taken
 * from a table-prefixed SQL map. setSymmetricEngine must therefore run before any other method.
 * Writes to monitors or notifications flush the matching per-node cache, so the next getActive*
 * call reloads it from the tables. The update method is synchronized and runs three steps in
 * order: processApprovals, then the threshold check of each monitor due, then
 * publishNotifications. Check times and recent values for the averages live only in this
 * instance's memory and start empty. The UI-facing methods for events and recommendations read and
 * write the monitor_event rows, which update also works on.
 */
package com.norsator.symmetric.console.service.impl;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.norsator.symmetric.console.impl.MonitorEventFilter;
import com.norsator.symmetric.console.impl.MonitorListener;
import com.norsator.symmetric.console.impl.Recommendation;
import com.norsator.symmetric.console.impl.RecommendationList;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.model.Notification;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.notification.NotificationChannel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.norsator.db.sql.ISqlRowMapper;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.IMonitorUpdater;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.service.impl.ISqlMap;
import org.norsator.util.AppUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps monitors, monitor events and notifications in the monitor, monitor_event and notification
 * tables. The active monitors and notifications of a node are cached until a flush. Insight events
 * carry a Recommendation as JSON in their details; approving or dismissing one is stored on the
 * event. The engine's Monitor job runs update: each active monitor of this node is evaluated by the
 * MonitorListener named by its type, and the events are sent through the notification channels.
 */
public class MonitorService implements IMonitorService, IMonitorUpdater, ISymmetricEngineAware {

    private static final Logger log = LoggerFactory.getLogger(MonitorService.class);

    /**
     * The not_before of a recommendation dismissed for always.
     */
    private static final long DISMISSED_ALWAYS_TIME = 253402214400000l;

    private ISymmetricEngine engine;

    /**
     * Both this template and the SQL map are assigned in setSymmetricEngine. Until then every
     * query fails with a NullPointerException.
     */
    private ISqlTemplate sqlTemplate;

    private ISqlMap sql;

    /**
     * Keyed by "nodeGroupId:externalId", for example "store:001". Each value is the filtered list
     * built on the first request for that key, and the same list instance is returned to every
     * later caller. flushMonitorCache clears all keys at once.
     */
    private Map<String, List<Monitor>> activeMonitorCache = new ConcurrentHashMap<String, List<Monitor>>();

    private Map<String, List<Notification>> activeNotificationCache = new ConcurrentHashMap<String, List<Notification>>();

    /**
     * The last check time and the recent values of each monitor, for its run period and the
     * average over its run count.
     */
    private Map<String, Long> lastCheckTimes = new HashMap<String, Long>();

    /**
     * A plain HashMap works here because this map and lastCheckTimes are only touched inside the
     * synchronized update method.
     */
    private Map<String, LinkedList<Long>> recentValues = new HashMap<String, LinkedList<Long>>();

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        this.sqlTemplate = engine.getSqlTemplate();
        this.sql = new MonitorServiceSqlMap(engine.getSymmetricDialect().getPlatform(), engine.getTablePrefix());
    }

    @Override
    public List<Monitor> getMonitors() {
        return sqlTemplate.query(getSql("selectMonitorSql"), new MonitorMapper());
    }

    @Override
    public void saveMonitor(Monitor monitor) {
        saveMonitor(monitor, false);
    }

    /**
     * On upgrade a system monitor is only added when missing, so that a user's changes to it stay.
     */
    @Override
    public void saveMonitor(Monitor monitor, boolean isUpgrade) {
        Date now = new Date();
        if (isUpgrade) {
            // An existing row with this id means the monitor already exists, so the method returns
            // before anything is stamped or written.
            if (sqlTemplate.query(getSql("selectMonitorSql", "whereMonitorIdSql"), new MonitorMapper(),
                    monitor.getMonitorId()).size() > 0) {
                return;
            }
            monitor.setLastUpdateBy("system");
        }
        if (monitor.getCreateTime() == null) {
            monitor.setCreateTime(now);
        }
        monitor.setLastUpdateTime(now);
        // monitorId comes last because it is the key of the update statement. The insert statement
        // reuses the same array, so both statements must list their parameters in this order.
        Object[] args = new Object[] { monitor.getExternalId(), monitor.getNodeGroupId(), monitor.getType(),
                monitor.getExpression(), monitor.getThreshold(), monitor.getRunPeriod(), monitor.getRunCount(),
                monitor.getSeverityLevel(), monitor.getDisplayOrder(), monitor.isInsight() ? 1 : 0,
                monitor.isPinned() ? 1 : 0, monitor.isEnabled() ? 1 : 0, monitor.getCreateTime(),
                monitor.getLastUpdateBy(), monitor.getLastUpdateTime(), monitor.getMonitorId() };
        // The method tries an update first and inserts only when no row matched. The same call
        // therefore both creates and edits a monitor.
        if (sqlTemplate.update(getSql("updateMonitorSql"), args) <= 0) {
            sqlTemplate.update(getSql("insertMonitorSql"), args);
        }
        // Without this flush, getActiveMonitorsForNode would keep serving the list it had before
        // the save.
        flushMonitorCache();
    }

    @Override
    public void saveMonitorAsCopy(Monitor monitor) {
        String newId = monitor.getMonitorId();
        // The LIKE pattern newId% returns every id that starts with newId, for example "cpu",
        // "cpu_2" and "cpuHigh". getCopySuffix then picks the first free suffix from that list.
        List<String> ids = sqlTemplate.query(getSql("selectMonitorSql", "whereMonitorIdLikeSql"), new MonitorMapper(),
                newId + "%").stream().map(Monitor::getMonitorId).collect(Collectors.toList());
        monitor.setMonitorId(newId + getCopySuffix(ids, newId));
        // Clearing the create time makes saveMonitor stamp a fresh one. Because the id is new, the
        // update matches no row and the copy is inserted.
        monitor.setCreateTime(null);
        saveMonitor(monitor);
    }

    @Override
    public void renameMonitor(String oldMonitorId, Monitor monitor) {
        // The new row is written before the old one is removed.
        saveMonitor(monitor);
        deleteMonitor(oldMonitorId);
    }

    @Override
    public void deleteMonitor(String monitorId) {
        sqlTemplate.update(getSql("deleteMonitorSql"), monitorId);
        flushMonitorCache();
    }

    @Override
    public List<MonitorEvent> getMonitorEvents() {
        return sqlTemplate.query(getSql("selectMonitorEventSql", "orderByEventTimeSql"), new MonitorEventMapper());
    }

    @Override
    public List<MonitorEvent> getMonitorEventsByMonitorId(String monitorId) {
        return sqlTemplate.query(getSql("selectMonitorEventSql", "whereMonitorIdSql", "orderByEventTimeSql"),
                new MonitorEventMapper(), monitorId);
    }

    @Override
    public List<MonitorEvent> getMonitorEventsFiltered(int limit, String type, int severityLevel, String nodeId,
            Boolean isResolved) {
        // Starting with an always-true condition lets each filter append " and ..." in the same
        // way. Arguments are added in the same order as their placeholders.
        StringBuilder where = new StringBuilder("where 1=1");
        List<Object> args = new ArrayList<Object>();
        if (type != null) {
            where.append(" and type = ?");
            args.add(type);
        }
        // Any level of 0 or below applies no severity filter.
        if (severityLevel > 0) {
            where.append(" and severity_level = ?");
            args.add(severityLevel);
        }
        if (nodeId != null) {
            where.append(" and node_id = ?");
            args.add(nodeId);
        }
        if (isResolved != null) {
            where.append(" and is_resolved = ?");
            // The flag is stored as 1 or 0, so the Boolean is converted before it is bound.
            args.add(isResolved ? 1 : 0);
        }
        List<MonitorEvent> events = sqlTemplate.query(getSql("selectMonitorEventSql", where.toString(), "orderByEventTimeSql"),
                new MonitorEventMapper(), args.toArray());
        // The limit is applied in memory after the full query. For example, a limit of 10 on 25
        // rows keeps the first 10 in event-time order, a limit of -1 keeps all, and a limit of 0
        // returns an empty list. The copy keeps the returned list from being a view over the full
        // result.
        if (limit >= 0 && events.size() > limit) {
            events = new ArrayList<MonitorEvent>(events.subList(0, limit));
        }
        return events;
    }

    @Override
    public void updateMonitorEventAsResolved(MonitorEvent event) {
        // Changes both the event passed in and its row. The row is found by monitor id, node id
        // and event time.
        event.setResolved(true);
        event.setLastUpdateTime(new Date());
        sqlTemplate.update(getSql("updateMonitorEventResolvedSql"), event.getLastUpdateTime(), event.getMonitorId(),
                event.getNodeId(), event.getEventTime());
    }

    @Override
    public List<Notification> getNotifications() {
        return sqlTemplate.query(getSql("selectNotificationSql"), new NotificationMapper());
    }

    @Override
    public void saveNotification(Notification notification) {
        Date now = new Date();
        if (notification.getCreateTime() == null) {
            notification.setCreateTime(now);
        }
        notification.setLastUpdateTime(now);
        Object[] args = new Object[] { notification.getExternalId(), notification.getNodeGroupId(),
                notification.getType(), notification.getExpressionString(), notification.getSeverityLevel(),
                notification.isEnabled() ? 1 : 0, notification.getCreateTime(), notification.getLastUpdateBy(),
                notification.getLastUpdateTime(), notification.getNotificationId() };
        if (sqlTemplate.update(getSql("updateNotificationSql"), args) <= 0) {
            sqlTemplate.update(getSql("insertNotificationSql"), args);
        }
        flushNotificationCache();
    }

    @Override
    public void saveNotificationAsCopy(Notification notification) {
        String newId = notification.getNotificationId();
        List<String> ids = sqlTemplate.query(getSql("selectNotificationSql", "whereNotificationIdLikeSql"),
                new NotificationMapper(), newId + "%").stream().map(Notification::getNotificationId)
                .collect(Collectors.toList());
        notification.setNotificationId(newId + getCopySuffix(ids, newId));
        notification.setCreateTime(null);
        saveNotification(notification);
    }

    @Override
    public void renameNotification(String oldNotificationId, Notification notification) {
        saveNotification(notification);
        deleteNotification(oldNotificationId);
    }

    @Override
    public void deleteNotification(String notificationId) {
        sqlTemplate.update(getSql("deleteNotificationSql"), notificationId);
        flushNotificationCache();
    }

    /**
     * Builds one recommendation per monitor and problem from the unresolved, unapproved insight
     * events; the nodes that raised it are merged into it. A dismissed event has a not_before in
     * the future.
     */
    @Override
    public RecommendationList getRecommendations(boolean dismissed) {
        RecommendationList recommendations = new RecommendationList();
        Date now = new Date();
        Gson gson = ButtonFactory.getMonitorEventGson();
        // Only unresolved events are considered, from every node.
        for (MonitorEvent event : getMonitorEventsFiltered(-1, null, 0, null, false)) {
            // A not_before in the future means dismissed. A null or past value counts as active
            // again. For example, an event dismissed for one hour shows among the active
            // recommendations once that hour has passed.
            boolean isDismissed = event.getNotBefore() != null && event.getNotBefore().after(now);
            // An approved option of 0 means nobody has approved the event yet. Non-insight events
            // are skipped.
            if (event.isInsight() && event.getApprovedOption() == 0 && isDismissed == dismissed) {
                Recommendation recommendation = null;
                try {
                    // Gson returns null for null details, so such an event yields no
                    // recommendation and no log entry.
                    recommendation = gson.fromJson(event.getDetails(), Recommendation.class);
                } catch (JsonParseException e) {
                    log.debug("Insight event of monitor {} has no recommendation: {}", event.getMonitorId(), e.getMessage());
                }
                if (recommendation != null) {
                    recommendation.setMonitorId(event.getMonitorId());
                    recommendation.setTitle(event.getMonitorId());
                    recommendation.setCategory(event.getType());
                    recommendation.setSeverity(event.getSeverityLevel());
                    // Drops any node list carried in the stored JSON, so only this event's node
                    // and time are attached before the list takes the recommendation.
                    recommendation.clearNodeEvents();
                    recommendation.addNodeEvent(event.getNodeId(), event.getEventTime());
                    recommendations.addRecommendation(recommendation);
                }
            }
        }
        return recommendations;
    }

    /**
     * The values that the insight kept with its recommendation, or null when the event is gone.
     */
    @Override
    public Map<String, Object> getRecommendationDetails(String title, String nodeId, Date eventTime) {
        MonitorEvent event = findMonitorEvent(title, nodeId, eventTime);
        if (event != null && event.getDetails() != null) {
            try {
                // Reads the "values" member of the details object. A missing member, or one that
                // is not a JSON object, makes the method return null.
                JsonElement values = new Gson().fromJson(event.getDetails(), JsonObject.class).get("values");
                if (values != null && values.isJsonObject()) {
                    // The TypeToken keeps the generic map type. Gson maps JSON numbers to Double
                    // when the target type is Object.
                    return new Gson().fromJson(values, new TypeToken<Map<String, Object>>() {
                    }.getType());
                }
            } catch (JsonParseException | ClassCastException e) {
                log.debug("Failed to read the details of the insight event of monitor {}", title, e);
            }
        }
        return null;
    }

    /**
     * The last time a recommendation of this monitor and type was approved, or the epoch when none
     * was.
     */
    @Override
    public Date getLastApprovalTime(String monitorId, String name) {
        // The mapper reads one date column. Only the first row is used.
        List<Date> times = sqlTemplate.query(getSql("selectLastApprovalTimeSql"), new ISqlRowMapper<Date>() {
            @Override
            public Date mapRow(Row row) {
                return row.getDateTime("last_approval_time");
            }
        }, monitorId, name);
        Date time = times.size() > 0 ? times.get(0) : null;
        // When no row is found, or its value is null, the method returns new Date(0). Callers can
        // then compare against it as an early time instead of checking for null.
        return time != null ? time : new Date(0);
    }

    @Override
    public void approveRecommendation(String monitorId, String nodeId, Date eventTime, int approvedOption,
            String userId) {
        // Records the chosen option, the approving user and the time. processApprovals later acts
        // on events approved this way, during the update run on the event's own node.
        sqlTemplate.update(getSql("updateMonitorEventApprovedSql"), approvedOption, userId, new Date(), monitorId,
                nodeId, eventTime);
    }

    @Override
    public void dismissRecommendation(String monitorId, String nodeId, Date eventTime, long duration) {
        Date now = new Date();
        // A duration of 0 uses the fixed far value. Otherwise not_before is now plus the duration:
        // dismissing at time T with 3600000 ms sets it to T plus one hour.
        Date notBefore = new Date(duration == 0 ? DISMISSED_ALWAYS_TIME : now.getTime() + duration);
        sqlTemplate.update(getSql("updateMonitorEventNotBeforeSql"), notBefore, now, monitorId, nodeId, eventTime);
    }

    @Override
    public void undoDismissalForRecommendation(String monitorId, String nodeId, Date eventTime) {
        // A null not_before makes getRecommendations treat the event as not dismissed again.
        sqlTemplate.update(getSql("updateMonitorEventNotBeforeSql"), null, new Date(), monitorId, nodeId, eventTime);
    }

    /**
     * The enabled monitors that target the node group (or ALL) and the external id (or ALL).
     */
    @Override
    public List<Monitor> getActiveMonitorsForNode(String nodeGroupId, String externalId) {
        // computeIfAbsent loads every monitor once per group and external id pair, then keeps only
        // the enabled ones that match through isTarget.
        return activeMonitorCache.computeIfAbsent(nodeGroupId + ":" + externalId, key -> getMonitors().stream()
                .filter(m -> m.isEnabled() && isTarget(m.getNodeGroupId(), nodeGroupId)
                        && isTarget(m.getExternalId(), externalId))
                .collect(Collectors.toList()));
    }

    /**
     * The active monitors of the node that have an unresolved event.
     */
    @Override
    public List<Monitor> getActiveMonitorsUnresolvedForNode(String nodeGroupId, String externalId) {
        // Collects unresolved events from every node, not just this one, so a monitor is kept if
        // any node has an open event for it.
        Set<String> unresolvedMonitorIds = getMonitorEventsFiltered(-1, null, 0, null, false).stream()
                .map(MonitorEvent::getMonitorId).collect(Collectors.toSet());
        return getActiveMonitorsForNode(nodeGroupId, externalId).stream()
                .filter(m -> unresolvedMonitorIds.contains(m.getMonitorId())).collect(Collectors.toList());
    }

    @Override
    public void flushMonitorCache() {
        activeMonitorCache.clear();
    }

    @Override
    public List<Notification> getActiveNotificationsForNode(String nodeGroupId, String externalId) {
        // Cached and filtered in the same way as getActiveMonitorsForNode, in its own map, which
        // flushNotificationCache clears.
        return activeNotificationCache.computeIfAbsent(nodeGroupId + ":" + externalId, key -> getNotifications()
                .stream()
                .filter(n -> n.isEnabled() && isTarget(n.getNodeGroupId(), nodeGroupId)
                        && isTarget(n.getExternalId(), externalId))
                .collect(Collectors.toList()));
    }

    @Override
    public void flushNotificationCache() {
        activeNotificationCache.clear();
    }

    /**
     * Hands approved insight events to their insight first, then checks each active monitor of this
     * node whose run period has passed. When the average of its last run count values reaches the
     * threshold, an unresolved event is recorded, or the open one updated; below it, the open event
     * is resolved. Then the events not yet notified are published.
     */
    @Override
    public synchronized void update() {
        // Maps each monitor type to its listener. When two listeners report the same type, the
        // later one in the extension list replaces the earlier.
        Map<String, MonitorListener> listeners = new HashMap<String, MonitorListener>();
        for (MonitorListener listener : engine.getExtensionService().getExtensionPointList(MonitorListener.class)) {
            listeners.put(listener.getMonitorType(), listener);
        }
        // Approvals are handled before the checks, so an event auto-approved in one run is acted
        // on at the start of the next run.
        processApprovals(listeners);
        String nodeId = engine.getNodeId();
        Map<String, MonitorEvent> openEvents = new HashMap<String, MonitorEvent>();
        // Only this node's unresolved events are loaded. putIfAbsent keeps the first one returned
        // for each monitor.
        for (MonitorEvent event : getMonitorEventsFiltered(-1, null, 0, nodeId, false)) {
            openEvents.putIfAbsent(event.getMonitorId(), event);
        }
        long now = System.currentTimeMillis();
        for (Monitor monitor : getActiveMonitorsForNode(engine.getParameterService().getNodeGroupId(),
                engine.getParameterService().getExternalId())) {
            MonitorListener listener = listeners.get(monitor.getType());
            Long lastCheck = lastCheckTimes.get(monitor.getMonitorId());
            // The run period is in seconds. For example, with a period of 300 and a last check 200
            // s ago, 200000 < 300000, so the monitor is skipped. A monitor with no check time yet
            // is always checked, and one whose type has no listener is never checked.
            if (listener == null || (lastCheck != null && now - lastCheck < monitor.getRunPeriod() * 1000l)) {
                continue;
            }
            // The time is stamped before the check, so a check that throws waits a full period
            // before it is tried again.
            lastCheckTimes.put(monitor.getMonitorId(), now);
            MonitorEvent checked = listener.check(monitor);
            LinkedList<Long> values = recentValues.computeIfAbsent(monitor.getMonitorId(), k -> new LinkedList<Long>());
            values.add(checked.getValue());
            // Keeps at most runCount values, and at least one. For example, with a run count of 3
            // and values 10, 20, 30, a new 40 drops the 10, leaving 20, 30, 40 and an average of
            // 30.
            while (values.size() > Math.max(1, monitor.getRunCount())) {
                values.removeFirst();
            }
            // The list never holds fewer than one value here, so orElse(0) is not reached. The
            // average is rounded to the nearest whole number.
            long average = Math.round(values.stream().mapToLong(Long::longValue).average().orElse(0));
            MonitorEvent open = openEvents.get(monitor.getMonitorId());
            // For example, a threshold of 25 with an average of 30 raises or updates an event. An
            // average of 24 resolves the open event, if one exists.
            if (average >= monitor.getThreshold()) {
                if (open != null) {
                    // The open event keeps its event time as its key, and takes the new average,
                    // the new details and a new update time.
                    sqlTemplate.update(getSql("updateMonitorEventValueSql"), average, checked.getDetails(), new Date(),
                            open.getMonitorId(), open.getNodeId(), open.getEventTime());
                } else {
                    // The event returned by the listener becomes the new row, keeping its details.
                    // Every other field is set from the monitor and this run.
                    MonitorEvent event = checked;
                    event.setMonitorId(monitor.getMonitorId());
                    event.setNodeId(nodeId);
                    event.setEventTime(new Date(now));
                    event.setHostName(AppUtils.getHostName());
                    event.setType(monitor.getType());
                    event.setThreshold(monitor.getThreshold());
                    event.setValue(average);
                    event.setCount(1);
                    event.setSeverityLevel(monitor.getSeverityLevel());
                    event.setInsight(monitor.isInsight());
                    // An event is auto-approved only when its listener is a MonitorEventFilter
                    // that reports auto approval. Such events get the approver "system".
                    event.setApprovedOption(listener instanceof MonitorEventFilter && listener.isAutoApproved() ? 1 : 0);
                    event.setApprovedBy(event.getApprovedOption() > 0 ? "system" : null);
                    event.setLastUpdateTime(event.getEventTime());
                    sqlTemplate.update(getSql("insertMonitorEventSql"), event.getMonitorId(), event.getNodeId(),
                            event.getEventTime(), event.getHostName(), event.getType(), event.getThreshold(),
                            event.getValue(), event.getCount(), event.getSeverityLevel(), event.isInsight() ? 1 : 0,
                            event.getDetails(), event.getApprovedOption(), event.getApprovedBy(),
                            event.getLastUpdateTime());
                }
            } else if (open != null) {
                // Below the threshold the open event is resolved. When no event is open, nothing
                // is written.
                sqlTemplate.update(getSql("updateMonitorEventResolvedUnnotifiedSql"), new Date(), open.getMonitorId(),
                        open.getNodeId(), open.getEventTime());
            }
        }
        // Runs after all checks, so events raised or resolved in this run can be published in the
        // same pass.
        publishNotifications();
    }

    protected void processApprovals(Map<String, MonitorListener> listeners) {
        Gson gson = ButtonFactory.getMonitorEventGson();
        for (MonitorEvent event : getMonitorEventsFiltered(-1, null, 0, engine.getNodeId(), false)) {
            MonitorListener listener = listeners.get(event.getType());
            // Only events that are approved, not yet processed, and whose type maps to a
            // MonitorEventFilter are handled.
            if (event.getApprovedOption() > 0 && !event.isApprovalProcessed() && listener instanceof MonitorEventFilter) {
                Recommendation recommendation = gson.fromJson(event.getDetails(), Recommendation.class);
                // The event is marked processed only when handleMonitorEvent returns true.
                // Otherwise it is offered again on every later update run.
                if (recommendation != null && ((MonitorEventFilter) listener).handleMonitorEvent(event, recommendation)) {
                    sqlTemplate.update(getSql("updateMonitorEventApprovalProcessedSql"), new Date(),
                            event.getMonitorId(), event.getNodeId(), event.getEventTime());
                }
            }
        }
    }

    /**
     * Sends each event of this node that is not notified yet, and is not an insight, through the
     * channel of every active notification whose severity it reaches and whose monitors include it.
     */
    protected void publishNotifications() {
        // A null resolved filter takes resolved and unresolved events alike, so resolutions can be
        // sent as well as new problems.
        List<MonitorEvent> events = getMonitorEventsFiltered(-1, null, 0, engine.getNodeId(), null).stream()
                .filter(e -> !e.isNotified() && !e.isInsight()).collect(Collectors.toList());
        // Returning early when there is nothing to send skips loading the channels and
        // notifications.
        if (events.isEmpty()) {
            return;
        }
        List<MonitorEvent> failed = new ArrayList<MonitorEvent>();
        Map<String, NotificationChannel> channels = new HashMap<String, NotificationChannel>();
        for (NotificationChannel channel : engine.getExtensionService().getExtensionPointList(NotificationChannel.class)) {
            channels.put(channel.getChannel(), channel);
        }
        for (Notification notification : getActiveNotificationsForNode(engine.getParameterService().getNodeGroupId(),
                engine.getParameterService().getExternalId())) {
            NotificationChannel channel = channels.get(notification.getType());
            // An empty id list means the notification covers every monitor.
            List<String> monitorIds = notification.getExpression().getMonitorIds();
            List<MonitorEvent> toSend = events.stream()
                    .filter(e -> e.getSeverityLevel() >= notification.getSeverityLevel()
                            && (monitorIds.isEmpty() || monitorIds.contains(e.getMonitorId())))
                    .collect(Collectors.toList());
            if (channel != null && !toSend.isEmpty()) {
                try {
                    channel.publish(notification, toSend);
                } catch (RuntimeException e) {
                    log.warn("Failed to send notification {}", notification.getNotificationId(), e);
                    // Events in a failed send are left unnotified, so the next update run tries
                    // them again.
                    failed.addAll(toSend);
                }
            }
        }
        for (MonitorEvent event : events) {
            if (failed.contains(event)) {
                continue;
            }
            sqlTemplate.update(getSql("updateMonitorEventNotifiedSql"), new Date(), event.getMonitorId(),
                    event.getNodeId(), event.getEventTime());
        }
    }

    protected boolean isTarget(String target, String value) {
        // A null or "ALL" target matches any value. Otherwise the strings must be equal.
        return target == null || "ALL".equals(target) || target.equals(value);
    }

    protected MonitorEvent findMonitorEvent(String monitorId, String nodeId, Date eventTime) {
        List<MonitorEvent> events = sqlTemplate.query(getSql("selectMonitorEventSql", "whereMonitorEventSql"),
                new MonitorEventMapper(), monitorId, nodeId, eventTime);
        return events.size() > 0 ? events.get(0) : null;
    }

    /**
     * The same scheme as the other copies: no suffix when the id is free, else _2, _3 and so on.
     */
    protected String getCopySuffix(List<String> ids, String newId) {
        // For example, with ids ["cpu", "cpu_2"] and newId "cpu": "" is taken, "_2" is taken, and
        // "_3" is returned. With no match in the list the suffix stays empty.
        String suffix = "";
        int i = 2;
        while (ids.contains(newId + suffix)) {
            suffix = "_" + i;
            i++;
        }
        return suffix;
    }

    protected String getSql(String... keys) {
        return sql.getSql(keys);
    }

    /**
     * Boolean columns are read with getBoolean, so the 1 and 0 values written by the save methods
     * come back as flags.
     */
    static class MonitorMapper implements ISqlRowMapper<Monitor> {
        @Override
        public Monitor mapRow(Row row) {
            Monitor m = new Monitor();
            m.setMonitorId(row.getString("monitor_id"));
            m.setExternalId(row.getString("external_id"));
            m.setNodeGroupId(row.getString("node_group_id"));
            m.setType(row.getString("type"));
            m.setExpression(row.getString("expression"));
            m.setThreshold(row.getLong("threshold"));
            m.setRunPeriod(row.getInt("run_period"));
            m.setRunCount(row.getInt("run_count"));
            m.setSeverityLevel(row.getInt("severity_level"));
            m.setDisplayOrder(row.getInt("display_order"));
            m.setInsight(row.getBoolean("is_insight"));
            m.setPinned(row.getBoolean("is_pinned"));
            m.setEnabled(row.getBoolean("enabled"));
            m.setCreateTime(row.getDateTime("create_time"));
            m.setLastUpdateBy(row.getString("last_update_by"));
            m.setLastUpdateTime(row.getDateTime("last_update_time"));
            return m;
        }
    }

    static class MonitorEventMapper implements ISqlRowMapper<MonitorEvent> {
        @Override
        public MonitorEvent mapRow(Row row) {
            MonitorEvent e = new MonitorEvent();
            e.setMonitorId(row.getString("monitor_id"));
            e.setNodeId(row.getString("node_id"));
            e.setEventTime(row.getDateTime("event_time"));
            e.setHostName(row.getString("host_name"));
            e.setType(row.getString("type"));
            e.setThreshold(row.getLong("threshold"));
            // The value and count are read from the event_value and event_count columns.
            e.setValue(row.getLong("event_value"));
            e.setCount(row.getInt("event_count"));
            e.setSeverityLevel(row.getInt("severity_level"));
            e.setInsight(row.getBoolean("is_insight"));
            e.setResolved(row.getBoolean("is_resolved"));
            e.setNotified(row.getBoolean("is_notified"));
            e.setDetails(row.getString("details"));
            e.setNotBefore(row.getDateTime("not_before"));
            e.setApprovedOption(row.getInt("approved_option"));
            e.setApprovedBy(row.getString("approved_by"));
            e.setApprovalProcessed(row.getBoolean("is_approval_processed"));
            e.setLastUpdateTime(row.getDateTime("last_update_time"));
            return e;
        }
    }

    static class NotificationMapper implements ISqlRowMapper<Notification> {
        @Override
        public Notification mapRow(Row row) {
            Notification n = new Notification();
            n.setNotificationId(row.getString("notification_id"));
            n.setExternalId(row.getString("external_id"));
            n.setNodeGroupId(row.getString("node_group_id"));
            n.setType(row.getString("type"));
            // The expression is set from its stored string. publishNotifications reads its monitor
            // ids back through getExpression.
            n.setExpression(row.getString("expression"));
            n.setSeverityLevel(row.getInt("severity_level"));
            n.setEnabled(row.getBoolean("enabled"));
            n.setCreateTime(row.getDateTime("create_time"));
            n.setLastUpdateBy(row.getString("last_update_by"));
            n.setLastUpdateTime(row.getDateTime("last_update_time"));
            return n;
        }
    }

}
