/*
 * Handles a button click by queuing a reload of one table to a target node. It gets the table's
 * active trigger histories and looks up the target node. If any histories exist, it resets the
 * cached table model and inserts one create event per history, recorded under the current console
 * user's id.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;

import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.IDataService;

import com.norsator.symmetric.console.ui.common.ConsoleController;

public class TableReloadListener implements ComponentEventListener<ClickEvent<Button>> {

    private static final long serialVersionUID = 1L;

    String sourceNodeId;
    String targetNodeId;
    String tableName;
    ConsoleController controller;

    public TableReloadListener(ConsoleController controller, String sourceNodeId,
            String targetNodeId, String tableName) {
        this.sourceNodeId = sourceNodeId;
        this.targetNodeId = targetNodeId;
        this.tableName = tableName;
        this.controller = controller;
    }

    @Override
    public void onComponentEvent(ClickEvent<Button> event) {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        IDataService dataService = engine.getDataService();
        List<TriggerHistory> triggerHistories = engine.getTriggerRouterService()
                .getActiveTriggerHistories(tableName);
        Node targetNode = engine.getNodeService().findNode(targetNodeId, true);
        // With no active trigger history, nothing is inserted and the table model cache is left as
        // it is.
        if (triggerHistories.size() > 0) {
            engine.getDatabasePlatform().resetCachedTableModel();
            // The acting console user is passed as the creator of each create event.
            String createBy = controller.getConsoleUser().getUserId();
            for (TriggerHistory triggerHistory : triggerHistories) {
                dataService.insertCreateEvent(targetNode, triggerHistory, false, -1L, createBy, false,
                        false, false);
            }
        }
    }
}
