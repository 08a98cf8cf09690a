/*
 * Supplies the named statements that ConsolePurgeListener runs, registering each with the base
 * map, which gets the database platform and table prefix. Table names appear as $(name)
 * placeholders. Each ? is bound in order by the caller, with the cutoff time always last.
 */
package com.norsator.symmetric.console.service.impl;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.service.impl.AbstractSqlMap;

public class ConsolePurgeListenerSqlMap extends AbstractSqlMap {
    public ConsolePurgeListenerSqlMap(IDatabasePlatform platform, String tablePrefix) {
        super(platform, tablePrefix);

        // Users who never logged in, admins and already disabled users are left untouched.
        putSql("purgeConsoleUserSql",
                "update $(console_user) set enabled = 0 "
                        + "where last_login_time is not null and last_login_time < ? and user_role != 'ADMIN' and enabled = 1");

        // The node id binds first and the cutoff second.
        putSql("purgeConsoleEventSql",
                "delete from $(console_event) "
                + "where event_node_id = ? and create_time < ?");

        putSql("purgeTableStatSql",
                "delete from $(console_table_stats) "
                + "where end_time < ?");
        
        // Unresolved monitor events are kept however old they are.
        putSql("deleteMonitorEventSql",
                "delete from $(monitor_event) where event_time < ? and is_resolved = 1");
        
        putSql("deleteCompareRequestSql",
                "delete from $(compare_request) where completed = 1 and last_update_time < ?");
        
        // Like requests, only completed statuses older than the cutoff are removed.
        putSql("deleteCompareStatusSql",
                "delete from $(compare_status) where completed = 1 and last_update_time < ?");

        putSql("deleteCompareTableStatusSql",
                "delete from $(compare_table_status) where status = 'OK' and last_update_time < ?");

    }
}
