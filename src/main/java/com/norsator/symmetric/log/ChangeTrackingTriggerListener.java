/*
 * Enables SQL Server change tracking as triggers are created for tables, and disables it for a
 * table when its trigger is inactivated, issuing each statement through the target platform's SQL
 * template. Creation works in three steps, each guarded by a catalog query: snapshot isolation on
 * the database when the mssql.use.snapshot.isolation parameter is set, then change tracking on the
 * database, then change tracking on the table. Tables whose name starts with the engine's table
 * prefix are passed over on both paths. The catalog falls back to the platform's default catalog
 * when the history has none. The other listener callbacks do nothing.
 */
package com.norsator.symmetric.log;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.config.ITriggerCreationListener;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.IParameterService;

public class ChangeTrackingTriggerListener implements ITriggerCreationListener {

    protected IDatabasePlatform platform;
    protected IParameterService parameterService;
    protected ISqlTemplate sqlTemplate;
    protected String tablePrefix;

    /**
     * All four fields are filled from the engine once here; the SQL template comes from the target
     * dialect's platform, so every statement runs against that database.
     */
    public ChangeTrackingTriggerListener(ISymmetricEngine engine) {
        platform = engine.getTargetDialect().getPlatform();
        sqlTemplate = platform.getSqlTemplate();
        tablePrefix = engine.getTablePrefix();
        parameterService = engine.getSymmetricDialect().getParameterService();
    }

    @Override
    public void syncTriggersStarted() {        
    }

    @Override
    public void triggerCreated(int triggersToSync, int triggersSynced,
            Trigger trigger, TriggerHistory history) {
        // Tables with the engine's own prefix are skipped before any query runs, so no database or
        // table setting is changed for them.
        if (isSymmetricTable(history)) {
            return;           
        }
        
        // The parameter defaults to false, so snapshot isolation is switched on only when it is
        // set. isSnapshotIsolationEnabled answers true when its query fails, which also skips the
        // alter.
        if (!isSnapshotIsolationEnabled(history) 
                && parameterService.is("mssql.use.snapshot.isolation", false)) {
            sqlTemplate.update("alter database \"" +
                    getCatalogName(history) +
                    "\" set ALLOW_SNAPSHOT_ISOLATION ON");
        }
        
        // Database-level change tracking has to be on before a table can enable it, so this step
        // comes before the table step. A failing check counts as enabled and skips it. Changes are
        // retained for two days with automatic cleanup.
        if (!isChangeTrackingEnabledForDatabase(history)) {
            sqlTemplate.update("alter database \"" +
                    getCatalogName(history) +
                    "\" set change_tracking = on (change_retention = 2 days, auto_cleanup = on)");
        }
        
        // Unlike the two database checks, this check has no catch, so a failing query propagates
        // out of triggerCreated.
        if (!isChangeTrackingEnabledForTable(history)) {
            sqlTemplate.update("alter table " +
                    getQualifiedTableName(history) +
                    " enable change_tracking");
        }
    }

    @Override
    public void triggerChecked(int triggersToSync, int triggersSynced) {        
    }

    @Override
    public void triggerFailed(int triggersToSync, int triggersSynced,
            Trigger trigger, Exception ex) {        
    }

    @Override
    public void triggerInactivated(int triggersToSync, int triggersSynced,
            Trigger trigger, TriggerHistory oldHistory) {
        if (isSymmetricTable(oldHistory)) {
            return;           
        }
     
        // The table is disabled only when the catalog query finds it tracked, so inactivating a
        // trigger on an untracked table issues no statement.
        if (isChangeTrackingEnabledForTable(oldHistory)) {
            sqlTemplate.update("alter table " +
                    getQualifiedTableName(oldHistory) +
                " disable change_tracking");
        }
    }

    @Override
    public void tableDoesNotExist(int triggersToSync, int triggersSynced,
            Trigger trigger) {        
    }

    @Override
    public void syncTriggersEnded() {        
    }
    
    /**
     * Counts databases of this name whose snapshot isolation state is ON. Any exception is read as
     * enabled.
     */
    protected boolean isSnapshotIsolationEnabled(TriggerHistory history) {
        String catalog = history.getSourceCatalogName();
        if (StringUtils.isEmpty(catalog)) {
            catalog = platform.getDefaultCatalog();
        }

        try {
            return sqlTemplate.queryForInt(
                    "select count(*) from sys.databases where name = ? and snapshot_isolation_state_desc = 'ON'",
                    catalog) > 0;
        } catch (Exception e) {
            return true;
        }
    }

    protected boolean isChangeTrackingEnabledForDatabase(TriggerHistory history) {
        String catalog = history.getSourceCatalogName();
        if (StringUtils.isEmpty(catalog)) {
            catalog = platform.getDefaultCatalog();
        }
        
        try {
            return sqlTemplate.queryForInt(
                    "select count(*) from sys.change_tracking_databases t inner join " +
                    "sys.databases d on d.database_id = t.database_id where d.name = ?", catalog) > 0;
        } catch (Exception e) {
            return true;
        }
    }
    
    /**
     * object_id(?) resolves the quoted qualified name, and the catalog prefix scopes
     * sys.change_tracking_tables to that database, as in "db".sys.change_tracking_tables.
     */
    protected boolean isChangeTrackingEnabledForTable(TriggerHistory history) {
        return sqlTemplate.queryForInt(
                "select count(*) from " +
                        getQuotedCatalogPrefix(history) +
                "sys.change_tracking_tables where object_id = object_id(?)", 
                getQualifiedTableName(history)) > 0;
    }
    
    protected String getCatalogName(TriggerHistory history) {
        String dbName = history.getSourceCatalogName();
        if (StringUtils.isEmpty(dbName)) {
            dbName = platform.getDefaultCatalog();
        }
        return dbName;
    }

    /**
     * Yields a quoted catalog name followed by a dot on both branches, falling back to the
     * platform default catalog when the history has no source catalog.
     */
    protected String getQuotedCatalogPrefix(TriggerHistory history) {
        String catalog = "";
        if (StringUtils.isNotEmpty(history.getSourceCatalogName())) {
            catalog = "\"" + history.getSourceCatalogName() + "\".";
        } else {
            catalog = "\"" + platform.getDefaultCatalog() + "\".";
        }
        return catalog;
    }
    
    /**
     * Each part is quoted with double quotes and the parts are joined with dots; the source
     * catalog is passed as it is stored in the history.
     */
    protected String getQualifiedTableName(TriggerHistory history) {
        return Table.getFullyQualifiedTableName(history.getSourceCatalogName(),
                history.getSourceSchemaName(), history.getSourceTableName(), "\"",
            ".", ".");
    }
    
    /**
     * A null history gives false. The table name is lower-cased before the prefix test, while the
     * prefix is compared as stored.
     */
    public boolean isSymmetricTable(TriggerHistory history) {
        return history != null && history.getSourceTableName().toLowerCase().startsWith(tablePrefix);
    }    
}
