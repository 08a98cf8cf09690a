/*
 * Rebuilds capture triggers as a worker task: doWork makes the engine calls and records a console
 * event, then doUI reports a lock failure from the state doWork left behind. With a trigger
 * history collection it syncs each source table in turn and reports progress to the registered
 * trigger-creation listeners; without one it syncs by targetExternalId, or everything, forcing a
 * rebuild when force is set. lockNotAcquired and lock carry the result from doWork to doUI, so
 * doUI must run after doWork.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.vaadin.flow.component.UI;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.config.ITriggerCreationListener;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerHistory;

public class SyncTriggersTask implements WorkerDialog.Worker<Object> {

    ConsoleController controller;

    UI ui;

    Collection<TriggerHistory> triggerHists;

    String targetExternalId;

    boolean force;
    
    /**
     * Changes only the wording of the recorded event, not which tables are synced.
     */
    boolean rebuildAll;

    /**
     * Set when a sync call returns false; doUI then shows a notice built from lock.
     */
    boolean lockNotAcquired;

    Lock lock;

    public SyncTriggersTask(ConsoleController controller, UI ui, Collection<TriggerHistory> triggerHists, String targetExternalId, boolean force, boolean rebuildAll) {
        this.controller = controller;
        this.ui = ui;
        this.triggerHists = triggerHists;
        this.targetExternalId = targetExternalId;
        this.force = force;
        this.rebuildAll = rebuildAll;
    }

    @Override
    public Object doWork() {
        final ISymmetricEngine engine = controller.getSymmetricEngine();
        String engineName = engine.getEngineName();
        // Default event text; it is replaced only when per-table syncing completes with rebuildAll
        // set.
        String event  = "Reconfigure table for capture";

        if (triggerHists != null) {
            int histCount = 0;
            List<ITriggerCreationListener> listenerList = controller.getSymmetricEngine().getExtensionService().getExtensionPointList(ITriggerCreationListener.class);
            // Listeners are called only while the controller still returns the engine captured at
            // the start, a check repeated before each notification.
            if (engineName != null && engineName.equals(controller.getSymmetricEngine().getEngineName())) {
                for (ITriggerCreationListener l : listenerList) {
                    l.syncTriggersStarted();
                }
            }
            
            for (TriggerHistory triggerHist : triggerHists) {
                // histCount is incremented before the sync so triggerChecked gets 1-based
                // progress, e.g. (3,1), (3,2), (3,3) for three tables.
                histCount++;
                Table dbTable = new Table(triggerHist.getSourceCatalogName(), triggerHist.getSourceSchemaName(), triggerHist.getSourceTableName());
                // A false return means the lock was not obtained. The loop stops at this table,
                // later tables are skipped, syncTriggersEnded is still sent and no console event
                // is recorded.
                if (!engine.getTriggerRouterService().syncTriggers(dbTable, force)) {
                    lockNotAcquired = true;
                    // The current SyncTriggers lock is kept for the doUI notice; Map.get gives
                    // null if no such entry exists.
                    lock = controller.getSymmetricEngine().getClusterService().findLocks().get("SyncTriggers");
                    if (engineName != null && engineName.equals(controller.getSymmetricEngine().getEngineName())) {
                        for (ITriggerCreationListener l : listenerList) {
                            l.syncTriggersEnded();
                        }
                    }
                    return null;
                }
                if (engineName != null && engineName.equals(controller.getSymmetricEngine().getEngineName())) {
                    for (ITriggerCreationListener l : listenerList) {
                        l.triggerChecked(triggerHists.size(),histCount);
                    }
                }
            }
            if (engineName != null && engineName.equals(controller.getSymmetricEngine().getEngineName())) {
                for (ITriggerCreationListener l : listenerList) {
                    l.syncTriggersEnded();
                }
            }
            if (rebuildAll) {
                event = "Reconfigure all tables for capture";
            }
        } else {
            // A non-blank target external id takes precedence over the force-only path; force is
            // still passed along to it.
            if (StringUtils.isNotBlank(targetExternalId)) {
                lockNotAcquired = !engine.getTriggerRouterService().syncTriggers(targetExternalId, force);
            } else {
                if (force) {
                    lockNotAcquired = !engine.forceTriggerRebuild();
                } else {
                    lockNotAcquired = !engine.syncTriggers();
                }
            }
            if (lockNotAcquired) {
                lock = controller.getSymmetricEngine().getClusterService().findLocks().get("SyncTriggers");
            }
        }
        // Reached on every path except a per-table lock failure, so the event is logged even when
        // a targeted or whole-engine sync could not get the lock; both node ids are the local
        // identity.
        Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
        // Details read e.g. "forced=true" or "forced=false, targetExternalId=abc".
        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), event, identity.getNodeId(), identity.getNodeId(),
                null, "forced=" + force
                        + (StringUtils.isBlank(targetExternalId) ? "" : ", targetExternalId=" + targetExternalId)));
        return null;
    }

    @Override
    public void doUI(Object data) {
        // Nothing is shown when every sync succeeded.
        if (lockNotAcquired) {
            ButtonFactory.notifySyncTriggersLockNotAcquired(lock);
        }
    }
}
