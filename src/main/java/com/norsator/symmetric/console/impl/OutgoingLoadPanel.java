/*
 * Builds the outgoing initial load panel on top of AbstractLoadPanel, supplying outgoing data from
 * the engine's data service and a header that reports active against maximum loads.
 * createInfoLayout makes the label and link button that applyRefreshData later fills, so it must
 * run before any refresh with non-null data. The grid drops the source node column, relabels the
 * target column and fixes column order. Row actions open outgoing batches filtered by load id or a
 * LoadProgressView for one status.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.util.Arrays;
import java.util.List;

import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TableReloadStatus;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class OutgoingLoadPanel extends AbstractLoadPanel {
    private static final long serialVersionUID = 1L;    
    protected Span infoLabel;
    protected Button cancelButton;

    public OutgoingLoadPanel(ConsoleController controller) {
        super(controller, "The following table shows outgoing initial load activity for nodes.  Select a load and press the cancel button if you need to cancel it.");
    }

    @Override
    protected boolean isAllTablesLoad() {
        return true;
    }

    @Override
    protected void applyRefreshData(RefreshData data) {
        // When data is null the label and button keep their last text, but the superclass still
        // receives the null data below.
        if (data != null) {
            infoLabel.setText("There are " + data.getActiveLoadCount() + " outgoing loads active out of a maximum of: ");
            cancelButton.setText(String.valueOf(data.getMaxLoadCount()));
            // With 3 active and a maximum of 3 the class is added; at 2 of 3 it is removed, so the
            // highlight never outlives the condition across refreshes.
            if (data.getActiveLoadCount() >= data.getMaxLoadCount()) {
                infoLabel.addClassName("successGreen");
            } else {
                infoLabel.removeClassName("successGreen");
            }            
        }
        // Runs after the header is updated and whether or not data is null.
        super.applyRefreshData(data);
    }
    
    @Override
    protected HorizontalLayout createInfoLayout() {
        HorizontalLayout infoLayout = new HorizontalLayout();
        infoLayout.setSpacing(false);
        
        infoLabel = new Span();
        infoLabel.getStyle().set("margin-right", "8px");
        infoLayout.add(infoLabel);
        infoLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, infoLabel);

        // Starts with empty text; applyRefreshData replaces it with the maximum load count.
        cancelButton = ButtonFactory.createLinkButton("");
        // The small negative bottom margin lines the link text up with the label beside it.
        cancelButton.getStyle().set("margin-bottom", "-2px");
        cancelButton.addThemeVariants(ButtonVariant.LUMO_SMALL);
        cancelButton.addClickListener(event -> {
            openThreadCountPopup();
        });
        infoLayout.add(cancelButton);
        
        return infoLayout;
    }
    
    @Override
    protected void addExtraColumns() {
        // Outgoing loads show only the target side, so the source node column is removed before
        // the target header is renamed.
        loadGrid.removeColumnByKey("sourceNodeId");
        loadGrid.getColumnByKey("targetNodeId").setHeader("Target Node");
    }
    
    @Override
    protected void configureGrid() {
        // Lists every column key left after the source node column is removed, in display order
        // from details to percent batch.
        loadGrid.setColumnOrder(Arrays.asList(
                loadGrid.getColumnByKey("details"),
                loadGrid.getColumnByKey("load"),
                loadGrid.getColumnByKey("targetNodeId"),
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
        // The source node id is not used here; the view is filtered only by the load id, as in
        // "loadId=42".
        controller.goToView(controller.getMessage("Manage"), controller.getMessage("Outgoing Batches"), "loadId=" + loadId);        
    }
    
    @Override
    protected List<TableReloadStatus> getAllLoads() {
        return controller.getSymmetricEngine().getDataService().getOutgoingTableReloadStatus();
    }
    
    @Override
    protected List<TableReloadStatus> getActiveLoads() {
        return controller.getSymmetricEngine().getDataService().getActiveOutgoingTableReloadStatus();
    }
    
    @Override
    protected List<TableReloadRequest> getPendingRequests() {
        // Pending requests are looked up by this engine's own node id.
        return controller.getSymmetricEngine().getDataService().getTableReloadRequestToProcess(controller.getSymmetricEngine().getNodeId());
    }
    
    @Override
    protected LoadProgressView createLoadDetail(TableReloadStatus status) {
        return new LoadProgressView(controller, status);
    }
    
    @Override
    protected String getPrivilege() {
        // Privilege name returned to the superclass under the cancel name used for outgoing loads.
        return "Cancel Outgoing Load";
    }

    @Override
    public String getTitleKey() {
        return "Outgoing Loads";
    }        
    
    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_outgoing_loads";
    }     
}
