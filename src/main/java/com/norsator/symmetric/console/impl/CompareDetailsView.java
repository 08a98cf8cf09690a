/*
 * Shows the progress and results of one compare run between a source and target node as a
 * dashboard of six panels: overview, pie chart, summary counts, and grids of pending, active and
 * completed tables. The constructor loads the compare request, builds the layout, then calls
 * refreshData to fetch table statuses from the compare service and split them into three lists,
 * and refreshViews to push those lists and derived counts into the grids, labels and chart. A
 * background refresh repeats the same two steps. The text of repairStateSpan doubles as the view's
 * mode flag: when it reads After Repair, refreshData rewrites fully repaired tables as matched
 * before they are split.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.CompareStatus;
import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.MessageDialog;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.ValueProvider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.statistic.ChannelStats;
import org.norsator.vaadin.ui.common.Label;
import org.vaadin.addons.chartjs.ChartJs;
import org.vaadin.addons.chartjs.config.PieChartConfig;
import org.vaadin.addons.chartjs.data.PieDataset;

/**
 * The content layout that panels are built into is a field inherited from PanelLayout, and
 * buildPanel reassigns it.
 */
public class CompareDetailsView extends PanelLayout implements BackgroundRefreshListener<Object>, TitleKeyed, ConsoleView {

    private static final long serialVersionUID = 1L;
 
    /**
     * Fixed pixel height of the row container that holds all six panels.
     */
    private int panelHeight = 331;
 
    /**
     * Every table status for this compare as last fetched by refreshData; getIncompleteTables and
     * getCompletedTables partition it on status OK.
     */
    private List<CompareTableStatus> tableStatuses;
    
    /**
     * Replaced on each refreshData by a fresh copy looked up with its own source node and compare
     * IDs.
     */
    private CompareStatus compareStatus;

    /**
     * First request found for this compare, or null when the service returns none; the builders
     * and the click handler treat null as allowing the Different column and the repair script
     * dialog.
     */
    private CompareRequest compareRequest;

    private Span endTimeSpan = new Span();
    
    /**
     * Its text is the view's repair mode: After Repair, Before Repair, or empty when the request
     * does not use repair. refreshData and buildStatusIcon both read it.
     */
    private Span repairStateSpan = new Span();
    
    private Label matchedTablesLabel;

    private Label failedTablesLabel;

    private Label ignoredTablesLabel;

    private Label rowsMatchedLabel;

    private Label rowsDifferentLabel;
    
    private Label rowsMissingLabel;

    private Label rowsExtraLabel;

    /**
     * Value spans show ? only until the constructor's first refreshViews call replaces their text.
     */
    private Span matchedTablesValue = new Span("?");

    private Span failedTablesValue = new Span("?");

    private Span ignoredTablesValue = new Span("?");

    private Span rowsMatchedValue = new Span("?");

    private Span rowsDifferentValue = new Span("?");

    private Span rowsMissingValue = new Span("?");

    private Span rowsExtraValue = new Span("?");

    private Span chartFooter = new Span(""); 

    private Span chartPercent = new Span("");
    
    /**
     * Holds five slice values in the order Matched, Different, Failed, Ignored, Pending, matching
     * the labels and colors set in configureChart.
     */
    private PieDataset pieDataset = new PieDataset();

    /**
     * configureChart replaces this instance with one built from its config before the chart is
     * added to any layout.
     */
    private ChartJs chart = new ChartJs();
    
    private Div rowContainer;

    // Pending Tables
    private Span pendingTablesCountSpan = new Span("0");

    /**
     * Each grid is created with the bean type, but its builder removes the generated columns and
     * adds only its own.
     */
    private Grid<CompareTableStatus> pendingTablesGrid = new Grid<>(CompareTableStatus.class);

    private List<CompareTableStatus> pendingTables = new ArrayList<>();

    /**
     * Each count mirrors the size of its list and feeds the panel header text in refreshViews.
     */
    private Integer pendingTableCount = 0;

    // Active Tables
    private Span activeTablesCountSpan = new Span("0");

    private Grid<CompareTableStatus> activeTablesGrid = new Grid<>(CompareTableStatus.class);

    private List<CompareTableStatus> activeTables = new ArrayList<>();

    private Integer activeTableCount = 0;

    // Completed Tables
    private Span completedTablesCountSpan = new Span("0");

    private Grid<CompareTableStatus> completedTablesGrid = new Grid<>(CompareTableStatus.class);

    private List<CompareTableStatus> completedTables = new ArrayList<>();

    private Integer completedTableCount = 0;
    
    private ICompareService compareService;
    
    @Override
    public void init() {
    }

    /**
     * The compare request must be loaded before buildDashboard, because buildOverview and
     * buildCompletedTables read it to decide which rows, columns and actions to show.
     */
    public CompareDetailsView(ConsoleController controller, CompareStatus compareStatus, List<CompareTableStatus> statuses, ICompareService compareService) {
        super(controller, null, "Compare Details");
        this.compareService = compareService;
        this.tableStatuses = statuses;
        this.compareStatus = compareStatus; 
        setPadding(false);
        setSpacing(false);
        addClassName("mt-2");
        addClassName("pt-2");
        setSizeFull();
        matchedTablesLabel = new Label(VaadinIcon.MINUS, "Tables Matched");
        matchedTablesLabel.setWidth("50%");
        failedTablesLabel = new Label(VaadinIcon.MINUS, "Tables Failed");
        failedTablesLabel.setWidth("50%");
        ignoredTablesLabel = new Label(VaadinIcon.MINUS, "Tables Ignored");
        rowsMatchedLabel = new Label(VaadinIcon.MINUS, "Rows Matched");
        rowsDifferentLabel = new Label(VaadinIcon.MINUS, "Rows Different");
        rowsMissingLabel = new Label(VaadinIcon.MINUS, "Rows Missing");
        rowsExtraLabel = new Label(VaadinIcon.MINUS, "Rows Extra");
        // Only the first request is kept; a null or empty result leaves compareRequest null.
        List<CompareRequest> requests = this.compareService.findCompareRequests(this.compareStatus.getSourceNodeId(), this.compareStatus.getCompareId());
        if (requests != null && requests.size() > 0) {
            this.compareRequest = requests.get(0);
        }
        // The receiver content is read before buildDashboard runs, so the dashboard goes into the
        // content layout present at that point; each buildPanel call reassigns content, so the
        // next line acts on the content of the last panel built.
        content.add(buildDashboard(this.compareStatus));
        content.setSizeFull();
        // Data first, then views: refreshViews reads the lists and counts that refreshData fills.
        refreshData();
        refreshViews();
    }

    /**
     * All six panels go into one row container; each group of three uses column classes 3, 4 and
     * 5, totalling twelve, so a twelve-column grid lays them out as two lines on large screens.
     */
    public VerticalLayout buildDashboard(CompareStatus status) {
        VerticalLayout overallLayout = new VerticalLayout();
        overallLayout.setPadding(false);
        overallLayout.addClassName("container-fluid");
        // Row One
        rowContainer = new Div();
        rowContainer.addClassName("row");
        rowContainer.setWidthFull();
        rowContainer.setHeight(panelHeight + "px");
        overallLayout.add(rowContainer);
        overallLayout.expand(rowContainer);
        VerticalLayout overviewLayout = buildPanel("Overview", new Icon(VaadinIcon.EXCHANGE), buildOverview(), null, true);
        // Clearing the width leaves sizing to the col-lg class instead of an inline width.
        overviewLayout.setWidth(null);
        overviewLayout.addClassName("col-lg-3");
        rowContainer.add(overviewLayout);
        VerticalLayout progressLayout = buildPanel("Table Progress", new Icon(VaadinIcon.PIE_CHART), buildProgress(), null, false);
        progressLayout.setWidth(null);
        progressLayout.addClassName("col-lg-4");
        rowContainer.add(progressLayout);
        VerticalLayout workflowLayout = buildPanel("Summary", new Icon(VaadinIcon.LIST), buildSummary(), null, true);
        workflowLayout.setWidth(null);
        workflowLayout.addClassName("col-lg-5");
        rowContainer.add(workflowLayout);
        
        // Row Two
        pendingTablesCountSpan.setClassName("summary-header healthy");
        VerticalLayout pendingTablesLayout = buildPanel("Pending Tables", new Icon(VaadinIcon.CLOCK), buildPendingTables(), pendingTablesCountSpan, true);
        pendingTablesLayout.setWidth(null);
        pendingTablesLayout.addClassName("col-lg-3");
        rowContainer.add(pendingTablesLayout);
        activeTablesCountSpan.setClassName("summary-header healthy");
        VerticalLayout activeTablesLayout = buildPanel("Active Tables", new Icon(VaadinIcon.REFRESH), buildActiveTables(), activeTablesCountSpan, true);
        activeTablesLayout.addClassName("col-lg-4");
        activeTablesLayout.setWidth(null);
        rowContainer.add(activeTablesLayout);
        completedTablesCountSpan.setClassName("summary-header healthy");
        VerticalLayout completedTablesLayout = buildPanel("Completed Tables", new Icon(VaadinIcon.CHECK), buildCompletedTables(), completedTablesCountSpan, true);
        completedTablesLayout.setWidth(null);
        completedTablesLayout.addClassName("col-lg-5");
        rowContainer.add(completedTablesLayout);

        return overallLayout;
    }

    /**
     * Builds label and value rows from compareStatus as it stood at build time; only the end time
     * and the repair state change later, through endTimeSpan and repairStateSpan.
     */
    public VerticalLayout buildOverview() {
        VerticalLayout overviewValuesLayout = new VerticalLayout();
        overviewValuesLayout.setSizeFull();
        Span sourceNode = new Span("Source:");
        sourceNode.setWidth("50px");
        Span targetNode = new Span("Target:");
        targetNode.setWidth("50px");
        Span tables = new Span("Tables:");
        tables.setWidth("50px");
        Span action = new Span("Action: ");
        action.setWidth("50px");
        Span options = new Span("Options: ");
        options.setWidth("50px");

        Span sourceNodeValue = new Span(compareStatus.getSourceNodeId());
        Span targetNodeValue = new Span(compareStatus.getTargetNodeId());
        Span tablesValue = new Span("" + compareStatus.getTablesRequested());

        Span startTime = new Span("Started:");
        startTime.setWidth("50px");
        Span startTimeValue;
        startTimeValue = new Span(ButtonFactory.formatDate(controller, compareStatus.getStartTime()));
        
        Span endTime = new Span("Ended:");
        endTime.setWidth("50px");

        overviewValuesLayout.add(new HorizontalLayout(sourceNode, sourceNodeValue));
        overviewValuesLayout.add(new HorizontalLayout(targetNode, targetNodeValue));
        overviewValuesLayout.add(new HorizontalLayout(tables, tablesValue));
        overviewValuesLayout.add(new HorizontalLayout(startTime, startTimeValue));
        overviewValuesLayout.add(new HorizontalLayout(endTime, endTimeSpan));
        
        // The repair toggle appears only when the request uses repair; it starts in After Repair,
        // which the constructor's later refreshData call then applies.
        if (compareRequest != null && compareRequest.isUseRepair()) {
            Span showSpan = new Span("Shown:");
            showSpan.setWidth("50px");
            repairStateSpan.setText("After Repair");
            repairStateSpan.setWidth("100px");
            Label iconLabel = new Label();
            Icon icon = new Icon(VaadinIcon.RANDOM);
            icon.setColor("#1676F3");
            icon.setClassName("mouse_pointer");
            iconLabel.setLeftIcon(icon);
            // Clicks on the icon, not the label around it, flip the mode.
            icon.addClickListener(event -> {
                toggleRepairView();
            });
            
            overviewValuesLayout.add(new HorizontalLayout(showSpan, repairStateSpan, iconLabel));
        }
        
        // Fills the end time now as well, because refreshViews has not run yet when the layout is
        // built.
        updateEndTime();
        return overviewValuesLayout;
    }
    
    /**
     * Flips between the two modes and reloads; since refreshData refetches statuses, switching
     * back to Before Repair shows the unmodified counts instead of the earlier rewritten ones.
     */
    protected void toggleRepairView() {
        if ("After Repair".equals(this.repairStateSpan.getText())) {
            this.repairStateSpan.setText("Before Repair");
        } else {
            this.repairStateSpan.setText("After Repair");
        }
        refreshData();
        refreshViews();
    }

    /**
     * Prefers the recorded end time; a completed compare without one falls back to its last update
     * time, and otherwise the span is emptied.
     */
    protected void updateEndTime() {
        String endTimeString = "";
        if (compareStatus.getEndTime() != null) {
            endTimeString = ButtonFactory.formatDate(controller, compareStatus.getEndTime());
        } else if (compareStatus.isCompleted()) {
            endTimeString = ButtonFactory.formatDate(controller, compareStatus.getLastUpdateTime());
        }
        this.endTimeSpan.setText(endTimeString);
    }

    /**
     * Pairs each summary label with its value span; updateSummary later sets only the value spans'
     * text and style.
     */
    public VerticalLayout buildSummary() {
        VerticalLayout summaryLayout = new VerticalLayout();
        summaryLayout.setSpacing(false);
        summaryLayout.setPadding(false);
        summaryLayout.setWidth("100%");

        this.matchedTablesLabel.addClassName("list-item");       
        this.failedTablesLabel.addClassNames("list-item");       
        this.ignoredTablesLabel.addClassName("list-item");       
        this.rowsMatchedLabel.addClassName("list-item");       
        this.rowsDifferentLabel.addClassName("list-item");     
        this.rowsMissingLabel.addClassName("list-item");     
        this.rowsExtraLabel.addClassName("list-item");
       
        this.matchedTablesValue.addClassName("speed-header");
        this.failedTablesValue.addClassName("speed-header");
        this.ignoredTablesValue.addClassName("speed-header");
        this.rowsMatchedValue.addClassName("speed-header");
        this.rowsDifferentValue.addClassName("speed-header");
        this.rowsMissingValue.addClassName("speed-header");
        this.rowsExtraValue.addClassName("speed-header");

        
        HorizontalLayout matchedTablesLayout = new HorizontalLayout(this.matchedTablesLabel, this.matchedTablesValue);
        matchedTablesLayout.setWidthFull();
        HorizontalLayout failedTablesLayout = new HorizontalLayout(this.failedTablesLabel, this.failedTablesValue);
        failedTablesLayout.setWidthFull();
        HorizontalLayout ignoredTablesLayout = new HorizontalLayout(this.ignoredTablesLabel, this.ignoredTablesValue);
        ignoredTablesLayout.setWidthFull();      
        HorizontalLayout rowsMatchedLayout = new HorizontalLayout(this.rowsMatchedLabel, this.rowsMatchedValue);
        rowsMatchedLayout.setWidthFull();            
        HorizontalLayout rowsDifferentLayout = new HorizontalLayout(this.rowsDifferentLabel, this.rowsDifferentValue);
        rowsDifferentLayout.setWidthFull();  
        HorizontalLayout rowsMissingLayout = new HorizontalLayout(this.rowsMissingLabel, this.rowsMissingValue);
        rowsMissingLayout.setWidthFull();  
        HorizontalLayout rowsExtraLayout = new HorizontalLayout(this.rowsExtraLabel, this.rowsExtraValue);
        rowsExtraLayout.setWidthFull();          
        summaryLayout.add(matchedTablesLayout);
        summaryLayout.add(failedTablesLayout);
        summaryLayout.add(ignoredTablesLayout);
        summaryLayout.add(rowsMatchedLayout);
        summaryLayout.add(rowsDifferentLayout);
        summaryLayout.add(rowsMissingLayout);
        summaryLayout.add(rowsExtraLayout);
        return summaryLayout;
    }

    /**
     * configureChart must run before the chart is added, because it replaces the chart field with
     * the configured instance.
     */
    public VerticalLayout buildProgress() {
        VerticalLayout progressRowsLayout = new VerticalLayout();
        progressRowsLayout.setPadding(false);
        progressRowsLayout.setMargin(false);
        progressRowsLayout.setSpacing(false);
        configureChart();
        Div filler = new Div();
        progressRowsLayout.add(this.chart, this.chartPercent, this.chartFooter, filler);
        // The filler takes the remaining height below the chart and its texts.
        progressRowsLayout.setFlexGrow(2, filler);
        progressRowsLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, this.chartPercent, this.chart, this.chartFooter);
        progressRowsLayout.setAlignSelf(FlexComponent.Alignment.END);
        this.chartPercent.addClassName("chart-donut-percent");
        return progressRowsLayout;
    }

    // Builds a dashboard panel with a header and the given component below it
    public VerticalLayout buildPanel(String name, Icon icon, Component component, Component headerLayout, boolean useMargin) {
        // Each call replaces the inherited content field with this panel's inner layout, so after
        // buildDashboard content refers to the most recently built panel.
        VerticalLayout layout = new VerticalLayout();
        layout.addClassName("dashboard_vertical_layout");
        layout.addClassName("col-md-12");
        layout.addClassName("mb-2");
        layout.setSpacing(false);
        layout.setPadding(false);
        layout.getStyle().set("padding", "0 8px");
        // Surface panel
        FlexLayout panel = new FlexLayout();
        panel.addClassName("dashboard_panel_content");
        panel.setSizeFull();
        this.content = new VerticalLayout();
        this.content.setMargin(false);
        this.content.setSpacing(false);
        this.content.setWidthFull();
        this.content.setHeight("99%");
        panel.add(this.content);
        layout.add(panel);

        // headerLayout is the count span for the three table panels and null for the others; it is
        // passed to the shared header builder.
        HorizontalLayout header = AbstractDashboardPanel.createInfoHeader(name, null, icon, headerLayout);
        this.content.add(header);
        // addAndExpand lets the body fill the space under the header.
        this.content.addAndExpand(component);
        return layout;
    }

    /**
     * Shows only table names, in ascending name order.
     */
    public VerticalLayout buildPendingTables() {
        VerticalLayout layout = new VerticalLayout();
        this.pendingTablesGrid.setWidthFull();
        this.pendingTablesGrid.setHeight("300px");
        this.pendingTablesGrid.removeAllColumns();
        this.pendingTablesGrid.addColumn("sourceTableName").setHeader("Table Name");
        for (Grid.Column<CompareTableStatus> column : this.pendingTablesGrid.getColumns()) {
            column.setResizable(true);
        }
        Grid.Column<CompareTableStatus> sourceTableColumn = this.pendingTablesGrid.getColumnByKey("sourceTableName");
        // The ascending sort is set first; disableSorting then turns off header sorting on the
        // visible column.
        this.pendingTablesGrid.sort(GridSortOrder.asc(sourceTableColumn).build());
        layout.add(pendingTablesGrid);
        disableSorting(this.pendingTablesGrid);
        return layout;
    }

    /**
     * Level and status columns turn stored codes into words through getLevelLabel and
     * getStatusLabel; the casts select the ValueProvider form of addColumn.
     */
    public VerticalLayout buildActiveTables() {
        VerticalLayout activeLayout = new VerticalLayout();
        this.activeTablesGrid.setWidthFull();
        this.activeTablesGrid.setHeight("300px");
        this.activeTablesGrid.removeAllColumns();
        activeTablesGrid.addColumn("sourceTableName").setHeader("Table Name");
        activeTablesGrid.addColumn("sourceRowCount").setHeader("Rows");
        activeTablesGrid.addColumn((ValueProvider<CompareTableStatus, Object>) status -> {
            return getLevelLabel(status);}).setKey("level").setHeader("Level");
        this.activeTablesGrid.addColumn((ValueProvider<CompareTableStatus, Object>) status -> {
            return getStatusLabel(status);}).setKey("status").setHeader("Status");
        for (Grid.Column<CompareTableStatus> column : this.activeTablesGrid.getColumns()) {
            column.setResizable(true);
        }
        disableSorting(this.activeTablesGrid);
        activeLayout.add(this.activeTablesGrid);
        return activeLayout;
    }

    /**
     * Unlike the other two grids, this one never calls disableSorting, and its Matched column is
     * sortable through a custom comparator.
     */
    public VerticalLayout buildCompletedTables() {
        VerticalLayout layout = new VerticalLayout();
        this.completedTablesGrid.setWidthFull();
        this.completedTablesGrid.setHeight("300px");
        this.completedTablesGrid.removeAllColumns();
        this.completedTablesGrid.addColumn("sourceTableName").setHeader("Table Name");
        this.completedTablesGrid.addColumn("matchFlag").setVisible(false);
        // Sort key: matched first, then errors and ignored tables ahead of the rest
        this.completedTablesGrid.addColumn(new ComponentRenderer<>(this::buildStatusIcon)).
            setKey("matchDesc").setHeader("Matched").setSortable(true).setComparator((ValueProvider<CompareTableStatus, String>) status -> { 
                // Keys compare as strings: matched and clean gives 111, unmatched with error 201,
                // unmatched ignored 210, unmatched with neither flag 211, so ascending order is
                // matched, errors, ignored, then other unmatched tables.
                return (status.isMatchFlag() ? "1" : "2") +
                    (status.isErrorFlag() ? "0" : "1") +
                    (status.isIgnoreFlag() ? "0" : "1");
            });
        this.completedTablesGrid.addColumn("sourceRowCount").setHeader("Rows");
        // The Different column appears when no request is known or the request has any of its
        // row-level, script or repair options on.
        if (compareRequest == null || compareRequest.isUseRowLevel() || compareRequest.isUseScript() || compareRequest.isUseRepair()) {
            this.completedTablesGrid.addColumn("rowDiffCount").setHeader("Different");
        }
        this.completedTablesGrid.addColumn("rowExtraCount").setHeader("Extra");
        this.completedTablesGrid.addColumn("rowMissingCount").setHeader("Missing");
        for (Grid.Column<CompareTableStatus> column : this.completedTablesGrid.getColumns()) {
            column.setResizable(true);
        }
        layout.add(this.completedTablesGrid);
        
        // Only clicks on the Matched column cell do anything.
        this.completedTablesGrid.addItemClickListener(event -> {
            if (event != null && event.getItem() != null && 
                    event.getColumn() != null && "matchDesc".equals(event.getColumn().getKey())) { 
                CompareTableStatus tableStatus = event.getItem();
                // Ignore is checked before error, so a table with both flags gets the Ignored
                // dialog; both dialogs show the table's error message.
                if (tableStatus.isIgnoreFlag()) {
                    new MessageDialog(controller, "Ignored Table", null, event.getItem().getErrorMessage()).open();                  
                } else if (tableStatus.isErrorFlag()) {
                    new MessageDialog(controller, "Error for Table", null, event.getItem().getErrorMessage()).open();                    
                } else if ((!tableStatus.isMatchFlag() && (compareRequest == null || compareRequest.isUseScript() || compareRequest.isUseRepair())) || tableStatus.isRepaired()) {
                    new TableStatusScriptDialog(controller, event.getItem(), compareRequest, "Repair Script for " + event.getItem().getTargetTableName()).open();
                }
            }
        });

        return layout;
    }

    /**
     * Picks one icon by precedence: ignored, error, repaired in After Repair mode, matched, else a
     * warning. refreshData marks fully repaired tables as matched in After Repair mode, so the
     * repaired check must come before the match check for them to show distinctly.
     */
    protected Label buildStatusIcon(CompareTableStatus status) { 
        Label label = new Label();
        if (status.isIgnoreFlag()) {
            Icon icon = new Icon(VaadinIcon.BAN);
            icon.setColor("#c0c0c0");   
            label.setLeftIcon(icon);
            // The pointer class is set on every icon except the plain match icon, in line with the
            // click handler doing nothing for matched tables that were not repaired.
            icon.setClassName("mouse_pointer");
        } else if (status.isErrorFlag()) {
            Icon icon = new Icon(VaadinIcon.BOMB);
            icon.setColor("red");   
            label.setLeftIcon(icon);
            icon.setClassName("mouse_pointer");
        } else if (status.isRepaired() && "After Repair".equals(this.repairStateSpan.getText())) { 

            Icon icon = new Icon(VaadinIcon.CLIPBOARD_CHECK);
            
            if (compareRequest != null && !compareRequest.isUseRepair()) {
                icon.setColor("#FFC000");
            } else {
                icon.setColor("green");
            }
            label.setLeftIcon(icon);
            icon.setClassName("mouse_pointer");
        } else if (status.isMatchFlag()) {
            Icon icon = new Icon(VaadinIcon.CHECK);
            icon.setColor("green");
            label.setLeftIcon(icon);
        } else {
            Icon icon = new Icon(VaadinIcon.WARNING);
            icon.setColor("#daa400");
            label.setLeftIcon(icon);
            icon.setClassName("mouse_pointer");
        }
        return label;
    }

    /**
     * Maps the one-letter level code to a word; any code besides T, R, C and F is logged and shown
     * as Unknown, and a null level throws NullPointerException.
     */
    protected String getLevelLabel(CompareTableStatus status) {
        if (status.getLevel().equals("T")) {
            return "Table";
        } else if (status.getLevel().equals("R")) {
            return "Row";
        } else if (status.getLevel().equals("C")) {
            return "Chunk";
        }  else if (status.getLevel().equals("F")) {
            return "Deltas";        
        } else {
            log.info("Uknown level of {}", status.getLevel());
            return "Unknown";
        }
    }

    /**
     * Both CO and FI show Finalizing; other unknown codes are logged and shown as Unknown, and a
     * null status throws NullPointerException.
     */
    protected String getStatusLabel(CompareTableStatus status) {
        if (status.getStatus().equals("RQ")) {
            return "Queued";
        } else if (status.getStatus().equals("NE")) {
            return "Processing";
        } else if (status.getStatus().equals("SE")) {
            return "Comparing";
        } else if (status.getStatus().equals("CA")) {
            return "Cancelled";
        } else if (status.getStatus().equals("CO") || status.getStatus().equals("FI")) {
            return "Finalizing";            
        } else if (status.getStatus().equals("OK")) {
            return "Done";    
        } else {
            log.info("Unknown status of {}", status.getStatus());
            return "Unknown";
        }
    }

    /**
     * Hidden columns keep their sortable setting.
     */
    protected void disableSorting(Grid<CompareTableStatus> grid) {
        for (Grid.Column<CompareTableStatus> column : grid.getColumns()) {
            if (column.isVisible()) {
                column.setSortable(false);
            }
        }
    }

    /**
     * Aggregates only completed tables, so pending and active ones add nothing here. Table
     * categories are exclusive with precedence match, ignore, error; an unmatched table with
     * neither flag falls into no table category.
     */
    public void updateSummary() {
        long matchedTableCount = 0;
        long ignoredTableCount = 0;
        long failedTableCount = 0;
        long rowsMatchedCount = 0;
        long rowsDifferentCount = 0;
        long rowsMissingCount = 0;
        long rowsExtraCount = 0;
        long totalRowCount = 0;
        long grandTotalRowCount = 0;
        for (CompareTableStatus status : completedTables) {
            if (status.isMatchFlag()) {
                matchedTableCount += 1;
            } else if (status.isIgnoreFlag()) {
                ignoredTableCount += 1;
            } else if (status.isErrorFlag()) {
                failedTableCount += 1;
            }
            // Every completed table adds its source rows and matched rows, but only unmatched
            // tables add different, missing and extra rows; grandTotalRowCount is matched plus
            // missing plus extra and is the base for the missing and extra percentages, while
            // totalRowCount is the base for matched and different.
            totalRowCount += status.getSourceRowCount();
            rowsMatchedCount += status.getRowMatchCount();
            grandTotalRowCount += status.getRowMatchCount();
            if (!status.isMatchFlag()) {
                rowsDifferentCount += status.getRowDiffCount();
                rowsMissingCount += status.getRowMissingCount();
                rowsExtraCount += status.getRowExtraCount();
                grandTotalRowCount += (status.getRowMissingCount() + status.getRowExtraCount());
            }
        }

        // Example: table A matched with 100 rows, and table B unmatched with 50 source rows, 40
        // matched, 5 different, 3 missing, 2 extra. Totals are 150 source and 145 grand, giving 1
        // of 2 (50%), rows matched 140 (93%), different 5 (3%), missing 3 (2%), extra 2 (1%).
        long totalTables = completedTables.size();
        this.matchedTablesValue.setText(formatCount(matchedTableCount, totalTables, true));
        // For a finished compare the table figure is healthy only when every completed table
        // matched; while it is still running, the rows check further down decides its style
        // instead.
        if (compareStatus.isCompleted()) {
            setHealthStyle(matchedTablesValue, matchedTableCount == totalTables);
        }
        
        // Passes the exclusive matched count; updateChart derives the other slices from the three
        // lists.
        updateChart(matchedTableCount);

        this.ignoredTablesValue.setText(Long.toString(ignoredTableCount));
        // Ignored and failed counts turn red when non-zero, while the row figures use the
        // unmatched style.
        setSuccessStyle(this.ignoredTablesValue, ignoredTableCount == 0);
        
        this.failedTablesValue.setText(Long.toString(failedTableCount));
        setSuccessStyle(this.failedTablesValue, failedTableCount == 0);
        
        this.rowsMatchedValue.setText(formatCount(rowsMatchedCount, totalRowCount, false));
        setHealthStyle(this.rowsMatchedValue, rowsMatchedCount == totalRowCount);
        
        if (!compareStatus.isCompleted()) {
            setHealthStyle(matchedTablesValue, rowsMatchedCount == totalRowCount);
        }
        
        this.rowsDifferentValue.setText(formatCount(rowsDifferentCount, totalRowCount, false));
        setHealthStyle(this.rowsDifferentValue, rowsDifferentCount == 0);
        
        this.rowsMissingValue.setText(formatCount(rowsMissingCount, grandTotalRowCount, false));
        setHealthStyle(this.rowsMissingValue, rowsMissingCount == 0);
        
        this.rowsExtraValue.setText(formatCount(rowsExtraCount, grandTotalRowCount, false));
        setHealthStyle(this.rowsExtraValue, rowsExtraCount == 0);    
    }

    /**
     * Renders a count, optionally as "count of total", with a rounded percentage appended when
     * both are positive.
     */
    protected static String formatCount(long count, long total, boolean useOf) {
        if (count > 0 && total > 0) {
            // Computed in float arithmetic, then widened to double.
            double percent = (count * 1.0f / total * 100.0f);
            String percentStr = null;
            // Values just under 100 show 99, so an incomplete result never reads 100%; 999 of 1000
            // is 99.9 and shows 99.
            if (percent > 99 && percent < 100) {
                percentStr = "99";
            } else if (percent >= .5) {
                // DecimalFormat rounds half-even by default, so 2.5 shows 2 and 3.5 shows 4.
                percentStr = new DecimalFormat("##0").format(percent);
            } else if (percent < .01) {
                percentStr = "< 0.01";
            } else if (percent < .1) {
                percentStr = "< 0.1";
            } else {
                percentStr = "< 1";
            }
            return count + (useOf? " of " + total : "") + " (" + percentStr + "%)";
        } else {
            // With a zero count or zero total no percentage is added: 0 with total 5 gives "0 of
            // 5" with useOf, or "0" without.
            return Long.toString(count) + (useOf? (" of " + total) : "");
        }
    }

    /**
     * Replaces the span's whole class list rather than adding to it; setSuccessStyle below does
     * the same.
     */
    protected void setHealthStyle(Span span, boolean isHealthy) {
        span.setClassName("summary-header " + (isHealthy ? "healthy" : "unmatched"));
    }
    
    protected void setSuccessStyle(Span span, boolean isSuccess) {
        span.setClassName("summary-header " + (isSuccess ? "healthy" : "red"));        
    }

    /**
     * Example: 2 pending, 1 active and 7 completed tables, of which 5 matched, 1 had an error and
     * 1 differed, give total 10, pending 3, failed 1, ignored 0, different 1, so slices of 50, 10,
     * 10, 0 and 30 percent.
     */
    public void updateChart(long matched) {
        long total = pendingTables.size() + activeTables.size() + completedTables.size();
        long pending = pendingTables.size() + activeTables.size();

        long failed = 0;
        long ignored = 0;

        Iterator<CompareTableStatus> iter = completedTables.iterator();
        while (iter.hasNext()) {
            CompareTableStatus tableStatus = iter.next();
            // An error table that is also ignored counts only as ignored.
            failed = failed + (tableStatus.isErrorFlag() && !tableStatus.isIgnoreFlag() ? 1 : 0);
            ignored = ignored + (tableStatus.isIgnoreFlag() ? 1 : 0);
        }
        
        // Different is whatever remains after the other four slices.
        long different = total - matched - pending - failed - ignored;

        double matchedPercent = toPercent(matched, total);
        double diffPercent = toPercent(different, total);
        double pendingPercent = toPercent(pending, total);
        double failedPercent = toPercent(failed, total);
        double ignoredPercent = toPercent(ignored, total);

        // Clearing first makes each refresh replace the previous five values instead of appending
        // to them.
        if (pieDataset.getData() != null) {
        	pieDataset.getData().clear();
        }
        // Order must match the labels and colors in configureChart.
        pieDataset.addData(matchedPercent);
        pieDataset.addData(diffPercent);
        pieDataset.addData(failedPercent);
        pieDataset.addData(ignoredPercent);
        pieDataset.addData(pendingPercent);
        this.chart.update();
    }

    /**
     * A zero total gives 0 instead of dividing by zero; values under 1 keep four decimals and
     * others one, so 1 of 300 gives 0.3333 and 1 of 3 gives 33.3.
     */
    protected double toPercent(long count, long total) {
        double percent = total == 0 ? 0 : count * 1.0f / total * 100.0f;
        BigDecimal bd = new BigDecimal(percent);
        if (percent < 1) {
            bd = bd.setScale(4, RoundingMode.HALF_UP);
        } else {
            bd = bd.setScale(1, RoundingMode.HALF_UP);
        }
        return bd.doubleValue();
    }
    
    /**
     * Thin accessors over the outgoing loaded counters of ChannelStats.
     */
    public long getLoadedOutgoingCount(ChannelStats channelStats) {
        return channelStats.getDataLoadedOutgoing();
    }

    public long getLoadedOutgoingBytes(ChannelStats channelStats) {
        return channelStats.getDataBytesLoadedOutgoing();
    }

    /**
     * Sums the max batch to send of every channel whose reload flag is set, reading channels from
     * the engine's configuration service on each call; it is 0 when none has the flag.
     */
    public int getTotalReloadBatchSize() {
        int totalMaxBatchToSend = 0;
        for (Channel channel : controller.getSymmetricEngine().getConfigurationService().getChannels(false).values()) {
            if (channel.isReloadFlag()) {
                totalMaxBatchToSend += channel.getMaxBatchToSend();
            }
        }
        return totalMaxBatchToSend;
    }

    /**
     * Splits non-OK tables: those with no start time or with status CA go to pending, the rest to
     * active; results are stored in fields and reach the grids only when refreshViews runs.
     */
    public void splitTables() {
        List<CompareTableStatus> incompleteTables = getIncompleteTables();
        // These locals shadow the fields of the same names until they are assigned below.
        List<CompareTableStatus> pendingTables = new ArrayList<CompareTableStatus>();
        List<CompareTableStatus> activeTables = new ArrayList<CompareTableStatus>();
        // An empty list, or one whose first entry is null, leaves both lists empty.
        if (incompleteTables != null && incompleteTables.size() > 0 && incompleteTables.get(0) != null) {
            for (CompareTableStatus table : incompleteTables) {
                // A cancelled table is listed as pending even if it had started.
                if (table.getStartTime() == null || table.getStatus().equals("CA")) {
                    pendingTables.add(table);
                } else {
                    activeTables.add(table);
                }
            }
        }
        if (pendingTablesGrid != null) {
            this.pendingTables = pendingTables;
            pendingTableCount = pendingTables.size();
        } else {
            pendingTablesGrid.setItems(Collections.emptyList());
            pendingTableCount = 0;
        }

        if (activeTablesGrid != null) {
            this.activeTables = activeTables;
            activeTableCount = activeTables.size();
        } else {
            this.activeTables = Collections.emptyList();
            activeTableCount = 0;
        }
    }

    /**
     * With no completed tables an immutable empty list is stored; this class only reads and
     * iterates it afterwards.
     */
    public void loadCompletedTables() {
        if (completedTablesGrid != null) {
            List<CompareTableStatus> completedTables = getCompletedTables();
            if (completedTables != null && completedTables.size() > 0 && completedTables.get(0) != null) {
                this.completedTables = completedTables;
                completedTableCount = completedTables.size();
            } else {
                this.completedTables = Collections.emptyList();
                completedTableCount = 0;
            }
        }
    }

    /**
     * Every status other than OK counts as incomplete, including CA; tableStatuses and each status
     * code must be non-null.
     */
    public List<CompareTableStatus> getIncompleteTables() {
        List<CompareTableStatus> notCompleted = new ArrayList<>();
        for (CompareTableStatus status : tableStatuses) {
            if (!status.getStatus().equals("OK")) {
                notCompleted.add(status);
            }
        }
        return notCompleted;
    }

    public List<CompareTableStatus> getCompletedTables() {
        List<CompareTableStatus> completed = new ArrayList<>();
        for (CompareTableStatus status : tableStatuses) {
            if (status.getStatus().equals("OK")) {
                completed.add(status);
            }
        }
        return completed;
    }

    /**
     * Groups digits with the default locale's separator, so 1234567 becomes 1,234,567 under an
     * English locale; a long never shows a fraction part.
     */
    private String formatNumber(long number) {
        DecimalFormat format = new DecimalFormat("###,###,###.##");
        return format.format(number);
    }

    /**
     * Label order here must match the data order in updateChart and the colors array below.
     */
    private void configureChart() {
        PieChartConfig config = new PieChartConfig();
        config.data()
            .labels("Matched", "Different", "Failed", "Ignored", "Pending")
            .addDataset(pieDataset)
            .and();
        // Full-circle rotation and circumference with zero cutout draw a plain pie, and animation
        // is off so each update redraws at once. The tooltip callback is a JavaScript expression
        // that appends a percent sign, since the data values are percentages.
        config.options()
            .legend()
                .display(true)
            .and()
            .tooltips()
                .callbacks()
                    .label("data.labels[tooltipItem.index] + ': '+ data.datasets[0].data[tooltipItem.index] + '%'")
            .and()
        .and()
        .rotation((Math.PI * 2))
        .circumference((Math.PI * 2))
        .responsive(true)
        .title()
            .display(false)
        .and()
        .animation()
             .animateScale(false)
             .animateRotate(false)
             .duration(0)
         .and()
        .cutoutPercentage(0.0)
        .maintainAspectRatio(false)
        .done();
        pieDataset.borderWidth(0);
        // One color per slice, in label order.
        String[] colors = new String[] {"#008000", "#FFC000", "#D0D0D0", "#F0F0F0", "#eafeea"};
        pieDataset.backgroundColor(colors);
        // Replaces the chart field, so this must run before the chart is added to a layout, as
        // buildProgress does.
        this.chart = new ChartJs(config);
        this.chart.setSizeFull();
    }

    /**
     * Fetches fresh statuses from the compare service on each call, keyed by the current status's
     * source node and compare IDs, then splits them into the pending, active and completed lists.
     * Always returns null.
     */
    public Object refreshData() {
    	this.tableStatuses = this.compareService.findCompareTableStatuses(this.compareStatus.getSourceNodeId(), this.compareStatus.getCompareId());
    	this.compareStatus = this.compareService.findCompareStatus(this.compareStatus.getSourceNodeId(),  this.compareStatus.getCompareId());
    	
	    // When showing the state after repair, fully repaired tables count as matched
	    if ("After Repair".equals(this.repairStateSpan.getText())) {
	        // Only unmatched tables without error or ignore flags that were repaired with zero
	        // rejects are rewritten: match flag set, different, extra and missing zeroed, and
	        // matched rows set to the source row count.
	        for (CompareTableStatus tableStatus : this.tableStatuses) {
	            if (!tableStatus.isErrorFlag() && !tableStatus.isIgnoreFlag() && !tableStatus.isMatchFlag() && 
	            		tableStatus.isRepaired() && tableStatus.getRepairRejectCount() == 0) {
	                tableStatus.setMatchFlag(true);
	                tableStatus.setRowDiffCount(0);
	                tableStatus.setRowExtraCount(0);
	                tableStatus.setRowMissingCount(0);	        			
	                tableStatus.setRowMatchCount(tableStatus.getSourceRowCount());
	            }
	        }
	    }
	    
        // Splitting runs after the rewrite so both lists see the adjusted statuses.
        splitTables();
        loadCompletedTables();
        return null;
    }

    public String getSourceNode(TableReloadStatus status) {
        return status.getSourceNodeId();
    }

    /**
     * Background refresh loads data here; the UI is updated in onBackgroundUIRefresh, which
     * ignores the null this returns.
     */
    @Override
    public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
        return refreshData();
    }

    @Override
    public void onRefresh(Object... params) {
    }

    /**
     * Pushes the fields set by refreshData into the summary, chart, end time, grids and header
     * counts; it fetches nothing itself.
     */
    public void refreshViews() {

        // updateSummary also redraws the chart through updateChart.
        updateSummary();
        updateEndTime();
        pendingTablesGrid.setItems(pendingTables);
        activeTablesGrid.setItems(activeTables);
        completedTablesGrid.setItems(completedTables);
               
        pendingTablesCountSpan.setText(formatNumber(pendingTableCount) + " Tables");
        activeTablesCountSpan.setText(formatNumber(activeTableCount) + " Tables");
        completedTablesCountSpan.setText(formatNumber(completedTableCount) + " Tables");
    }

    /**
     * Runs after the background data load and reuses refreshViews, ignoring its argument.
     */
    @Override
    public void onBackgroundUIRefresh(Object backgroundData) {
        refreshViews();
    }

    @Override
    public void onUIError(Throwable ex) {
    }

    /**
     * Returns false without running exitClosure.
     */
    @Override
    public boolean onExit(Runnable exitClosure) {
        return false;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_compare_and_repair";
    }

    @Override
    public String getTitleKey() {
        return "Compare and Repair";
    }

    @Override
    public void applicationClosing() {
    }

}
