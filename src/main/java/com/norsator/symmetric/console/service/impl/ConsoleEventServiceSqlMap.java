/*
 * Holds the two statements the console event service uses: an insert with seven positional values,
 * and a select of the same columns.
 */
package com.norsator.symmetric.console.service.impl;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.service.impl.AbstractSqlMap;

public class ConsoleEventServiceSqlMap extends AbstractSqlMap {
    public ConsoleEventServiceSqlMap(IDatabasePlatform platform, String tablePrefix) {
        super(platform, tablePrefix);

        putSql("insertConsoleEventSql", ""
                + "insert into $(console_event) ("
                + "user_id, event_code, create_time, event_node_id, source_node_id, target_node_id, event_value"
                + ") values(?,?,?,?,?,?,?) ");

        // Has no where or order by of its own; getEvents supplies both around this prefix.
        putSql("findConsoleEventSqlPrefix", ""
                + "select user_id, event_code, create_time, event_node_id, source_node_id, "
                + "target_node_id, event_value from $(console_event)");
    }
}
