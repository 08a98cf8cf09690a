/*
 * Registers the SQL for monitors, the events they raise and notifications, each under a string
 * key. The select statements end with a space and the where and order-by clauses are kept as
 * separate fragments, so a caller can build a query by joining a select with those fragments.
 * Table names are written as $(name) tokens, and the platform and table prefix are handed to the
 * superclass.
 */
package com.norsator.symmetric.console.service.impl;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.service.impl.AbstractSqlMap;

/**
 * Statements for the monitor, monitor_event and notification tables. Values are bound by position
 * in the order the columns are listed.
 */
public class MonitorServiceSqlMap extends AbstractSqlMap {

    public MonitorServiceSqlMap(IDatabasePlatform platform, String tablePrefix) {
        super(platform, tablePrefix);

        putSql("selectMonitorSql", "select monitor_id, external_id, node_group_id, type, expression, threshold, run_period, "
                + "run_count, severity_level, display_order, is_insight, is_pinned, enabled, create_time, last_update_by, "
                + "last_update_time from $(monitor) ");

        // The pattern, including any wildcard, comes entirely from the bound value.
        putSql("whereMonitorIdLikeSql", "where monitor_id like ?");

        putSql("whereMonitorIdSql", "where monitor_id = ?");

        // monitor_id is bound last, as it is in updateMonitorSql, so one argument array in the
        // same order serves both the insert and the update.
        putSql("insertMonitorSql", "insert into $(monitor) (external_id, node_group_id, type, expression, threshold, "
                + "run_period, run_count, severity_level, display_order, is_insight, is_pinned, enabled, create_time, "
                + "last_update_by, last_update_time, monitor_id) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        putSql("updateMonitorSql", "update $(monitor) set external_id = ?, node_group_id = ?, type = ?, expression = ?, "
                + "threshold = ?, run_period = ?, run_count = ?, severity_level = ?, display_order = ?, is_insight = ?, "
                + "is_pinned = ?, enabled = ?, create_time = ?, last_update_by = ?, last_update_time = ? where monitor_id = ?");

        putSql("deleteMonitorSql", "delete from $(monitor) where monitor_id = ?");

        putSql("selectMonitorEventSql", "select monitor_id, node_id, event_time, host_name, type, threshold, event_value, "
                + "event_count, severity_level, is_insight, is_resolved, is_notified, details, not_before, approved_option, "
                + "approved_by, is_approval_processed, last_update_time from $(monitor_event) ");

        // An event is keyed by monitor, node and event time together; every event update below
        // ends with these same three bindings in this order.
        putSql("whereMonitorEventSql", "where monitor_id = ? and node_id = ? and event_time = ?");

        // The leading space lets this be appended directly after a where fragment.
        putSql("orderByEventTimeSql", " order by event_time desc");

        // Only events with approved_option above zero count; when none match, max still returns
        // one row whose value is null.
        putSql("selectLastApprovalTimeSql", "select max(last_update_time) as last_approval_time from $(monitor_event) "
                + "where monitor_id = ? and type = ? and approved_option > 0");

        putSql("updateMonitorEventResolvedSql", "update $(monitor_event) set is_resolved = 1, last_update_time = ? "
                + "where monitor_id = ? and node_id = ? and event_time = ?");

        // Fourteen placeholders: is_resolved, is_notified and is_approval_processed are fixed at 0
        // for each new event and not_before is left out, so details is the eleventh binding, right
        // after is_insight.
        putSql("insertMonitorEventSql", "insert into $(monitor_event) (monitor_id, node_id, event_time, host_name, type, "
                + "threshold, event_value, event_count, severity_level, is_insight, is_resolved, is_notified, details, "
                + "approved_option, approved_by, is_approval_processed, last_update_time) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0, ?, ?, ?, 0, ?)");

        // event_count is incremented by the database itself, so each repeat of an event adds one
        // without the caller reading the current count.
        putSql("updateMonitorEventValueSql", "update $(monitor_event) set event_value = ?, event_count = event_count + 1, "
                + "details = ?, last_update_time = ? where monitor_id = ? and node_id = ? and event_time = ?");

        // Unlike updateMonitorEventResolvedSql, this also sets is_notified back to 0 at the moment
        // the event is resolved.
        putSql("updateMonitorEventResolvedUnnotifiedSql", "update $(monitor_event) set is_resolved = 1, is_notified = 0, "
                + "last_update_time = ? where monitor_id = ? and node_id = ? and event_time = ?");

        putSql("updateMonitorEventNotifiedSql", "update $(monitor_event) set is_notified = 1, last_update_time = ? "
                + "where monitor_id = ? and node_id = ? and event_time = ?");

        // Marking the approval processed resolves the event in the same statement.
        putSql("updateMonitorEventApprovalProcessedSql", "update $(monitor_event) set is_approval_processed = 1, "
                + "is_resolved = 1, last_update_time = ? where monitor_id = ? and node_id = ? and event_time = ?");

        // is_approval_processed is reset to 0, so a new approval is handled again even when an
        // earlier one was already processed.
        putSql("updateMonitorEventApprovedSql", "update $(monitor_event) set approved_option = ?, approved_by = ?, "
                + "is_approval_processed = 0, last_update_time = ? where monitor_id = ? and node_id = ? and event_time = ?");

        putSql("updateMonitorEventNotBeforeSql", "update $(monitor_event) set not_before = ?, last_update_time = ? "
                + "where monitor_id = ? and node_id = ? and event_time = ?");

        putSql("selectNotificationSql", "select notification_id, external_id, node_group_id, type, expression, "
                + "severity_level, enabled, create_time, last_update_by, last_update_time from $(notification) ");

        putSql("whereNotificationIdLikeSql", "where notification_id like ?");

        // As with monitors, the id comes last to match the update's where clause.
        putSql("insertNotificationSql", "insert into $(notification) (external_id, node_group_id, type, expression, "
                + "severity_level, enabled, create_time, last_update_by, last_update_time, notification_id) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        putSql("updateNotificationSql", "update $(notification) set external_id = ?, node_group_id = ?, type = ?, "
                + "expression = ?, severity_level = ?, enabled = ?, create_time = ?, last_update_by = ?, "
                + "last_update_time = ? where notification_id = ?");

        putSql("deleteNotificationSql", "delete from $(notification) where notification_id = ?");
    }

}
