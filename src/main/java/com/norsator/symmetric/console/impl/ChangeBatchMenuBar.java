/*
 * Builds a single dropdown menu of batch actions (ignore, clear, send schema, resend) whose
 * entries depend on the batch direction and on the console user's privileges. The constructor
 * picks privilege ids for outgoing or incoming batches, adds each requested entry only when the
 * user can read or write that privilege, and records a hidden flag per entry. It then disables
 * read-only entries and gives them a tooltip naming the role. Callers invoke updateItemStates as
 * the batch selection changes, and allItemsHidden reports whether no action entry was added.
 * sendTableSchema sends the schema for outgoing batches in a worker dialog and reports the outcome
 * in notifications.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.notification.Notification;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.IDataService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class ChangeBatchMenuBar extends MenuBar {
    private static final long serialVersionUID = 1L;

    protected ConsoleController controller;

    protected ComponentEventListener<ClickEvent<MenuItem>> clickListener;

    /**
     * Top-level entry whose submenu holds every action; the action items below stay null when not
     * added, so code checks the matching hidden flag before using one.
     */
    protected MenuItem changeItem;

    protected MenuItem ignoreRowItem;

    protected MenuItem ignoreBatchItem;

    protected MenuItem clearErrorItem;

    protected MenuItem clearStagingItem;

    protected MenuItem clearTableCacheItem;
    
    protected MenuItem sendSchemaItem;
    
    protected MenuItem clearIncomingBatchItem;
    
    protected MenuItem resendBatchItem;
    
    /**
     * Privilege ids picked in the constructor by direction; each decides whether its item is
     * added, and its write access decides whether the item is enabled.
     */
    protected String ignoreRowPrivilege;

    protected String ignoreBatchPrivilege;

    protected String clearErrorPrivilege;

    protected String clearStagingPrivilege;

    protected String clearTableCachePrivilege;

    /**
     * Each hidden flag is true when the matching item is null, either because the caller did not
     * ask for it or because the user has neither read nor write on its privilege; all are set
     * once, in the constructor.
     */
    protected boolean ignoreRowHidden;
    
    protected boolean ignoreBatchHidden;

    protected boolean clearErrorHidden;

    protected boolean clearStagingHidden;

    protected boolean clearTableCacheHidden;
    
    protected boolean sendSchemaHidden;
    
    protected boolean clearIncomingBatchHidden;
    
    protected boolean resendBatchHidden;
    
    public ChangeBatchMenuBar(ConsoleController controller, ComponentEventListener<ClickEvent<MenuItem>> clickListener, boolean outgoing,
            boolean showIgnoreRow, boolean showSendSchema, boolean showResend) {
        // Uses "Change" as the top-level label.
        this(controller, clickListener, "Change", outgoing, showIgnoreRow, showSendSchema, showResend);
    }

    public ChangeBatchMenuBar(ConsoleController controller, ComponentEventListener<ClickEvent<MenuItem>> clickListener, String label, boolean outgoing,
            boolean showIgnoreRow, boolean showSendSchema, boolean showResend) {
        this.controller = controller;
        this.clickListener = clickListener;
        getStyle().set("margin-bottom", "2px");
        changeItem = addItem(label);
        changeItem.add(ButtonFactory.getDropdownIcon());

        // Outgoing and incoming batches use separate privilege ids for the same five actions, so
        // an incoming bar checks "Ignore Incoming Batch" where an outgoing one checks "Ignore
        // Outgoing Batch".
        if (outgoing) {
            ignoreRowPrivilege = "Ignore Row";
            ignoreBatchPrivilege = "Ignore Outgoing Batch";
            clearErrorPrivilege = "Clear Outgoing Batch Error";
            clearStagingPrivilege = "Clear Outgoing Staging";
            clearTableCachePrivilege = "Clear Outgoing Table Cache";
        } else {
            ignoreRowPrivilege = "Ignore Incoming Row";
            ignoreBatchPrivilege = "Ignore Incoming Batch";
            clearErrorPrivilege = "Clear Incoming Batch Error";
            clearStagingPrivilege = "Clear Incoming Staging";
            clearTableCachePrivilege = "Clear Incoming Table Cache";
        }
        
        SubMenu changeSubMenu = changeItem.getSubMenu();
        
        // Ignore Row is added only on request; otherwise ignoreRowItem stays null and its flag
        // comes out true.
        if (showIgnoreRow) {
            ignoreRowItem = addMenuItemIfVisible(changeSubMenu, ignoreRowPrivilege, "Ignore Row");
        }
        ignoreRowHidden = ignoreRowItem == null;        
        
        ignoreBatchItem = addMenuItemIfVisible(changeSubMenu, ignoreBatchPrivilege, "Ignore Batch");
        ignoreBatchHidden = ignoreBatchItem == null;

        clearErrorItem = addMenuItemIfVisible(changeSubMenu, clearErrorPrivilege, "Clear Error");
        clearErrorHidden = clearErrorItem == null;
        
        clearStagingItem = addMenuItemIfVisible(changeSubMenu, clearStagingPrivilege, "Clear Staging");
        clearStagingHidden = clearStagingItem == null;
        
        clearTableCacheItem = addMenuItemIfVisible(changeSubMenu, clearTableCachePrivilege, "Clear Table Cache");
        clearTableCacheHidden = clearTableCacheItem == null;
        
        // Send schema and resend exist only for outgoing batches and Clear Batch only for incoming
        // ones, so on an outgoing bar clearIncomingBatchHidden is always true, and on an incoming
        // bar the other two flags are.
        if (outgoing) {
            if (showSendSchema) {
                sendSchemaItem = addMenuItemIfVisible(changeSubMenu, "Send Table Schema", "Send Table Schema");
            }
            if (showResend) {                
                resendBatchItem = addMenuItemIfVisible(changeSubMenu, "Resend Batch as Reload", "Resend Batch As Reload");
            }
        } else {            
            clearIncomingBatchItem = addMenuItemIfVisible(changeSubMenu, "Clear Incoming Batch", "Clear Batch");            
        }
        // These flags are derived after the branches because each item may have stayed null along
        // either path.
        sendSchemaHidden = sendSchemaItem == null;
        clearIncomingBatchHidden = clearIncomingBatchItem == null;
        resendBatchHidden = resendBatchItem == null;

        // Sets the initial enabled state before any selection is known: entries the user can only
        // read are shown disabled with the role tooltip.
        applyPrivilegeState(ignoreRowHidden, ignoreRowPrivilege, ignoreRowItem);
        applyPrivilegeState(ignoreBatchHidden, ignoreBatchPrivilege, ignoreBatchItem);
        applyPrivilegeState(clearErrorHidden, clearErrorPrivilege, clearErrorItem);
        applyPrivilegeState(clearStagingHidden, clearStagingPrivilege, clearStagingItem);
        applyPrivilegeState(clearTableCacheHidden, clearTableCachePrivilege, clearTableCacheItem);
        applyPrivilegeState(sendSchemaHidden, "Send Table Schema", sendSchemaItem);
        applyPrivilegeState(clearIncomingBatchHidden, "Clear Incoming Batch", clearIncomingBatchItem);
        applyPrivilegeState(resendBatchHidden, "Resend Batch as Reload", resendBatchItem);
    }
    
    /**
     * An entry is hidden only when the user has neither write nor read on privilegeId; a read-only
     * user still gets the item, which applyPrivilegeState then disables. Returns null when hidden,
     * and the caller derives the hidden flag from that null.
     */
    protected MenuItem addMenuItemIfVisible(SubMenu changeSubMenu, String privilegeId, String text) {
        boolean isHidden = !controller.getConsoleUser().hasPrivilegeWrite(privilegeId)
                && !controller.getConsoleUser().hasPrivilegeRead(privilegeId);
        MenuItem menuItem = isHidden ? null : changeSubMenu.addItem(text, clickListener);
        return menuItem;
    }
    
    /**
     * Relies on menuItem being non-null whenever isHidden is false, which holds because the
     * constructor computes each flag from the item's nullness.
     */
    protected void applyPrivilegeState(boolean isHidden, String privilegeId, MenuItem menuItem) {
        if (!isHidden) {
            if (controller.getConsoleUser().hasPrivilegeWrite(privilegeId)) {
                menuItem.setEnabled(true);
            } else {
                menuItem.setEnabled(false);
                menuItem.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.",
                                controller.getConsoleUser().getRole()));
            }
        }
    }
    
    /**
     * The two sets carry the outcome from sendSchemas to showResult, since sendSchemas itself
     * returns null.
     */
    public void sendTableSchema(Collection<OutgoingBatch> batches) {
        new WorkerDialog<Void>(controller.getMessage("Sending table schema..."), new WorkerDialog.Worker<Void>() {
            // Held per dialog; sentTables merges table names across batches, so a table found in
            // two batches is reported once.
            private Set<String> sentTables = new HashSet<>();
            private Set<String> failedBatchIds = new HashSet<>();
            
            public Void sendSchemas() {
                ISymmetricEngine engine = controller.getSymmetricEngine();
                IDataService dataService = engine.getDataService();
                String userId = controller.getConsoleUser().getUserId();
                String nodeId = engine.getNodeId();
                for (OutgoingBatch batch : batches) {
                    // A non-empty result gives the tables whose create events were inserted; an
                    // empty one counts the batch as failed, matching the missing capture history
                    // message shown later.
                    Set<TriggerHistory> triggerHistorySet = dataService.insertCreateEventsForOutgoingBatchInError(batch, userId);
                    if (!triggerHistorySet.isEmpty()) {
                        // Logs one console event per successful batch, listing its tables
                        // comma-separated, with this engine's node id passed twice and the batch's
                        // node id third.
                        controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Send table schema",
                                nodeId, nodeId, batch.getNodeId(), triggerHistorySet.stream().map(h -> h.getFullyQualifiedSourceTableName())
                                .collect(Collectors.joining(", "))));
                        sentTables.addAll(triggerHistorySet.stream().map(h -> h.getFullyQualifiedSourceTableName())
                                .collect(Collectors.toSet()));
                    } else {
                        failedBatchIds.add(batch.getNodeBatchId());
                    }
                }
                return null;
            }
            
            public void showResult(Void data) {
                // Example: batch A yields tables t1 and t2 and batch B yields nothing, so
                // failedBatchIds holds B's id and sentTables holds t1 and t2; the failure notice
                // shows first and the success notice follows when it closes. With no batches both
                // sets are empty and nothing is shown.
                if (!failedBatchIds.isEmpty()) {
                    Notification notification = CommonUiUtils.notify(controller.getMessage(
                            "Could not send the schema for the following batch ID(s) because the capture history for the source table(s) could not be found: %s",
                            StringUtils.join(failedBatchIds, ", ")));
                    if (!sentTables.isEmpty()) {
                        // Report the successful tables once the failure notification closes
                        notification.addOpenedChangeListener(this::onOpenedChanged);
                    }
                } else if (!sentTables.isEmpty()) {
                    // Only successes, so they are reported at once.
                    CommonUiUtils.notify(controller.getMessage("Successfully sent the schema for the following table(s): %s",
                            StringUtils.join(sentTables, ", ")));
                }
            }

            @Override
            public void doUI(Void data) {
                showResult(data);
            }

            @Override
            public Void doWork() {
                return sendSchemas();
            }
            
            // The listener fires on both open and close; only the close (isOpened false) shows the
            // success list, so it appears after the failure notice goes away.
            private void onOpenedChanged(Notification.OpenedChangeEvent event) {
                if (!event.isOpened()) {
                    CommonUiUtils.notify(controller.getMessage("Successfully sent the schema for the following table(s): %s",
                            StringUtils.join(sentTables, ", ")));
                }
            }
            
        }, controller.getBackgroundRefresherService()).show();
    }
    
    /**
     * Re-evaluates enabled state for the current selection, checking write privilege again on each
     * call. Example: with batchesSelected false, Ignore Batch and the clear entries are disabled
     * whatever canIgnore and canClear say, while Send Table Schema still follows
     * canSendReceiveSchema alone.
     */
    public void updateItemStates(boolean batchesSelected, boolean foundNonERBatch, boolean canIgnoreRow, boolean canIgnore, boolean canClear,
            boolean canSendReceiveSchema, boolean canResend) {
        // With no selection, the caller's ignore and clear flags are overridden.
        if (!batchesSelected) {
            canClear = false;
            canIgnore = false;
        }
        // Ignore Row also needs foundNonERBatch to be false, canIgnoreRow and write privilege; no
        // tooltip is set or removed for it here.
        if (!ignoreRowHidden) {
            ignoreRowItem.setEnabled(batchesSelected &&
                    !foundNonERBatch && canIgnoreRow &&
                            controller.getConsoleUser().hasPrivilegeWrite(ignoreRowPrivilege));
        }
        if (!ignoreBatchHidden) {
            // With write access, any role tooltip set earlier by applyPrivilegeState or a previous
            // call is removed; without it the item stays disabled and the tooltip is set again.
            if (controller.getConsoleUser().hasPrivilegeWrite(ignoreBatchPrivilege)) {
                ignoreBatchItem.setEnabled(canIgnore);
                ignoreBatchItem.getElement().removeAttribute("title");
            } else {
                ignoreBatchItem.setEnabled(false);
                ignoreBatchItem.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.",
                                controller.getConsoleUser().getRole()));
            }
        }
        if (!clearErrorHidden) {
            if (controller.getConsoleUser().hasPrivilegeWrite(clearErrorPrivilege)) {
                clearErrorItem.setEnabled(canClear);
                clearErrorItem.getElement().removeAttribute("title");
            } else {
                clearErrorItem.setEnabled(false);
                clearErrorItem.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.",
                                controller.getConsoleUser().getRole()));
            }
        }
        if (!clearStagingHidden) {
            if (controller.getConsoleUser().hasPrivilegeWrite(clearStagingPrivilege)) {
                clearStagingItem.setEnabled(canClear);
                clearStagingItem.getElement().removeAttribute("title");
            } else {
                clearStagingItem.setEnabled(false);
                clearStagingItem.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.",
                                controller.getConsoleUser().getRole()));
            }
        }
        if (!sendSchemaHidden) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Send Table Schema")) {
                sendSchemaItem.setEnabled(canSendReceiveSchema);
                sendSchemaItem.getElement().removeAttribute("title");
            } else {
                sendSchemaItem.setEnabled(false);
                sendSchemaItem.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.",
                                controller.getConsoleUser().getRole()));
            }
        }
        if (!clearIncomingBatchHidden) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Clear Incoming Batch")) {
                clearIncomingBatchItem.setEnabled(canClear);
                clearIncomingBatchItem.getElement().removeAttribute("title");
            } else {
                clearIncomingBatchItem.setEnabled(false);
                clearIncomingBatchItem.getElement().setAttribute("title",
                        String.format("Your role '%s' does not have the privileges needed for this action.",
                                controller.getConsoleUser().getRole()));
            }
        }
        // Resend needs a selection, canResend and write privilege; as with Ignore Row, no tooltip
        // is managed here.
        if (!resendBatchHidden) {
            resendBatchItem.setEnabled(batchesSelected && canResend && controller.getConsoleUser().hasPrivilegeWrite("Resend Batch as Reload"));
        }
    }

    /**
     * True only when no action item was added, for instance for a user with neither read nor write
     * on any of the privileges checked, so the bar offers nothing.
     */
    public boolean allItemsHidden() {
        return ignoreRowHidden && ignoreBatchHidden && clearErrorHidden && clearStagingHidden && clearTableCacheHidden && sendSchemaHidden &&
                clearIncomingBatchHidden && resendBatchHidden;
    }
}
