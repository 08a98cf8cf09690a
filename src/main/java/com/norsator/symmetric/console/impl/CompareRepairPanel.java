/*
 * Configures the shared compare panel for compare-and-repair: it includes all tables, trims and
 * reorders the grid columns, and takes its statuses from the compare service, looked up as an
 * engine extension point. findAllStatuses adds one pending row per source and target pair that
 * still has unprocessed, uncancelled requests, while findActiveStatuses returns only the service's
 * active statuses. Per-table details are shown in a CompareDetailsView built by
 * createTableStatusPanel.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.CompareStatus;
import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompareRepairPanel extends AbstractComparePanel {
    private static final long serialVersionUID = 1L;

    protected Span infoSpan;
    
    protected Button repairButton;

    public CompareRepairPanel(ConsoleController controller) {
        super(controller, "Compare, report, and repair data between one or more nodes.");
    }
    
    @Override
    protected HorizontalLayout createInfoLayout() {
        HorizontalLayout infoLayout = new HorizontalLayout();
        // Spacing is off, so the span's right margin alone sets the gap after it.
        infoLayout.setSpacing(false);        
        infoSpan = new Span();
        infoSpan.getStyle().set("margin-right", "8px");
        infoLayout.add(infoSpan);
        infoLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, infoSpan);
        return infoLayout;
    }
    
    @Override
    protected boolean shouldIncludeAllTables() {
        return true;
    }

    @Override
    protected void addColumns() {
        // Columns are looked up by key, so these keys must already exist in the grid built by the
        // base panel.
        compareGrid.removeColumnByKey("sourceNodeId");
        compareGrid.removeColumnByKey("compareId");
        compareGrid.removeColumnByKey("compareRequest");
        compareGrid.getColumnByKey("targetNodeId").setHeader("Target Node");        
        compareGrid.getColumnByKey("createTime").setHeader("Created");
    }

    @Override
    protected void configureGrid() {
        // Every key listed must name a column still present after addColumns has removed its
        // three.
        compareGrid.setColumnOrder(Arrays.asList(
                compareGrid.getColumnByKey("details"),
                compareGrid.getColumnByKey("id"),
                compareGrid.getColumnByKey("sourceNode"),
                compareGrid.getColumnByKey("targetNodeId"),
                compareGrid.getColumnByKey("tables"),
                compareGrid.getColumnByKey("progress"),
                compareGrid.getColumnByKey("startTime"),
                compareGrid.getColumnByKey("createTime"),
                compareGrid.getColumnByKey("duration")));        
    }

    @Override
    protected String getPanelTitle() {
        return "Compare and Repair";
    }

    @Override
    public String getTitleKey() {
        return "Compare and Repair";
    }
    
    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_compare_and_repair";
    }
    
    @Override
    protected List<CompareStatus> findAllStatuses() {
        ICompareService compareService = controller.getSymmetricEngine().getExtensionService().getExtensionPoint(ICompareService.class);
        List<CompareStatus> compareStatuses = compareService.findAllCompareStatuses();        
        List<CompareRequest> cr = compareService.findUnprocessedCompareRequests();
        // Group unprocessed requests by source and target node into pending statuses
        Map<String, CompareStatus> uniqRequests = new HashMap<>();
        // Example: uncancelled requests A to B for t1, A to B for ALL, and A to C for t2 give two
        // pending rows; A|B takes its times, updater and request from the first A to B request and
        // adds 1 to tablesRequested, and A|C also adds 1.
        for (CompareRequest c : cr) {
            if (!c.isCancelled()) {
                String key = c.getSourceNodeId() + "|" + c.getTargetNodeId();
                CompareStatus cs = uniqRequests.get(key);
                if (cs == null) {
                    cs = new CompareStatus();
                    cs.setCreateTime(c.getCreateTime());
                    cs.setLastUpdateBy(c.getLastUpdateBy());
                    cs.setLastUpdateTime(c.getLastUpdateTime());
                    cs.setSourceNodeId(c.getSourceNodeId());
                    cs.setTargetNodeId(c.getTargetNodeId());
                    cs.setCompareRequest(c);
                    uniqRequests.put(key, cs);
                    // Pending rows go after the service's statuses, in the order their first
                    // request appears.
                    compareStatuses.add(cs);
                }
                // A request with trigger id ALL can create the row but adds nothing to
                // tablesRequested.
                if (!c.getTriggerId().equals("ALL")) {
                    cs.setTablesRequested(cs.getTablesRequested() + 1);
                }
            }
        }
        return compareStatuses;
    }
    
    @Override
    protected List<CompareStatus> findActiveStatuses() {
        // Unlike findAllStatuses, this builds no pending rows from unprocessed requests.
        ICompareService compareService = controller.getSymmetricEngine().getExtensionService().getExtensionPoint(ICompareService.class);
        return compareService.findActiveCompareStatuses();
    }
    
    @Override
    protected CompareDetailsView createTableStatusPanel(List<CompareTableStatus> statuses, CompareStatus compareStatus, ICompareService cs) {
        return new CompareDetailsView(controller, compareStatus, statuses, cs);
    }
}
