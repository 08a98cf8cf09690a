/*
 * Reports, in whole megabytes, how far the current write-ahead log position has moved past the
 * restart position of the log miner's replication slot. The query runs only when
 * start.log.miner.job is on and the target dialect is PostgreSQL; otherwise the value is 0.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.log.PostgresLogMiner;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.db.postgresql.PostgreSqlSymmetricDialect;
import org.norsator.symmetric.service.IParameterService;

public class PostgresWalMonitor extends BaseMonitorExtension implements IBuiltInExtensionPoint {

    
    @Override
    public MonitorEvent evaluate(Monitor monitor) {
        MonitorEvent event = new MonitorEvent();
        IParameterService parameterService = monitorContext.getParameterService();
        if (parameterService.is("start.log.miner.job") && monitorContext.getTargetDialect() instanceof PostgreSqlSymmetricDialect) {
            PostgreSqlSymmetricDialect dialect = (PostgreSqlSymmetricDialect) monitorContext.getTargetDialect();     
            String sql;
            // PostgreSQL 10 renamed the xlog functions to wal names, so the major version picks
            // the query; both return the byte gap up to the slot's restart_lsn.
            if(dialect.getMajorVersion()>=10) {
                sql = "select pg_wal_lsn_diff(pg_current_wal_lsn(), restart_lsn) as wal_backlog_bytes from pg_replication_slots where slot_name=?";
            } else {
                sql = "select pg_xlog_location_diff(pg_current_xlog_location(), restart_lsn) as wal_backlog_bytes from pg_replication_slots where slot_name=?";
            }
            String slotName = PostgresLogMiner.getSlotName(parameterService);
            // Integer division drops the remainder, so 1,572,864 bytes reports 1.
            long walBacklogMb = dialect.getPlatform().getSqlTemplate().queryForLong(sql, new Object[] {slotName}) / (1024 * 1024);
            event.setValue(walBacklogMb);
        } else {
            event.setValue(0L);
        }
        return event;
    }

    @Override
    public String getName() {
        return "postgresWal";
    }

}
