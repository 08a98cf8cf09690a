/*
 * Records which configuration caches need refreshing when rows in configuration tables change, and
 * refreshes them later. handleChange only sets flag entries in the shared Context.
 * contextCommitted and contextComplete then read and remove those flags and call the matching
 * engine or extension-point service. Because each flag is removed when it is acted on, many
 * changed rows in one context lead to a single refresh per cache.
 */
package com.norsator.symmetric.common;

import com.norsator.symmetric.console.impl.ConsoleProperties;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.service.ITableGroupService;

import org.norsator.db.model.Table;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.ConfigurationChangedHelper;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.ext.IConfigurationChangedListener;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.util.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationChangedListener implements IConfigurationChangedListener {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationChangedListener.class);

    /**
     * The class name is appended to every key so the flags are tied to this listener within a
     * Context that other code may also write to.
     */
    private static final String SUFFIX = ConfigurationChangedListener.class.getSimpleName();

    private static final String CTX_KEY_FLUSH_TABLE_GROUPS = "FlushTableGroups." + SUFFIX;

    private static final String CTX_KEY_FLUSH_MONITORS = "FlushMonitors." + SUFFIX;

    private static final String CTX_KEY_FLUSH_NOTIFICATIONS = "FlushNotifications." + SUFFIX;

    private static final String CTX_KEY_CLUSTER_NEEDED = "ClusterEnable." + SUFFIX;

    private ISymmetricEngine engine;

    private String tablePrefix;

    public ConfigurationChangedListener(ISymmetricEngine engine) {
        this.engine = engine;
        // The prefix is read once here, so table names are matched against the prefix the engine
        // had when this listener was built.
        this.tablePrefix = engine.getTablePrefix();
    }

    public void handleChange(Context context, Table table, CsvData data) {
        // Changes to any of these four tables all affect the cached table groups, so they share
        // one flag.
        if (matchesTable(table, "table_group") || matchesTable(table, "table_group_hier") || matchesTable(table, "trigger")
                || matchesTable(table, "trigger_router")) {
            context.put(CTX_KEY_FLUSH_TABLE_GROUPS, true);
        }

        if (matchesTable(table, "monitor")) {
            context.put(CTX_KEY_FLUSH_MONITORS, true);
        }
        if (matchesTable(table, "notification")) {
            context.put(CTX_KEY_FLUSH_NOTIFICATIONS, true);
        }
        if (matchesTable(table, "parameter")) {
            // Only a parameter row whose param_key equals ConsoleProperties.PACKED_TEXT_ONE marks
            // the cluster refresh; other parameter changes set nothing here.
            String paramKey = ConfigurationChangedHelper.getColumnValue(table, data, "param_key");
            if (ConsoleProperties.PACKED_TEXT_ONE.equals(paramKey)) {
                context.put(CTX_KEY_CLUSTER_NEEDED, true);
            }
        }
    }

    public void contextCommitted(Context context) {
        // remove both tests and clears the flag, so the lock entries are refreshed once per
        // context. A context with no flag gets null and does nothing.
        if (context.remove(CTX_KEY_CLUSTER_NEEDED) != null) {
            engine.getClusterService().refreshLockEntries();
        }
    }

    public void contextComplete(Context context) {
        // Each cache flag is consumed the same way; monitors and notifications are flushed through
        // the same service but under separate flags, so either can be flushed alone.
        if (context.remove(CTX_KEY_FLUSH_TABLE_GROUPS) != null) {
            log.info("Clearing cache for table groups");
            ITableGroupService tableGroupService = engine.getExtensionService().getExtensionPoint(ITableGroupService.class);
            tableGroupService.clearCache();
        }

        if (context.remove(CTX_KEY_FLUSH_MONITORS) != null) {
            log.info("Clearing cache for monitors");
            IMonitorService monitorService = engine.getExtensionService().getExtensionPoint(IMonitorService.class);
            monitorService.flushMonitorCache();
        }

        if (context.remove(CTX_KEY_FLUSH_NOTIFICATIONS) != null) {
            log.info("Clearing cache for notifications");
            IMonitorService monitorService = engine.getExtensionService().getExtensionPoint(IMonitorService.class);
            monitorService.flushNotificationCache();
        }
    }

    /**
     * Builds the full table name from the prefix and suffix and compares it ignoring case, so
     * "SYM_TRIGGER" matches "sym_trigger". A null table or null name never matches.
     */
    private boolean matchesTable(Table table, String tableSuffix) {
        if (table != null && table.getName() != null) {
            return table.getName().equalsIgnoreCase(TableConstants.getTableName(tablePrefix, tableSuffix));
        } else {
            return false;
        }
    }
}
