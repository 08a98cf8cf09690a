/*
 * Seeds console data during a database schema upgrade: beforeUpgrade inspects the pre-upgrade
 * model and records two flags in fields, and afterUpgrade reads those flags together with the
 * upgraded model to decide what to write. On a registration server whose upgraded model has the
 * monitor table, it saves a fixed set of system monitors and deletes three older monitor ids. When
 * the role table was absent before the upgrade, it saves three built-in roles. When
 * extract_request lacked extract_thread_id, it rewrites one setting for every console user. Both
 * callbacks return empty SQL strings, and all writes go through engine services.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.console.model.ConsoleRole;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.service.IProConsoleService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.ext.IDatabaseUpgradeListener;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 1. Create default monitors
 */
public class ProConsoleUpgradeListener implements IBuiltInExtensionPoint, IDatabaseUpgradeListener, ISymmetricEngineAware {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Supplied through setSymmetricEngine; afterUpgrade dereferences it on every call, so it must
     * be set before the upgrade callbacks run.
     */
    protected ISymmetricEngine symmetricEngine;
    /**
     * Set by beforeUpgrade and read by afterUpgrade. Both default to false, so if afterUpgrade
     * runs on an instance whose beforeUpgrade never ran, role creation and the user settings
     * update are skipped.
     */
    protected boolean createConsoleRoles;
    protected boolean upgradeUserSettings;
    
    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.symmetricEngine = engine;
    }

    @Override
    public String beforeUpgrade(ISymmetricDialect symmetricDialect, String tablePrefix, Database currentModel, Database desiredModel) throws IOException {
        // The checks use currentModel, the schema as it stands before the upgrade, because
        // afterUpgrade only sees the upgraded model, where these tables and columns may already
        // exist.
        this.createConsoleRoles = isRoleTableMissing(tablePrefix, currentModel, desiredModel);
        this.upgradeUserSettings = isExtractThreadIdMissing(tablePrefix, currentModel);
        StringBuilder sb = new StringBuilder();
        // Returns an empty string, so this listener adds no SQL of its own before the upgrade.
        return sb.toString();
    }

    @Override
    public String afterUpgrade(ISymmetricDialect symmetricDialect, String tablePrefix, Database model) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Lookups use the post-upgrade model and the configured table prefix. A null result means
        // the table does not exist, and the matching block below is skipped.
        Table monitorTable = model.findTable(TableConstants.getTableName(tablePrefix, "monitor"));
        Table roleTable = model.findTable(TableConstants.getTableName(tablePrefix, "console_role"));

        IParameterService parameterService = symmetricEngine.getParameterService();
        IMonitorService monitorService = symmetricEngine.getExtensionService().getExtensionPoint(IMonitorService.class);
        
        // Monitor seeding needs both the monitor table and the registration-server role. Every
        // call that meets both conditions saves the full set again, not only the first one.
        if (monitorTable != null && parameterService.isRegistrationServer()) {
            String externalId = symmetricEngine.getParameterService().getExternalId();
            // Most monitors target "ALL"; the ones built with externalId are tied to this
            // registration server's own external id.
            monitorService.saveMonitor(Monitor.createSystemMonitor("CPU", "ALL", "cpu", 90, 1, 5, 100, 4, false, true), true);   
            monitorService.saveMonitor(Monitor.createSystemMonitor("Data Error", "ALL", "batchError", 1, 1, 1, 300, 0, false, true), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Offline", "ALL", "offlineNodes", 1, 1, 1, 300, 3, false, true), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Unrouted", "ALL", "dataUnrouted", 1000, 1, 1, 200, 2, false, true), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Unsent", "ALL", "batchUnsent", 100, 1, 5, 200, 1, false, true), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Disk", "ALL", "disk", 90, 1, 5, 100, 6, false, true), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Memory", "ALL", "memory", 90, 1, 5, 100, 5, false, true), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("64-bit JVM", "ALL", "jvm64Bit", 1, 86400, 1, 100, 7, true, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("JVM Crash", "ALL", "jvmCrash", 1, 86400, 1, 300, 7, true, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("JVM Out of Memory", "ALL", "jvmOutOfMemory", 1, 86400, 1, 300, 7, true, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("JVM Threads", "ALL", "jvmThreads", 6, 1, 1, 200, 7, true, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Blocked Transactions", "ALL", "block", 300, 1, 1, 200, 7, true, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("MySQL Mode", "ALL", "mySqlMode", 1, 86400, 1, 200, 7, true, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Next Data in Gap", "ALL", "nextDataInGap", 1, 3600, 1, 300, 7, true, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Disabled Channels", externalId, "channelsDisabled", 1, 1, 1, 100, 7, true, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Max Batch Size", externalId, "maxBatchSize", 10001, 86400, 1, 100, 7, true, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Max Data to Route", externalId, "maxDataToRoute", 99999, 86400, 1, 100, 7, true, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Max Batch to Send", externalId, "maxBatchToSend", 21, 86400, 1, 100, 7, true, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Max Channels", externalId, "maxChannels", 13, 86400, 1, 100, 7, true, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Suspended or Ignored Channels", "ALL", "channelSuspend", 1, 1, 1, 100, 7, true, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Tables Missing a Primary Key", "ALL", "missingPrimaryKey", 1, 86400, 1, 200, 7, true, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Foreign Keys Across Channels", externalId, "channelsForeignKey", 1, 86400, 1, 300, 7, true, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Job Trending", "ALL", "jobTrending", 19, 1, 1, 100, 7, true, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Jobs", "ALL", "jobError", 1, 1, 1, 300, 7, false, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Connection Pool", "ALL", "connectionPool", 1, 1, 1, 200, 7, true, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Connection Reset", "ALL", "connectionReset", 1, 1, 1, 300, 7, true, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Large Object", "ALL", "lob", 1, 86400, 1, 200, 7, true, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Stranded or Expired Data", "ALL", "strandedOrExpiredData", 1, 14400, 1, 200, 7, true, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Unknown Certificate Authority", "ALL", "unknownCa", 1, 1, 1, 300, 7, true, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Incompatible datetime", "ALL", "incompatibleDatetime", 1, 86400, 1, 200, 7, true, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Too Many Form Keys", "ALL", "formKeys", 1, 1, 1, 200, 7, true, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("Postgres WAL Backlog", "ALL", "postgresWal", 10, 1, 1, 200, 7, false, false), true);
            monitorService.saveMonitor(Monitor.createSystemMonitor("JVM Out of Memory Monitor", "ALL", "jvmOutOfMemoryMonitor", 1, 86400, 1, 300, 7, false, false), true);

            
            // Runs after the saves and removes monitors stored under these three ids.
            monitorService.deleteMonitor("SystemLogMonitor");
            monitorService.deleteMonitor("SystemBatchErrorMonitor");
            monitorService.deleteMonitor("SystemOfflineNodeMonitor");

        }
        
        // Fetched outside the role block because the user-settings step below also uses it.
        IConsoleUserService consoleUserService = symmetricEngine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
        // Roles are created only when console_role was absent before the upgrade, so upgrading a
        // schema that already had the table writes no roles here.
        if (roleTable != null && parameterService.isRegistrationServer() && createConsoleRoles) {
            // The three lists are parallel: index i of each list describes one role, so ADMIN
            // pairs with the administration description and a null parent. To add a role, append
            // to all three lists in the same order, because the loop reads every list up to
            // roleId's size.
            List<String> roleDescription = new ArrayList<String>();
            List<String> roleId = new ArrayList<String>();
            List<String> parentRoleId = new ArrayList<String>();
            roleDescription.add("Built-in Administration Role");
            roleDescription.add("Built-in Write Role");
            roleDescription.add("Built-in Read Role");        
            roleId.add("ADMIN");
            roleId.add("WRITE");
            roleId.add("READ");
            parentRoleId.add(null);
            parentRoleId.add(null);
            parentRoleId.add(null);

            for (int i = 0; i < roleId.size(); i++) {
                ConsoleRole role = new ConsoleRole(roleId.get(i), roleDescription.get(i));
                role.setParentRoleId(parentRoleId.get(i));
                consoleUserService.save(role);
            }
        }
        
        // Not gated on the registration-server check or on any table lookup. Whenever
        // extract_request lacked extract_thread_id before the upgrade, every console user's
        // settings are loaded, given user.default.configure.screen = Details, and saved back,
        // which overwrites any earlier value for that key.
        if (upgradeUserSettings) {
            IProConsoleService proConsoleService = symmetricEngine.getExtensionService().getExtensionPoint(IProConsoleService.class);
            for (ConsoleUser user : consoleUserService.findConsoleUsers()) {
                String userId = user.getUserId();
                TypedProperties settings = proConsoleService.getSettings(userId);
                settings.setProperty("user.default.configure.screen", "Details");
                proConsoleService.saveSettings(settings, userId);
            }
        }
        
        // Always an empty string: the monitor, role and settings writes above go through services,
        // not returned SQL.
        return sb.toString();
    }

    /**
     * True only when the pre-upgrade model has no console_role table under the given prefix.
     * desiredModel is not consulted.
     */
    protected boolean isRoleTableMissing(String tablePrefix, Database currentModel, Database desiredModel) {
        Table roleTable = currentModel.findTable(TableConstants.getTableName(tablePrefix, "console_role"));
        if (roleTable == null) {
            return true;
        }
        return false;
    }

    /**
     * True only when extract_request exists but has no extract_thread_id column. If the table
     * itself is missing, the result is false, so a schema without extract_request never triggers
     * the settings update.
     */
    protected boolean isExtractThreadIdMissing(String tablePrefix, Database currentModel) {
        Table extractRequestTable = currentModel.findTable(TableConstants.getTableName(tablePrefix, "extract_request"));
        if (extractRequestTable != null) {
            if (extractRequestTable.findColumn("extract_thread_id") == null) {
                return true;
            }
        }
        return false;
    }
    
}
