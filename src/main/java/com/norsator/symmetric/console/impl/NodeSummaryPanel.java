/*
 * Builds a dashboard panel that lists each node's replication status in a grid. The node list
 * comes from the console service's sync summary, and reload hands it to the grid. The grid starts
 * from Node's bean properties, removes most of them, and adds columns drawn by static cell helpers
 * that turn counts, durations and timestamps into styled spans. A toggler in the header lets the
 * user show six optional columns. Rows sort by backlog and then by capture size, both descending.
 * To show fresh data, call setEngine and then reload; refresh only empties the current list.
 */
package com.norsator.symmetric.console.impl;

import com.azure.cosmos.implementation.apachecommons.lang.StringUtils;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.Label;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.DatabaseTypes;

public class NodeSummaryPanel extends AbstractDashboardPanel {
    
    private static final long serialVersionUID = 1L;
    private Grid<Node> nodeGrid;
    /**
     * Rows for the grid. setEngine swaps in a new list object, and refresh empties whichever list
     * is current, so the grid only sees a new list after reload passes it in.
     */
    List<Node> nodes = new ArrayList<Node>();

    public NodeSummaryPanel(final ConsoleController controller) {
        super( "Node Summary", controller);
        
        // Passing Node.class makes the grid create one column per bean property, keyed by property
        // name. The removals and the getColumnByKey calls below depend on those keys.
        nodeGrid = new Grid<>(Node.class);
        
        // Loading comes before reload so the grid gets the fetched summary. The engine argument is
        // ignored by setEngine.
        setEngine(controller.getSymmetricEngine());
        reload();
        
        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.setWidthFull();

        headerLayout.add(createInfoHeader("Status", new Label("Most recent successful replication summary for each node"), new Icon(VaadinIcon.CLUSTER)));
        headerLayout.add(columnVisibilityToggler);
        headerLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);
        contentLayout.add(headerLayout);

        contentLayout.add(nodeGrid);
        nodeGrid.removeColumnByKey("configVersion");
        nodeGrid.removeColumnByKey("createdAtNodeId");
        nodeGrid.removeColumnByKey("databaseName");
        nodeGrid.removeColumnByKey("databaseType");
        nodeGrid.removeColumnByKey("databaseVersion");
        nodeGrid.removeColumnByKey("deploymentSubType");
        nodeGrid.removeColumnByKey("deploymentType");
        nodeGrid.removeColumnByKey("schemaVersion");
        nodeGrid.removeColumnByKey("symmetricVersion");
        nodeGrid.removeColumnByKey("symmetricVersionParts");
        nodeGrid.removeColumnByKey("syncEnabled");
        nodeGrid.removeColumnByKey("syncUrl");
        nodeGrid.removeColumnByKey("dataRowsLoadedCount");
        nodeGrid.removeColumnByKey("oldestLoadTime");
        nodeGrid.removeColumnByKey("symDataSize");
        nodeGrid.removeColumnByKey("purgeOutgoingAverageMs");
        nodeGrid.removeColumnByKey("purgeOutgoingLastRun");
        nodeGrid.removeColumnByKey("purgeOutgoingLastMs");
        nodeGrid.removeColumnByKey("routingLastRun");
        nodeGrid.removeColumnByKey("routingLastMs");
        nodeGrid.removeColumnByKey("routingAverageMs");
        nodeGrid.removeColumnByKey("mostRecentActiveTableSynced");
        nodeGrid.removeColumnByKey("lastSuccessfulSyncDate");
        nodeGrid.removeColumnByKey("dataRowsToSendCount");
        nodeGrid.removeColumnByKey("nodeId");
                
        // Component-rendered columns cannot sort on their own, so each sortable one gets an
        // explicit comparator on the underlying Node value. This one sorts by rows loaded, while
        // the cell shows the formatted count.
        Grid.Column<Node> history = nodeGrid.addColumn(new ComponentRenderer<>(item ->  historyCell(item)))
        .setHeader("Total Synced").setFlexGrow(1).setKey("history").setComparator(Comparator.comparing(Node::getDataRowsLoadedCount));
        history.setTextAlign(ColumnTextAlign.CENTER);
        
        Grid.Column<Node> lastSync = nodeGrid.addColumn(new ComponentRenderer<>(item ->  lastSyncCell(item)))
        .setHeader("Last Synced").setFlexGrow(1).setKey("lastSync").setComparator(Comparator.comparing(Node::getLastSuccessfulSyncDate, Comparator.nullsFirst(Comparator.naturalOrder())));
        lastSync.setTextAlign(ColumnTextAlign.CENTER);
        
        // This column reuses the freed nodeId key and has no comparator. It needs the controller
        // for the icon path, so it is not a static method reference like the others.
        nodeGrid.addColumn(new ComponentRenderer<>(item ->  nodeCell(controller, item)))
        .setHeader("Node").setFlexGrow(1).setKey("nodeId");
        
        // The backlog column sorts on the raw row count. A node with zero rows but some error
        // batches still sorts as zero here, even though its cell shows the error tag.
        Grid.Column<Node> backlog = nodeGrid.addColumn(new ComponentRenderer<>(item ->  backlogCell(item)))
        .setHeader("Backlog").setFlexGrow(1).setKey("dataRowsToSendCount").setComparator(Comparator.comparing(Node::getDataRowsToSendCount));
        backlog.setTextAlign(ColumnTextAlign.CENTER);

        Grid.Column<Node> dataSize = nodeGrid.addColumn(new ComponentRenderer<>(item ->  captureSizeCell(item)))
        .setHeader("Capture Size").setFlexGrow(1).setKey("symDataSize").setComparator(Comparator.comparing(Node::getSymDataSize));
        dataSize.setTextAlign(ColumnTextAlign.CENTER);

        Grid.Column<Node> purgeLastRun = nodeGrid.addColumn(new ComponentRenderer<>(item ->  purgeLastRunCell(item)))
        .setHeader("Purge Last Ran").setFlexGrow(1).setKey("purgeOutgoingLastRun").setComparator(Comparator.comparing(Node::getPurgeOutgoingLastRun, Comparator.nullsFirst(Comparator.naturalOrder())));
        purgeLastRun.setTextAlign(ColumnTextAlign.CENTER);
        
        Grid.Column<Node> purgeLastRunMS = nodeGrid.addColumn(new ComponentRenderer<>(item ->  purgeLastMsCell(item)))
        .setHeader("Purge Runtime").setFlexGrow(1).setKey("purgeOutgoingLastMs").setComparator(Comparator.comparing(Node::getPurgeOutgoingLastMs));
        purgeLastRunMS.setTextAlign(ColumnTextAlign.CENTER);

        nodeGrid.addColumn(new ComponentRenderer<>(item ->  purgeAverageCell(item)))
        .setHeader("Purge Avg.").setFlexGrow(1).setKey("purgeOutgoingAverageMs").setComparator(Comparator.comparing(Node::getPurgeOutgoingAverageMs));

        Grid.Column<Node> routingLastRun = nodeGrid.addColumn(new ComponentRenderer<>(item ->  routingLastRunCell(item)))
        .setHeader("Routing Last Ran").setFlexGrow(1).setKey("routingLastRun").setComparator(Comparator.comparing(Node::getRoutingLastRun, Comparator.nullsFirst(Comparator.naturalOrder())));
        routingLastRun.setTextAlign(ColumnTextAlign.CENTER);

        nodeGrid.addColumn(new ComponentRenderer<>(item ->  routingAverageMsCell(item)))
        .setHeader("Routing Avg").setFlexGrow(1).setKey("routingAverageMs").setComparator(Comparator.comparing(Node::getRoutingAverageMs));

        // The key here is getRoutingLastMs, not the property name. The column order list below
        // refers to this exact string, so both must change together.
        nodeGrid.addColumn(new ComponentRenderer<>(item ->  routingLastMsCell(item)))
        .setHeader("Routing Runtime").setFlexGrow(1).setKey("getRoutingLastMs").setComparator(Comparator.comparing(Node::getRoutingLastMs));
        
        // Registers six optional columns with the header toggler and calls setVisible(false) on
        // what each registration returns, so they start hidden. The labels go through
        // controller.getMessage.
        columnVisibilityToggler.addColumn(nodeGrid.getColumnByKey("purgeOutgoingAverageMs"), controller.getMessage("Purge Avg")).setVisible(false);
        columnVisibilityToggler.addColumn(nodeGrid.getColumnByKey("routingAverageMs"), controller.getMessage("Routing Avg")).setVisible(false);
        columnVisibilityToggler.addColumn(nodeGrid.getColumnByKey("externalId"), controller.getMessage("External Id")).setVisible(false);
        columnVisibilityToggler.addColumn(nodeGrid.getColumnByKey("nodeGroupId"), controller.getMessage("Group Id")).setVisible(false);
        columnVisibilityToggler.addColumn(nodeGrid.getColumnByKey("batchToSendCount"), controller.getMessage("Batch to Send Count")).setVisible(false);
        columnVisibilityToggler.addColumn(nodeGrid.getColumnByKey("batchInErrorCount"), controller.getMessage("Batch In Error Count")).setVisible(false);

        
        // Places the columns by key, with node, backlog, last sync and total synced first. Every
        // key here must match one set or kept above; getColumnByKey returns null for an unknown
        // key.
        nodeGrid.setColumnOrder(Arrays.asList(
                nodeGrid.getColumnByKey("nodeId"), nodeGrid.getColumnByKey("dataRowsToSendCount"), 
                nodeGrid.getColumnByKey("lastSync"), nodeGrid.getColumnByKey("history"),
                nodeGrid.getColumnByKey("batchInErrorCount"), nodeGrid.getColumnByKey("externalId"), nodeGrid.getColumnByKey("nodeGroupId"),
                nodeGrid.getColumnByKey("symDataSize"),
                nodeGrid.getColumnByKey("purgeOutgoingAverageMs"), nodeGrid.getColumnByKey("purgeOutgoingLastRun"), nodeGrid.getColumnByKey("purgeOutgoingLastMs"), 
                nodeGrid.getColumnByKey("routingAverageMs"), nodeGrid.getColumnByKey("routingLastRun"), nodeGrid.getColumnByKey("getRoutingLastMs"),
                nodeGrid.getColumnByKey("batchToSendCount")
                ));
        
        // Multi-sort allows two initial sort levels. Rows are ordered by backlog rows descending,
        // and ties such as several nodes with zero backlog are broken by capture size descending.
        nodeGrid.setMultiSort(true);
        List<GridSortOrder<Node>> sortOrderList = new ArrayList<>();
        GridSortOrder<Node> sortOrderBacklog = new GridSortOrder<>(backlog, SortDirection.DESCENDING);
        GridSortOrder<Node> sortOrderDataSize = new GridSortOrder<>(dataSize, SortDirection.DESCENDING);
        sortOrderList.add(sortOrderBacklog);
        sortOrderList.add(sortOrderDataSize);
        nodeGrid.sort(sortOrderList);
        
        // With all-rows-visible off, the grid keeps its own height and scrolls. expand then gives
        // it the space left in the content layout below the header.
        nodeGrid.setAllRowsVisible(false);
        nodeGrid.addClassName("dashboard-node-summary");
        
        contentLayout.expand(nodeGrid);
        contentLayout.setSpacing(false);
    } 
    
    @Override
    public void refresh() {
        // Empties the list in place without fetching or calling setItems. New data appears only
        // through setEngine followed by reload.
        nodes.clear();
    }

    // Loads the per-node sync summary from the pro console service
    @Override
    public void setEngine(ISymmetricEngine engine) {
        // The false argument is passed straight to the console service. The result replaces the
        // list object, so a grid fed earlier still holds the old list until reload runs.
        nodes = controller.getProConsoleService().getNodeSyncSummary(false);
    }
    
    @Override
    public void reload() {
        
        // Gives the grid whatever list nodes currently refers to. It must run after each setEngine
        // for new data to show.
        nodeGrid.setItems(nodes);
    }
    
    private static Div routingLastMsCell(Node item) {
        Div display = new Div();
        // A last routing time of zero or less leaves the cell empty, and no caret is shown.
        if (item.getRoutingLastMs() > 0) {
            Span rowsValue = new Span(ButtonFactory.formatDurationLargestUnitOnlyShort(item.getRoutingLastMs()));
            rowsValue.addClassName("value-basic");
            display.add(rowsValue);          
        
            // Caret shows whether the last run was slower or faster than the average
            Icon trending = null;
            // The comparison is strict, so equal times fall into the else branch. Example: last
            // 1200 ms against an average of 800 ms gives the yellow up caret, and 500 against 500
            // gives the green down caret.
            if (item.getRoutingLastMs() > item.getRoutingAverageMs()) {  
                trending = new Icon(VaadinIcon.CARET_UP);
                trending.setColor("#E9D502");
                trending.setSize("24px");
            } else {
                trending = new Icon(VaadinIcon.CARET_DOWN);
                trending.setColor("#81C784");
                trending.setSize("24px");
            }
            
            display.add(trending);          
        }       
        
        return display;
    }
    
    private static Div routingAverageMsCell(Node item) {
        Div display = new Div();
        // Only a positive average is shown; zero gives an empty cell.
        if (item.getRoutingAverageMs() > 0) {
            Span rowsValue = new Span(ButtonFactory.formatDurationLargestUnitOnlyShort(item.getRoutingAverageMs()));
            rowsValue.addClassName("value-basic");
            display.add(rowsValue);     
        }
        return display;
    }
    
    private static Div routingLastRunCell(Node item) {
        Div display = new Div();
        if (item.getRoutingLastRun() != null) {
            Date now  = new Date();
            // The cell shows elapsed time since the last routing run, not the run time itself.
            // Example: a run that started 90000 ms before now is formatted from 90000 with " ago"
            // appended. It is computed at render time, so it is only as fresh as the last redraw.
            Span rowsValue = new Span(ButtonFactory.formatDurationLargestUnitOnlyShort(now.getTime() - item.getRoutingLastRun().getTime()) + " ago");
            rowsValue.addClassName("value-basic");
            display.add(rowsValue);
        }
        return display;
    }
    
    private static Div purgeAverageCell(Node item) {
        Div display = new Div();
        // This follows the same rule as the routing average: the cell stays empty when the purge
        // average is not positive.
        if (item.getPurgeOutgoingAverageMs() > 0) {
            Span rowsValue = new Span(ButtonFactory.formatDurationLargestUnitOnlyShort(item.getPurgeOutgoingAverageMs()));
            rowsValue.addClassName("value-basic");
            display.add(rowsValue);     
        }
        return display;
    }    
    
    private static Div purgeLastMsCell(Node item) {
        Div display = new Div();
        if (item.getPurgeOutgoingLastMs() > 0) {
            Span rowsValue = new Span(ButtonFactory.formatDurationLargestUnitOnlyShort(item.getPurgeOutgoingLastMs()));
            rowsValue.addClassName("value-basic");
            display.add(rowsValue);          
        
            // Caret shows whether the last run was slower or faster than the average
            Icon trending = null;
            // The caret logic matches the routing cell: up and yellow only when the last purge
            // took strictly longer than its average, otherwise down and green.
            if (item.getPurgeOutgoingLastMs() > item.getPurgeOutgoingAverageMs()) {  
                trending = new Icon(VaadinIcon.CARET_UP);
                trending.setColor("#E9D502");
                trending.setSize("24px");
            } else {
                trending = new Icon(VaadinIcon.CARET_DOWN);
                trending.setColor("#81C784");
                trending.setSize("24px");
            }
            
            display.add(trending);          
        }       
        
        return display;
    }
    
    private static Div purgeLastRunCell(Node item) {
        Div display = new Div();
        if (item.getPurgeOutgoingLastRun() != null) {
            Date now  = new Date();
            // Elapsed milliseconds from the last purge start to now. A null date is skipped above,
            // so getTime is never called on it.
            Span rowsValue = new Span(ButtonFactory.formatDurationLargestUnitOnlyShort(now.getTime() - item.getPurgeOutgoingLastRun().getTime()) + " ago");
            rowsValue.addClassName("value-basic");
            display.add(rowsValue);
        }
        return display;
    }    
    
    private static Div captureSizeCell(Node item) {
        Div display = new Div();
        // Unlike the other cells, this one always renders a value, so a capture size of zero still
        // appears formatted rather than blank.
        Span rowsValue = new Span(ButtonFactory.formatNumericLargestUnitOnly(item.getSymDataSize()));
        rowsValue.addClassName("value-basic");
        display.add(rowsValue);
              
        return display;
    }

    private static Div backlogCell(Node item) {
        Div display = new Div();
        
        // Error batches count as out of sync even with no rows waiting. For example, 0 rows and 2
        // error batches shows "0 rows" followed by a "2 ERRORS" tag. The IN SYNC tag appears only
        // when both counts are zero or less.
        if (item.getDataRowsToSendCount() > 0 || item.getBatchInErrorCount() > 0) {
            Span rowCount = new Span();
            rowCount.addClassName("duration-unit");
            rowCount.addClassName("caution");

            rowCount.add(ButtonFactory.formatNumericLargestUnitOnly(item.getDataRowsToSendCount()));

            Span durationSpan = new Span(" rows  ");
            durationSpan.addClassName("value-unit");
            
            display.add(rowCount, durationSpan);
            
            if (item.getBatchInErrorCount() > 0) {
                Span errorCount = new Span();
                // Pluralizes by count: 1 gives "1 ERROR" and 3 gives "3 ERRORS".
                errorCount.add(String.valueOf(item.getBatchInErrorCount()) + " ERROR" + (item.getBatchInErrorCount() > 1 ? "S" : ""));
                errorCount.addClassName("tag");
                errorCount.addClassName("error-sm");
                errorCount.addClassName("value-strong");
                display.add(errorCount);
            }
        } else {
            Span inSync = new Span();
            inSync.setText("IN SYNC");
            inSync.addClassName("tag");
            inSync.addClassName("healthy-n");
            display.add(inSync);
        }
              
        return display;
    }
    
    private static Div nodeCell(ConsoleController controller, Node item) {
        Div display = new Div();
        display.addClassName("node-image");
        Image image = null;
        
        // Maps the node's database type to the name used in the icon file path. The image is then
        // loaded from the context path as /icons/databases/<name>-48x48.png, or the -dark variant.
        String dbType = DatabaseTypes.getMappedDatabaseType(item.getDatabaseType());
        
        // Picks the dark icon when the current UI's theme list contains "dark". UI.getCurrent() is
        // read while the cell renders, so this relies on a current UI being bound at that point.
        if (UI.getCurrent().getElement().getThemeList().contains("dark")) {
            image = ButtonFactory.createImage(controller.getContextPath(), "/icons/databases/" + dbType + "-48x48-dark.png");
        } else {
            image = ButtonFactory.createImage(controller.getContextPath(), "/icons/databases/" + dbType + "-48x48.png"); 
        }
        // The 48x48 source image is shown at 24px so the row height stays small.
        image.setHeight("24px");
        image.setWidth("24px");
        display.add(image);
        
        // The leading space separates the name from the icon inside the same div.
        Span nodeName = new Span(" " + item.getNodeId());
        nodeName.addClassName("duration-unit");
        display.add(nodeName);
        
        return display;
    }
    
    private static Div lastSyncCell(Node item) {
        Div display = new Div();    
        
        // Nodes with no recorded successful sync get an empty cell, and the table tag is skipped
        // as well.
        if (item.getLastSuccessfulSyncDate() != null) {
            Date now  = new Date();
           
            Span timeLabel = new Span(" " + ButtonFactory.formatDurationLargestUnitOnlyShort(
                    now.getTime() - item.getLastSuccessfulSyncDate().getTime()) + " ago");
            timeLabel.addClassName("value-numeric");
            display.add(timeLabel);
            
            // isNotEmpty treats null and "" alike, so the table tag appears only when a table name
            // is present.
            if (StringUtils.isNotEmpty(item.getMostRecentActiveTableSynced())) {
                Span lastTable = new Span();
                lastTable.addClassName("tag-sm");
                lastTable.addClassName("info-n");

                Icon table = new Icon(VaadinIcon.TABLE);
                table.setSize("10px");
                lastTable.add(table);
                lastTable.add("  " + item.getMostRecentActiveTableSynced());
                display.add(lastTable);
            }
        }
 
        return display;
    }
    
    private static Div historyCell(Node item) {
        Div display = new Div();
        // Nodes that have loaded no rows show an empty cell rather than "0 rows loaded".
        if (item.getDataRowsLoadedCount() > 0) {
            Span rowsValue = new Span(ButtonFactory.formatNumericLargestUnitOnly(item.getDataRowsLoadedCount()));
            rowsValue.addClassName("value-numeric");
            display.add(rowsValue);
            Span durationSpan = new Span(" rows loaded");
            durationSpan.addClassName("value-unit");
            display.add(durationSpan);
        }
        
        return display;
    }

}
