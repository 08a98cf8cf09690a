/*
 * Shows outgoing batch summaries in the RQ, NE and ER statuses in a grid, with a message on how
 * many data rows are unrouted and what the router job is doing. setEngine fetches the unrouted
 * count, the summaries and the router job's process info into fields. reload builds the message
 * from those fields, then calls setEngine again and loads the fresh summaries into the grid. The
 * message therefore reflects the fetch before that call, while the grid reflects the new one.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.function.SerializableFunction;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.OutgoingBatchSummary;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.vaadin.ui.common.Label;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class UnsentBatchesPanel extends AbstractDashboardPanel {
    
    private static final long serialVersionUID = 1L;
    
    private Label messageLabel;
    
    private Grid<OutgoingBatchSummary> batchGrid;
    
    long unroutedDataCount;
    List<OutgoingBatchSummary> unsentBatches;
    ProcessInfo routerProcessInfo;
    
    public UnsentBatchesPanel(ConsoleController controller) {
        super("Unsent Batches", controller);
        setSizeFull();

        final String OLDEST_BATCH = controller.getMessage("Oldest Batch");
        
        // Creating the grid from the bean class adds a column per property; they are removed so
        // only the columns below exist, each with a key used for ordering.
        batchGrid = new Grid<OutgoingBatchSummary>(OutgoingBatchSummary.class);

        batchGrid.removeAllColumns();
        
        Grid.Column<OutgoingBatchSummary> oldestBatchColumn = batchGrid.addColumn((item) -> ButtonFactory.formatDate(controller, item.getOldestBatchCreateTime(), true));
        oldestBatchColumn.setKey("oldestBatch");
        oldestBatchColumn.setHeader(OLDEST_BATCH);

        // Resolves the external id through the engine's node service each time a cell is rendered;
        // the column starts hidden.
        Grid.Column<OutgoingBatchSummary> externalIdColumn = batchGrid.addColumn((item) -> controller.getSymmetricEngine()
                .getNodeService().getExternalId(item.getNodeId()));
        externalIdColumn.setKey("externalId");
        externalIdColumn.setHeader("External Id");

        batchGrid.addClassName("nohscroll");
        batchGrid.addClassName("dashboard");
        batchGrid.getElement().getThemeList().add("compact");
        batchGrid.setSizeFull();
        // Columns added by property name take that name as their key, which the getColumnByKey
        // calls below rely on.
        batchGrid.addColumn("batchCount");
        batchGrid.addColumn("dataCount");
        batchGrid.addColumn("status");
        batchGrid.addColumn("nodeId");

        batchGrid.setColumnReorderingAllowed(true);

        // mark rows whose oldest batch is more than a day old
        batchGrid.setPartNameGenerator((SerializableFunction<OutgoingBatchSummary, String>) item -> {
            if (item != null && item.getOldestBatchCreateTime() != null) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_MONTH, -1);
                // Example: for a batch created yesterday at 09:00 and viewed today at 10:00, the
                // cutoff is yesterday at 10:00, which is after 09:00, so the row gets the part
                // name marked. Rows without a create time get no part name.
                if (cal.getTime().after(item.getOldestBatchCreateTime())) {
                    return "marked";
                }
            }
            return null;
        });

        batchGrid.setColumnOrder(Arrays.asList(batchGrid.getColumnByKey("batchCount"),
                batchGrid.getColumnByKey("dataCount"),
                batchGrid.getColumnByKey("status"),
                batchGrid.getColumnByKey("nodeId"),
                batchGrid.getColumnByKey("oldestBatch"),
                batchGrid.getColumnByKey("externalId")));

        batchGrid.getColumnByKey("externalId").setVisible(false);

        for (Grid.Column<OutgoingBatchSummary> column : batchGrid.getColumns()) {
            column.setResizable(true);
        }
        
        messageLabel = new Label();
        
        contentLayout.add(
                createInfoHeader("Unsent Batches", messageLabel, new Icon(VaadinIcon.HOURGLASS)),
                batchGrid);
        contentLayout.expand(batchGrid);
    }


    @Override
    public void refresh() {
        // no op
    }

    @Override
    public void setEngine(ISymmetricEngine engine) {
        unroutedDataCount = engine.getRouterService().getUnroutedDataCount();
        // Only summaries in the RQ, NE and ER statuses are fetched; these are the ones the grid
        // lists.
        unsentBatches = engine.getOutgoingBatchService().findOutgoingBatchSummary(AbstractBatch.Status.RQ, AbstractBatch.Status.NE, AbstractBatch.Status.ER);
        List<ProcessInfo> processInfos = engine.getStatisticManager().getProcessInfosThatHaveDoneWork();
        // When several router processes have done work, the last one in the list is kept.
        for (ProcessInfo processInfo : processInfos) {
            ProcessType type = processInfo.getKey().getProcessType();
            if (type == ProcessType.ROUTER_JOB) {
                routerProcessInfo = processInfo;
            }
        }
    }

    @Override
    public void reload() {
        StringBuilder message = new StringBuilder("<div>").append("There are ").append(unroutedDataCount)
                .append(" data rows that are unrouted.  ");

        if (routerProcessInfo != null) {
            if (routerProcessInfo.getStatus() == ProcessInfo.ProcessStatus.PROCESSING) {
                // Elapsed time is now minus the job's start time, formatted by ButtonFactory; the
                // processed row count is added only when it is positive.
                message.append("The route job has been running for ")
                        .append(ButtonFactory.formatDuration(System.currentTimeMillis()
                                - routerProcessInfo.getStartTime().getTime()))
                        .append(".  ");
                if (routerProcessInfo.getCurrentDataCount() > 0) {
                    message.append("Processed " + routerProcessInfo.getCurrentDataCount() + " rows.");
                }
            } else if (routerProcessInfo.getStatus() == ProcessInfo.ProcessStatus.ERROR) {
                message.append("The router job is in error.  ");
            }
        }

        message.append("</div>");
        
        messageLabel.setText(message.toString());
        
        // Refetches after the message is built, so the grid gets the latest summaries; a null
        // result leaves the grid's previous items in place.
        setEngine(controller.getSymmetricEngine());
        if (unsentBatches != null) {
            batchGrid.setItems(unsentBatches);
        }
        
    }
}
