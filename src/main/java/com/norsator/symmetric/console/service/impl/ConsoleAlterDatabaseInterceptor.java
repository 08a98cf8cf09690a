/*
 * Rewrites the list of schema changes detected for an upgrade so that a console_user column named
 * role becomes user_role without losing data. When both the drop of role and the add of user_role
 * show up, they are pulled out of the list and appended again in the order add, copy values, drop.
 * Before the add is appended, the insert, update and delete triggers on that table are removed.
 * The engine must be set before intercept runs, because trigger removal uses it.
 */
package com.norsator.symmetric.console.service.impl;

import java.util.Iterator;
import java.util.List;

import org.norsator.db.alter.AddColumnChange;
import org.norsator.db.alter.CopyColumnValueChange;
import org.norsator.db.alter.IModelChange;
import org.norsator.db.alter.RemoveColumnChange;
import org.norsator.db.model.Database;
import org.norsator.db.platform.IAlterDatabaseInterceptor;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsoleAlterDatabaseInterceptor implements IAlterDatabaseInterceptor, IBuiltInExtensionPoint,
        ISymmetricEngineAware {
    private static final Logger log = LoggerFactory.getLogger(ConsoleAlterDatabaseInterceptor.class);
    ISymmetricEngine engine;

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }

    /**
     * Changes the caller's list in place and returns that same list.
     */
    public List<IModelChange> intercept(List<IModelChange> detectedChanges, Database currentModel,
            Database desiredModel) {
        checkForRoleColumnUpgrade(detectedChanges);
        return detectedChanges;
    }

    /**
     * Removal goes through the iterator, because removing from the list directly while iterating
     * it would throw ConcurrentModificationException. Table names are matched on a lower-case
     * suffix, so prefixed table names match too.
     */
    protected void checkForRoleColumnUpgrade(List<IModelChange> detectedChanges) {
        Iterator<IModelChange> it = detectedChanges.iterator();
        RemoveColumnChange roleRemovalChange = null;
        AddColumnChange roleUserAddChange = null;
        while (it.hasNext()) {
            IModelChange modelChange = it.next();
            if (modelChange instanceof RemoveColumnChange) {
                RemoveColumnChange removeColumnChange = (RemoveColumnChange) modelChange;
                if (removeColumnChange.getChangedTable().getName().toLowerCase().endsWith("console_user")) {
                    if (removeColumnChange.getColumn().getName().equalsIgnoreCase("role")) {
                        roleRemovalChange = (RemoveColumnChange) modelChange;
                        it.remove();
                    }
                }
            }
            if (modelChange instanceof AddColumnChange) {
                AddColumnChange addColumnChange = (AddColumnChange) modelChange;
                if (addColumnChange.getChangedTable().getName().toLowerCase().endsWith("console_user")) {
                    if (addColumnChange.getNewColumn().getName().equalsIgnoreCase("user_role")) {
                        roleUserAddChange = (AddColumnChange) modelChange;
                        it.remove();
                    }
                }
            }
        }

        // Trigger names are built from the upper-cased table prefix; a prefix of "sym" gives
        // "SYM_ON_I_FOR_SYM_CNSL_SR_SRVR". A failure is only logged, and the add change is still
        // re-appended.
        if (roleUserAddChange != null) {
            log.info("Detected role column rename to user_role");
            String tableName = roleUserAddChange.getChangedTable().getName();
            log.info("Removing triggers for the console user table for upgrade");
            try {
                String prefix = engine.getTablePrefix().toUpperCase();
                engine.getSymmetricDialect().removeTrigger(null, null, null,
                        prefix + "_ON_I_FOR_" + prefix + "_CNSL_SR_SRVR", tableName);
                engine.getSymmetricDialect().removeTrigger(null, null, null,
                        prefix + "_ON_U_FOR_" + prefix + "_CNSL_SR_SRVR", tableName);
                engine.getSymmetricDialect().removeTrigger(null, null, null,
                        prefix + "_ON_D_FOR_" + prefix + "_CNSL_SR_SRVR", tableName);
            } catch (Exception ex) {
                log.error("Error while trying to remove triggers for {}", tableName, ex);
            }
            detectedChanges.add(roleUserAddChange);
        }

        // The copy and the drop are appended after the add, so the new column exists before values
        // are copied into it and the old column is dropped last. When only the drop was found, it
        // stays out of the list and the role column is kept.
        if (roleRemovalChange != null && roleUserAddChange != null) {
            detectedChanges.add(new CopyColumnValueChange(roleUserAddChange.getChangedTable(),
                    roleRemovalChange.getColumn(), roleUserAddChange.getNewColumn()));
            detectedChanges.add(roleRemovalChange);
        }
    }
}
