/*
 * Configures the shared load panel for initial loads arriving at this node. Each override either
 * supplies data from the engine's data service or adjusts the shared grid. The data overrides
 * return all incoming reload statuses, the active ones, and the pending reload requests whose
 * target is this node's id. The grid overrides drop the target column, relabel the source column
 * and fix the column order. Selecting a load opens its incoming batches.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.util.Arrays;
import java.util.List;

import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TableReloadStatus;

import com.norsator.symmetric.console.ui.common.ConsoleController;

public class IncomingLoadsPanel extends AbstractLoadPanel {

    private static final long serialVersionUID = 1L;

    public IncomingLoadsPanel(ConsoleController controller) {
        super(controller, "The following table shows incoming initial load activity for nodes.  " +
                "Select a load and press the cancel button if you need to cancel it.");
        
    }

    @Override
    protected HorizontalLayout createInfoLayout() {
        return null;
    }

    @Override
    protected boolean isAllTablesLoad() {
        return false;
    }

    @Override
    protected void addExtraColumns() {
        // Pending requests are fetched by this node as target, so the target column is dropped and
        // only the source node is shown.
        loadGrid.removeColumnByKey("targetNodeId");
        loadGrid.getColumnByKey("sourceNodeId").setHeader("Source Node");
    }

    @Override
    protected void configureGrid() {
        // The order lists sourceNodeId but not targetNodeId, because addExtraColumns removes that
        // column.
        loadGrid.setColumnOrder(Arrays.asList(
                loadGrid.getColumnByKey("details"),
                loadGrid.getColumnByKey("load"),
                loadGrid.getColumnByKey("sourceNodeId"),
                loadGrid.getColumnByKey("tables"),
                loadGrid.getColumnByKey("rows"),
                loadGrid.getColumnByKey("progress"),
                loadGrid.getColumnByKey("batches"),
                loadGrid.getColumnByKey("startTime"),
                loadGrid.getColumnByKey("duration"),
                loadGrid.getColumnByKey("fullLoad"),
                loadGrid.getColumnByKey("percentBatch")));
    }

    @Override
    protected void showLoadBatches(int loadId, String sourceNodeId) {
        // The load and node go to the view as key=value strings, so load 7 from node "A" passes
        // "loadId=7" and "nodeId=A".
        controller.goToView(controller.getMessage("Manage"), controller.getMessage("Incoming Batches"),
                "loadId=" + loadId, "nodeId=" + sourceNodeId);
    }

    @Override
    protected List<TableReloadStatus> getAllLoads() {
        return controller.getSymmetricEngine().getDataService().getIncomingTableReloadStatus();
    }

    @Override
    protected List<TableReloadStatus> getActiveLoads() {
        return controller.getSymmetricEngine().getDataService().getActiveIncomingTableReloadStatus();
    }

    @Override
    protected List<TableReloadRequest> getPendingRequests() {
        return controller.getSymmetricEngine().getDataService().getTableReloadRequestToProcessByTarget(
                controller.getSymmetricEngine().getNodeId());
    }

    @Override
    protected LoadProgressView createLoadDetail(TableReloadStatus status) {
        return new TableReloadPanel(controller, status);
    }

    @Override
    protected String getPrivilege() {
        // Returned as the privilege name that covers cancelling a load from this panel.
        return "Cancel Incoming Load";
    }

    @Override
    public String getTitleKey() {
        return "Incoming Loads";
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_incoming_loads";
    }
}
