/*
 * Keeps the logical replication slot in step with trigger configuration each time trigger
 * synchronization ends. If any active trigger captures a table whose lower-cased name does not
 * start with the table prefix, the slot is created with the configured output plugin when it does
 * not already exist. Otherwise an existing slot is dropped, so the server stops retaining WAL for
 * it. The slot name and plugin come from the same settings PostgresLogMiner reads, so both refer
 * to the same slot.
 */
package com.norsator.symmetric.log;

import java.util.List;

import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlException;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.config.TriggerCreationAdapter;
import org.norsator.symmetric.model.TriggerHistory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and drops the PostgreSQL replication slot after triggers are synchronized.
 */
public class ReplicationSlotManager extends TriggerCreationAdapter {

    private final Logger log = LoggerFactory.getLogger(ReplicationSlotManager.class.getName());
    protected ISymmetricEngine engine;
    protected String slotName;
    protected String pluginName;
    
    public ReplicationSlotManager(ISymmetricEngine engine) {
        this.engine = engine;
        this.slotName = PostgresLogMiner.getSlotName(engine.getParameterService());
        this.pluginName = engine.getParameterService().getString(PostgresLogMiner.PLUGIN_NAME_KEY, PostgresLogMiner.DEFAULT_PLUGIN);
    }

    @Override
    public void syncTriggersEnded() {
        // Was there anything that wasn't a system/config table synchronized?
        boolean isConfiguredToCapture = false;
        List<TriggerHistory> histories = engine.getTriggerRouterService().getActiveTriggerHistories();
        String prefix = engine.getParameterService().getTablePrefix();
        for (TriggerHistory history : histories) {
            // A history whose lower-cased source table name does not start with the table prefix
            // is a user table, and one such table is enough to need capture.
            if (!history.getSourceTableNameLowerCase().startsWith(prefix)) {
                isConfiguredToCapture = true;
                break;
            }
        }
        
        // make sure we're actually tracking changes
        ISqlTemplate sqlTemplate = engine.getSymmetricDialect().getTargetPlatform().getSqlTemplate();
        boolean isCapturing = sqlTemplate.queryForInt("select count(*) from pg_replication_slots where slot_name = ?", slotName) > 0;
        if (isConfiguredToCapture) {
            if (! isCapturing) {
                log.info("Creating replication slot {}", slotName);
                sqlTemplate.queryForInt("select count(*) from pg_create_logical_replication_slot(?, ?)", slotName, pluginName);
            } 
        } else {
            if (isCapturing) {
                log.info("Dropping replication slot {}", slotName);
                // A drop can fail, for example while the slot is still in use by an active
                // connection; the failure is logged and synchronization continues.
                try {
                    sqlTemplate.queryForInt("select count(*) from pg_drop_replication_slot(?)", slotName);
                } catch (SqlException e) {
                    log.info("Did not drop replication slot: {}", e.getMessage());
                }
            }
        }
    }

}
