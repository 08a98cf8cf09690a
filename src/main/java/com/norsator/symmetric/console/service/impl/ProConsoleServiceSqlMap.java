/*
 * Registers three named statements for per-user console settings, passing the platform and table
 * prefix on to the base map.
 */
package com.norsator.symmetric.console.service.impl;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.service.impl.AbstractSqlMap;

/**
 * Statements for the console_user_setting table, one row per user and setting.
 */
public class ProConsoleServiceSqlMap extends AbstractSqlMap {

    public ProConsoleServiceSqlMap(IDatabasePlatform platform, String tablePrefix) {
        super(platform, tablePrefix);

        putSql("selectConsoleUserSettingSql",
                "select setting_name, setting_value from $(console_user_setting) where user_id = ?");

        // Deletes all of one user's settings at once; none of these statements removes or updates
        // a single setting.
        putSql("deleteConsoleUserSettingSql", "delete from $(console_user_setting) where user_id = ?");

        // Values bind in order: user id, setting name, value, then update time.
        putSql("insertConsoleUserSettingSql", "insert into $(console_user_setting) "
                + "(user_id, setting_name, setting_value, last_update_time) values (?, ?, ?, ?)");
    }

}
