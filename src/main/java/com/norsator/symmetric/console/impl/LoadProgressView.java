/*
 * Shows the progress of one table reload, identified by a TableReloadStatus, as an overview panel,
 * a workflow checklist, a donut of rows loaded, a per-period speed chart and a grid of the load's
 * extract requests. The constructor builds the panels and then runs refreshData and refreshUI
 * once; after that, onBackgroundDataRefresh calls refreshData and onBackgroundUIRefresh calls
 * refreshUI. refreshData re-reads the status, the request, the channel statistics and the extract
 * requests into fields, and updateGridData splits the requests into pending and active lists and
 * builds the list of batch ids to track. refreshUI turns those fields into label states, chart
 * data and grid items. Remote batch statuses arrive through trackRemoteBatches and are applied
 * under UI.access by applyBatchStatus, which changes the row and time counts held on the grid's
 * items.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.remote.BatchStatus;
import com.norsator.symmetric.console.remote.IBatchStatusService;
import com.norsator.symmetric.console.remote.IRemoteStatusService;
import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.Grid.Column;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.grid.dataview.GridListDataView;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.shared.Tooltip;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.shared.Registration;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.AbstractSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.ExtractRequest;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.OutgoingBatches;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfo.ProcessStatus;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.statistic.ChannelStats;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.ThemeChangedEvent;
import org.vaadin.addons.chartjs.ChartJs;
import org.vaadin.addons.chartjs.config.DonutChartConfig;
import org.vaadin.addons.chartjs.config.LineChartConfig;
import org.vaadin.addons.chartjs.data.LineDataset;
import org.vaadin.addons.chartjs.data.PieDataset;
import org.vaadin.addons.chartjs.options.InteractionMode;
import org.vaadin.addons.chartjs.options.Position;
import org.vaadin.addons.chartjs.options.scale.Axis;
import org.vaadin.addons.chartjs.options.scale.CategoryScale;
import org.vaadin.addons.chartjs.options.scale.LinearScale;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.MessageDialog;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;

/**
 * The data half and the UI half of the background refresh are separate methods.
 * onBackgroundDataRefresh only calls refreshData, which gathers values into fields.
 * onBackgroundUIRefresh only calls refreshUI, which reads those fields. So any new value shown on
 * screen must be stored by refreshData first and rendered by refreshUI afterwards.
 */
@SuppressWarnings("serial")
public class LoadProgressView extends PanelLayout implements BackgroundRefreshListener<Object>, TitleKeyed, ConsoleView {

    private static final long serialVersionUID = 1L;
    /**
     * Pixel height given to the row that holds every panel. buildLayout reads it once, so changing
     * it later has no effect on a view that is already built.
     */
    private int dashboardHeight = 331;
    /**
     * Replaced on each refreshData and swapped for an empty TableReloadStatus when the lookup
     * finds nothing. Code that runs after the constructor can therefore call its getters without a
     * null check.
     */
    protected TableReloadStatus status;
    /**
     * Looked up by the status's load id on each refreshData, with the same empty-object fallback
     * as status. The overview and workflow panels read it only while they are being built, so
     * later changes reach only refreshProgress.
     */
    private TableReloadRequest reloadRequest;
    private Span endTimeSpan = new Span();
    private Label assigningLabel;
    private Label calcTablesLabel;
    private Label processDataLabel;
    private Label calcRowsLabel;
    private Label calcBatchesLabel;
    private Label loadDataLabel;
    private Label setupLabel;
    private Label finalizeLabel;
    private Span loadIdSpan = new Span("?");
    private Span tableCountSpan = new Span("?");
    private Span rowsSpan = new Span("...");
    private Span batchesSpan = new Span("?");
    private Span processPercentSpan = new Span("?");
    private Span setupPercentSpan = new Span("");
    private Span loadPercentSpan = new Span("");
    private Span finalizePercentSpan = new Span("");
    /**
     * Text for the setup step, chosen once in buildWorkflowLayout. Every markLabel call on
     * setupLabel passes this text, so the label keeps the wording chosen at build time instead of
     * going back to the default.
     */
    private String setupLabelText = "Setting Up Load";
    private Span rowsLoadedSpan = new Span("");
    private Span rowsPerSecSpan = new Span("");
    private Span percentSpan = new Span("");
    private Label elapsedLabel = new Label("");
    private Label remainingLabel = new Label("");
    private PieDataset pieData = new PieDataset();
    private ChartJs donutChart = new ChartJs();
    private Div detailsDiv;
    private VerticalLayout speedLayout;
    /**
     * Channel statistics per period start time, mapped by channel id, as returned for the window
     * computed in refreshData. Because it is a TreeMap, updateCharts walks the periods in time
     * order.
     */
    private TreeMap<Date, Map<String, ChannelStats>> channelStatsByTime = new TreeMap<>();
    /**
     * X-axis labels, handed to the line chart config in buildSpeedChart. updateCharts clears and
     * refills this list before calling speedChart.update().
     */
    private List<String> chartLabels = new ArrayList<String>();
    private ChartJs speedChart = new ChartJs();
    /**
     * Flat line at the current rows/sec: updateCharts adds one copy of the same value for each x
     * label. It sets no axis id.
     */
    private LineDataset currentRowsDataset = new LineDataset();
    /**
     * Average rows/sec per period, drawn on the y1 axis.
     */
    private LineDataset avgRowsDataset = new LineDataset();
    /**
     * Average MiB/sec per period, drawn on the y2 axis.
     */
    private LineDataset avgMibDataset = new LineDataset();
    /**
     * Running total of rows, added to by formatRate whenever it is called with isLoading true,
     * which happens in computeProgress's in-progress load branch. updateCharts divides it by
     * loadedMillisTotal to get the current rate. applyBatchStatus sets both totals back to zero.
     */
    private BigDecimal loadedRowsTotal = BigDecimal.ZERO;
    /**
     * Millisecond total that goes with loadedRowsTotal. updateCharts only computes a current rate
     * while this is above zero.
     */
    private BigDecimal loadedMillisTotal = BigDecimal.ZERO;
    /**
     * Set at the end of updateCharts to the sum of the per-period rows/sec values divided by the
     * number of points. The next updateCharts uses it for the Remaining estimate.
     */
    private long avgRowsPerPeriod;
    /**
     * Length of one statistics period in minutes. refreshData recomputes it as a thirtieth of the
     * observed window, with a floor of 5. That new value also sets how far before the start the
     * next window begins.
     */
    private int periodMinutes = 5;
    /**
     * Comma-separated batch ids whose remote status trackRemoteBatches asks for. updateGridData
     * fills it. If it is empty, no fetch is made.
     */
    private StringBuilder trackBatchList = new StringBuilder();
    /**
     * Loaded rows per request id as read from the database, saved by updateGridData before cached
     * batch statuses are added. applyBatchStatus resets a request to this value before re-adding
     * the cache, so a batch is not counted twice.
     */
    private Map<Long, Long> loadedRowsByRequest = new HashMap<>();
    /**
     * Loaded milliseconds per request id, saved and used the same way as loadedRowsByRequest.
     */
    private Map<Long, Long> loadedMillisByRequest = new HashMap<>();
    
    // Pending table grid
    private Span pendingCountSpan = new Span("0");
    /**
     * Built from the ExtractRequest bean properties like the other two grids.
     */
    private Grid<ExtractRequest> pendingGrid = new Grid<>(ExtractRequest.class);
    /**
     * Requests that are not extracting, not transferring and have no transferred rows yet.
     * updateGridData replaces the whole list on each call.
     */
    private List<ExtractRequest> pendingTables = new ArrayList<>();
    private Integer pendingCount = 0;
    
    // Processing extract 
    private Map<String, ProcessInfo> extractingProcesses = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    
    // Processing transfer
    private Map<String, ProcessInfo> transferringProcesses = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    
    // Active table grid
    private Span activeCountSpan = new Span("0");
    /**
     * The only grid placed on screen. refreshUI fills it with the pending, active or completed
     * lists, or all three, according to statusSelect.
     */
    private Grid<ExtractRequest> activeGrid = new Grid<>(ExtractRequest.class);
    private List<ExtractRequest> activeTables = new ArrayList<>();
    private Integer activeCount = 0;

    // Completed table grid
    private Span completeCountSpan = new Span("0");
    /**
     * Completed requests are shown through activeGrid. This grid is only compared against null
     * before completedTables is replaced.
     */
    private Grid<ExtractRequest> completeGrid = new Grid<>(ExtractRequest.class);
    private List<ExtractRequest> completedTables = new ArrayList<>();
    /**
     * Cleared and refilled on each refreshUI, then given to activeGrid.setItems. The search filter
     * applies on top of it.
     */
    private List<ExtractRequest> filteredTables = new ArrayList<>();
    private Integer completeCount = 0;
    /**
     * At most one error click listener exists at a time, whichever label received it.
     * markLabelDone and markLabelActive remove it when the label they are given has the error
     * class.
     */
    private Registration errorClickRegistration = null;

    // Search
    private GridListDataView<ExtractRequest> gridDataView;
    private TextField searchField = new TextField();
    /**
     * Its items are plain strings, and refreshUI compares against those exact strings. Renaming an
     * item means changing the matching branch there too.
     */
    private Select<Object> statusSelect;

    /**
     * The INSERT_LOAD_EVENTS process for this load, once found. It stays cached, so the view keeps
     * reading that ProcessInfo even after the process finishes.
     */
    private ProcessInfo loadProcess = null;
    
    /**
     * Order matters here. The labels must exist before buildLayout places them. buildLayout reads
     * status and reloadRequest as they are set here. Then refreshData reloads the status from the
     * database and refreshUI fills every panel.
     */
    public LoadProgressView(final ConsoleController controller, TableReloadStatus status) {
        super(controller, null, controller.getMessage("Outgoing Load Details"));
        this.status = status;
        // The empty-object fallbacks let later getters run without null checks. The request is
        // looked up by the load id of the status as passed in.
        if (this.status == null) {
            this.status = new TableReloadStatus();
        }
        
        // The request is looked up by the load id of the status that was passed in, or of the
        // empty fallback status.
        reloadRequest = controller.getSymmetricEngine().getDataService().getTableReloadRequest(this.status.getLoadId());
        
        if (reloadRequest == null) {
            reloadRequest = new TableReloadRequest();
        }

        setPadding(false);
        setSpacing(false);
        addClassName("mt-2");
        addClassName("pt-2");
        setSizeFull();

        // Created here rather than in buildWorkflowLayout, because refreshProgress later changes
        // them through the markLabel methods.
        assigningLabel = new Label(VaadinIcon.MINUS, "Assigning a Load ID");
        assigningLabel.setWidth("50%");
        calcTablesLabel = new Label(VaadinIcon.MINUS, "Calculating Tables");
        calcRowsLabel = new Label(VaadinIcon.MINUS, "Calculating Rows");
        processDataLabel = new Label(VaadinIcon.MINUS, "Processing Data");
        calcBatchesLabel = new Label(VaadinIcon.MINUS, "Calculating Batches");
        loadDataLabel = new Label(VaadinIcon.MINUS, "Loading Data");
        setupLabel = new Label(VaadinIcon.MINUS, "Setting Up Load");
        finalizeLabel = new Label(VaadinIcon.MINUS, "Finalizing Load");
                
        // Java evaluates the receiver before the argument. The built layout therefore goes into
        // the content held before buildLayout runs, while the createPanel calls inside buildLayout
        // reassign the content field.
        content.add(buildLayout(status));
        // By now content refers to the content that the last createPanel call made, which belongs
        // to the Progress Detail panel.
        content.setSizeFull();

        // refreshData must run before refreshUI, because refreshUI reads the table lists, the
        // counts and the chart data that refreshData stores.
        refreshData();
        refreshUI();
        
        // A theme change only redraws the speed chart. The donut keeps its colors.
        ComponentUtil.addListener(UI.getCurrent(), ThemeChangedEvent.class, e -> onThemeChanged(e));    
    }
    
    @Override
    public void init() {
    }
    
    /**
     * Fills detailsDiv with five panels whose grid classes (col-lg-3, 3, 2, 4 and 12) put
     * overview, workflow, progress and speed side by side on wide screens, with the detail grid on
     * its own row. The panels appear in the order they are added, so speed must be added after
     * progress and before the detail panel.
     */
    public VerticalLayout buildLayout(TableReloadStatus status) {

        VerticalLayout overallLayout = new VerticalLayout();
        overallLayout.setPadding(false);
        overallLayout.addClassName("container-fluid");
        
        detailsDiv = new Div();
        detailsDiv.addClassName("row");
        detailsDiv.setWidthFull();
        // A fixed height. The panels inside size themselves to it.
        detailsDiv.setHeight(dashboardHeight + "px");
        overallLayout.add(detailsDiv);
        overallLayout.expand(detailsDiv);
        
        // add overview panel
        VerticalLayout overviewLayout = createPanel("Overview", new Icon(VaadinIcon.EXCHANGE), 
                buildOverviewLayout(), null, true);
        overviewLayout.setWidth(null);
        overviewLayout.addClassName("col-lg-3");
        detailsDiv.add(overviewLayout);


        // add workflow panel
        VerticalLayout workflowLayout = createPanel("Workflow", new Icon(VaadinIcon.LIST), 
                buildWorkflowLayout(), null, true);
        workflowLayout.setWidth(null);
        workflowLayout.addClassName("col-lg-3");
        detailsDiv.add(workflowLayout);

        // add progress pane
        VerticalLayout progressLayout = createPanel("Progress", new Icon(VaadinIcon.LINE_CHART), 
                buildProgressLayout(), null, false);
        progressLayout.setWidth(null);
        progressLayout.addClassName("col-lg-2");
        // buildSpeedLayout, called next, appends its own panel to detailsDiv, so calling it here
        // places the speed panel after the progress panel.
        detailsDiv.add(progressLayout);

        // add speed pane
        buildSpeedLayout();
        
        pendingCountSpan.addClassName("speed-header");
        pendingCountSpan.getStyle().setPaddingBottom("10px");
        activeCountSpan.addClassName("speed-header");
        activeCountSpan.getStyle().setPaddingBottom("10px");
        completeCountSpan.addClassName("speed-header");
        completeCountSpan.getStyle().setPaddingBottom("10px");
        HorizontalLayout counts = new HorizontalLayout();

        // add status selector
        statusSelect = new Select<>();
        // The four strings must match the equals checks in refreshUI exactly.
        List<Object> statusList = new ArrayList<>();
        statusList.add("Any Status");
        statusList.add("Pending");
        statusList.add("Active");
        statusList.add("Complete");
        statusSelect.setItems(statusList);
        statusSelect.setValue("Any Status");
        // Any change of the status filter runs the whole of refreshUI, remote batch fetch
        // included.
        statusSelect.addValueChangeListener(e -> onStatusChanged(e));
        
        counts.setAlignItems(FlexComponent.Alignment.END);
        counts.add(pendingCountSpan);
        counts.add(activeCountSpan);
        counts.add(completeCountSpan);
        counts.add(statusSelect);
        counts.add(searchField);
        // Added once here; refreshUI runs on every background refresh and only re-attaches the
        // filter.
        searchField.addValueChangeListener(e -> onSearchChanged(e));

        // add progress details panel
        VerticalLayout tableDetailsLayout = createPanel("Progress Detail", new Icon(VaadinIcon.AUTOMATION), 
                buildActiveGrid(), counts, true);
        tableDetailsLayout.setWidth(null);
        tableDetailsLayout.addClassName("col-lg-12");
        detailsDiv.add(tableDetailsLayout);
        
        return overallLayout;
        
    }
    
    /**
     * Builds label and value rows from status and reloadRequest as they are when called. Only the
     * end time is updated later, through updateEndTime. The Tables value shows the channel if one
     * is set, otherwise Full or Partial.
     */
    public VerticalLayout buildOverviewLayout() {
        VerticalLayout overviewValuesLayout = new VerticalLayout();
        overviewValuesLayout.setSizeFull();
  
        Span sourceNode = new Span("Source:");
        sourceNode.setWidth("50px");
        Span targetNode = new Span("Target:");
        targetNode.setWidth("50px");
        Span type = new Span("Tables:");
        type.setWidth("50px");
        Span before = new Span("Before:");
        before.setWidth("50px");
        Span sourceNodeValue = new Span(status.getSourceNodeId());
        Span targetNodeValue = new Span(status.getTargetNodeId());
        Span typeValue = new Span(reloadRequest.getChannelId() != null ? "Channel: " + reloadRequest.getChannelId() : 
                (reloadRequest.isFullLoadRequest() ? "Full" : "Partial"));
        // The first matching case wins: create tables; delete first with no custom SQL; custom SQL
        // containing the lowercase word truncate; any other custom SQL; none. So a delete-first
        // request with before SQL "truncate table t" shows Truncate Tables.
        Span beforeValue = new Span(reloadRequest.isCreateTable() ? "Create Tables" : 
            (reloadRequest.isDeleteFirst() && reloadRequest.getBeforeCustomSql() == null ? "Delete First" : 
                (reloadRequest.getBeforeCustomSql() != null && reloadRequest.getBeforeCustomSql().contains("truncate")) ? "Truncate Tables":
                    (reloadRequest.getBeforeCustomSql() != null ? "Custom SQL" : "None")));
        Span startTime = new Span("Started:");
        startTime.setWidth("50px");
        Span startTimeValue = new Span(ButtonFactory.formatDate(controller, status.getStartTime()));
        Span endTime = new Span("Ended:");
        endTime.setWidth("50px");
        
        overviewValuesLayout.add(new HorizontalLayout(sourceNode, sourceNodeValue));
        overviewValuesLayout.add(new HorizontalLayout(targetNode, targetNodeValue));
        overviewValuesLayout.add(new HorizontalLayout(type, typeValue));
        overviewValuesLayout.add(new HorizontalLayout(before, beforeValue));
        overviewValuesLayout.add(new HorizontalLayout(startTime, startTimeValue));
        overviewValuesLayout.add(new HorizontalLayout(endTime, endTimeSpan));
        
        // Fills endTimeSpan once while building. refreshUI calls updateEndTime again on each
        // refresh.
        updateEndTime();
        return overviewValuesLayout;
    }
    
    protected void updateEndTime() {
        // Uses the end time when set. A completed load without one falls back to the last update
        // time, and a running load shows nothing.
        String endTimeString = "";
        if (status.getEndTime() != null) {
            endTimeString = ButtonFactory.formatDate(controller, status.getEndTime());
        } else if (status.isCompleted()) {
            endTimeString = ButtonFactory.formatDate(controller, status.getLastUpdateTime());
        }
        endTimeSpan.setText(endTimeString);
    }
    
    /**
     * Places the step rows in a fixed order: assigning, tables, processing, rows, batches, an
     * optional setup row, loading, finalizing. Labels and spans are fields, so refreshProgress can
     * change them later without rebuilding the layout.
     */
    public VerticalLayout buildWorkflowLayout() {
        VerticalLayout workflowLayout = new VerticalLayout();
        workflowLayout.setSpacing(false);
        workflowLayout.setPadding(false);
        workflowLayout.setWidth("100%");
        
        assigningLabel.addClassName("list-item");
        calcTablesLabel.addClassName("list-item");
        processDataLabel.addClassName("list-item");
        calcRowsLabel.addClassName("list-item");
        calcBatchesLabel.addClassName("list-item");
        setupLabel.addClassName("list-item");
        loadDataLabel.addClassName("list-item");
        finalizeLabel.addClassName("list-item");
        
        loadIdSpan.addClassName("speed-header");
        tableCountSpan.addClassName("speed-header");
        processPercentSpan.addClassName("speed-header");
        rowsSpan.addClassName("speed-header");
        batchesSpan.addClassName("speed-header");
        setupPercentSpan.addClassName("speed-header");
        loadPercentSpan.addClassName("speed-header");
        finalizePercentSpan.addClassName("speed-header");

        HorizontalLayout assigningLayout = new HorizontalLayout(assigningLabel, loadIdSpan);
        assigningLayout.setWidthFull();
        HorizontalLayout calcTblLayout = new HorizontalLayout(calcTablesLabel, tableCountSpan);
        calcTblLayout.setWidthFull();
        HorizontalLayout calcRowsLayout = new HorizontalLayout(calcRowsLabel, rowsSpan);
        calcRowsLayout.setWidthFull();
        HorizontalLayout calcBtchLayout = new HorizontalLayout(calcBatchesLabel, batchesSpan);
        calcBtchLayout.setWidthFull();
        HorizontalLayout processDataLayout = new HorizontalLayout(processDataLabel, processPercentSpan);
        processDataLayout.setWidthFull();
        
        workflowLayout.add(assigningLayout, calcTblLayout, processDataLayout, calcRowsLayout, calcBtchLayout);
        
        // add the setup label if necessary
        if (reloadRequest != null && reloadRequest.hasSetupBatches()) {
            // Same order of checks as the overview's Before value, except that a blank custom SQL
            // string counts as none here because isNotBlank is used. If no case matches, the
            // default "Setting Up Load" text is kept.
            if (reloadRequest.isCreateTable()) {
                setupLabelText = "Creating Tables";
            } else if (StringUtils.isNotBlank(reloadRequest.getBeforeCustomSql())) {
                if (reloadRequest.getBeforeCustomSql().contains("truncate")) {
                    setupLabelText = "Truncating Tables";
                } else {
                    setupLabelText = "Custom SQL";
                }
            } else if (reloadRequest.isDeleteFirst()) {
                setupLabelText = "Deleting Data";
            }
            
            // The setup row exists only when the request has setup batches. Without them
            // setupLabel is never attached, but refreshProgress still marks it.
            setupLabel.setText(setupLabelText);
            HorizontalLayout settingUpLayout = new HorizontalLayout(setupLabel, setupPercentSpan);
            settingUpLayout.setWidthFull();
            workflowLayout.add(settingUpLayout);
        }

        HorizontalLayout loadingLayout = new HorizontalLayout(loadDataLabel, loadPercentSpan);
        loadingLayout.setWidthFull();
        HorizontalLayout finalizingLayout = new HorizontalLayout(finalizeLabel, finalizePercentSpan);
        finalizingLayout.setWidthFull();
        workflowLayout.add(loadingLayout, finalizingLayout);

        return workflowLayout;
    }  
    
    /**
     * Stacks the donut, the percent, the rows and the rate at the top. A growing filler pushes the
     * elapsed and remaining labels to the bottom.
     */
    public VerticalLayout buildProgressLayout() {
        VerticalLayout progressRowsLayout = new VerticalLayout();
        progressRowsLayout.setPadding(false);
        progressRowsLayout.setMargin(false);
        progressRowsLayout.setSpacing(false);
        
        buildDonutChart();
        
        // Placeholder until updateCharts has an average rate to estimate from.
        if (!status.isCompleted()) {
            remainingLabel.setText("<b>Remaining:</b> ...");
        }
        
        Div filler = new Div();        
        
        progressRowsLayout.add(donutChart, percentSpan, rowsLoadedSpan, rowsPerSecSpan, 
                filler, elapsedLabel, remainingLabel);
        // The filler takes the spare height. Without it, the elapsed and remaining labels would
        // sit directly under the rate.
        progressRowsLayout.setFlexGrow(2.0, filler);
        progressRowsLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, percentSpan, donutChart, 
                rowsLoadedSpan, rowsPerSecSpan);
        progressRowsLayout.setAlignSelf(FlexComponent.Alignment.END, elapsedLabel, remainingLabel);
        percentSpan.addClassName("chart-donut-percent");

        return progressRowsLayout;
    }
    
    /**
     * buildSpeedChart must run first, because it replaces the speedChart field that the panel
     * wraps.
     */
    protected void buildSpeedLayout() {
        buildSpeedChart();
        speedLayout = createPanel("Speed", new Icon(VaadinIcon.DASHBOARD), speedChart, null, true);
        speedLayout.setWidth(null);
        speedLayout.addClassNames("col-lg-4");
        detailsDiv.add(speedLayout);
    }

    /**
     * Wraps a component in a panel with an info header. headerLayout puts extra controls in the
     * header; the detail panel passes its counts and search row here.
     */
    public VerticalLayout createPanel(String name, Icon icon, Component component, Component headerLayout, boolean useMargin) {
        VerticalLayout layout = new VerticalLayout();
        layout.addClassName("dashboard_vertical_layout");
        layout.addClassName("col-md-12");
        layout.addClassName("mb-2");
        layout.setSpacing(false);
        layout.setPadding(false);
        layout.getStyle().set("padding", "0 8px");

        FlexLayout panel = new FlexLayout();
        panel.addClassName("dashboard_panel_content");
        panel.setSizeFull();
        
        // Reassigns the view's content field. After buildLayout, content refers to the last panel
        // built, which is Progress Detail.
        content = new VerticalLayout();
        content.setMargin(false);
        content.setSpacing(false);
        content.setWidthFull();
        content.setHeight("99%");
        panel.add(content);
        layout.add(panel);
        
        // The header goes into content before the component, so the component sits below it.
        HorizontalLayout header = AbstractDashboardPanel.createInfoHeader(name, null, icon, headerLayout);  
        content.add(header);

        // The component takes all height left under the header.
        content.addAndExpand(component);

        return layout;
    }
    
    /**
     * Starts from the bean-property columns and trims them. Then it adds custom columns for
     * batches, rows, extract, transfer, load, total time, the three rates and bulk loaded. Each
     * column gets a comparator so that sorting uses numbers, not the rendered components.
     */
    public VerticalLayout buildActiveGrid() {
        VerticalLayout activeLayout = new VerticalLayout();
        
        activeGrid.setWidthFull();
        activeGrid.setMultiSort(true);
        activeGrid.setHeight("400px");
        removeUnusedColumns(activeGrid);
        
        // add a button to link to the batch view for the given table
        Column<ExtractRequest> batches = activeGrid.addColumn(new ComponentRenderer<>(
                extractRequest -> viewButton(extractRequest)));
        // The key is what the column-order call below finds it by.
        batches.setHeader("Batches").setKey("batches").setAutoWidth(true);
        
        // The comparator sorts by the numeric row count, because the cell is a component.
        Column<ExtractRequest> rows = activeGrid.addColumn(new ComponentRenderer<>(
                extractRequest -> rowsCell(extractRequest)))
                .setComparator(extractRequest -> rowsValue(extractRequest));
        rows.setHeader("Rows").setKey("row").setAutoWidth(true);
        // Grid.setColumnOrder expects every current column to be listed. It therefore runs before
        // the remaining columns are added.
        activeGrid.setColumnOrder(
                activeGrid.getColumnByKey("tableName"),
                activeGrid.getColumnByKey("batches"),
                activeGrid.getColumnByKey("row"),
                activeGrid.getColumnByKey("requestId"));

        Column<ExtractRequest> requestIdColumn = activeGrid.getColumnByKey("tableName");
        // The initial sort by table name. The multi-column sort set at the end of this method
        // replaces it.
        activeGrid.sort(GridSortOrder.asc(requestIdColumn).build());
        
        Column<ExtractRequest> extractColumn = activeGrid.addColumn(new ComponentRenderer<>(
                extractRequest -> extractCell(extractRequest)))
                .setHeader("Extract").setKey("extractProgress")
                .setAutoWidth(true).setComparator(
                        extractRequest -> extractedMillisValue(extractRequest));
        
        // Decides both the Transfer and the Transfer Rate columns. The sort below can only name
        // those columns when they exist.
        Boolean showTransfer = true;
        Column<ExtractRequest> transferColumn = null;
        // no transfer column when the target node's engine runs in this process
        if (AbstractSymmetricEngine.
                findEngineByNodeId(status.getTargetNodeId()) != null) {
            // The transfer columns are left out in this case, so transferColumn and
            // transferRateColumn stay null.
            showTransfer = false;
        }
        
        if (showTransfer) {
            transferColumn = activeGrid.addColumn(new ComponentRenderer<>(
                    extractRequest -> transferCell(extractRequest)))
                    .setHeader("Transfer").setKey("transferProgress")
                    .setAutoWidth(true).setComparator(
                            extractRequest -> transferredMillisValue(extractRequest));
        }
        
        Column<ExtractRequest> loadColumn = activeGrid.addColumn(new ComponentRenderer<>(
                extractRequest -> loadCell(extractRequest)))
                .setHeader("Load").setKey("loadProgress")
                .setAutoWidth(true).setComparator(
                        extractRequest -> loadedMillisValue(extractRequest));
        
        Column<ExtractRequest> totalTimeColumn = activeGrid.addColumn(new ComponentRenderer<>(
                extractRequest -> totalTimeCell(extractRequest)))
                .setHeader("Total Time").setComparator(
                        extractRequest -> totalTimeMillis(extractRequest));
        
        Column<ExtractRequest> extractRateColumn = activeGrid.addColumn(
                extractRequest -> extractRateText(extractRequest))
                .setHeader("Extract Rate").setComparator(
                        extractRequest -> extractRateValue(extractRequest));
        
        Column<ExtractRequest> transferRateColumn = null;
        if (showTransfer) {
            transferRateColumn = activeGrid.addColumn(
                    extractRequest -> transferRateText(extractRequest))
                    .setHeader("Transfer Rate").setComparator(
                            extractRequest -> transferRateValue(extractRequest));
        }
        
        Column<ExtractRequest> loadRateColumn = activeGrid.addColumn(
                extractRequest -> loadRateText(extractRequest))
                .setHeader("Load Rate").setComparator(
                        extractRequest -> loadRateValue(extractRequest));
        
        Column<ExtractRequest> bulkLoadedColumn = activeGrid.addColumn(new ComponentRenderer<>(
                extractRequest -> bulkLoadedCell(extractRequest)))
                .setHeader("Bulk Loaded").setComparator(
                        extractRequest -> bulkLoadedPercent(extractRequest));
        
        // Applies to every column present at this point, the hidden requestId column included.
        for (Column<ExtractRequest> column : activeGrid.getColumns()) {
            column.setResizable(true);
        }
        
        Column<ExtractRequest> tableNameColumn = activeGrid.getColumnByKey("tableName");
        if (showTransfer) {
            // A separate branch is needed because the transfer columns are null when not shown and
            // cannot go into the sort chain.
            activeGrid.sort(GridSortOrder.asc(tableNameColumn)
                    .thenAsc(extractColumn)
                    .thenAsc(transferColumn)
                    .thenAsc(transferRateColumn)
                    .thenAsc(loadColumn)
                    .thenAsc(rows)
                    .thenAsc(totalTimeColumn)
                    .thenAsc(bulkLoadedColumn)
                    .thenAsc(extractRateColumn)
                    .thenAsc(loadRateColumn)
                    .build());
        } else {
            activeGrid.sort(GridSortOrder.asc(tableNameColumn)
                    .thenAsc(extractColumn)
                    .thenAsc(loadColumn)
                    .thenAsc(rows)
                    .thenAsc(totalTimeColumn)
                    .thenAsc(bulkLoadedColumn)
                    .thenAsc(extractRateColumn)
                    .thenAsc(loadRateColumn)
                    .build());
        }

        activeLayout.add(activeGrid);
        
        return activeLayout;
    }
    
    /**
     * Reads the number back out of the formatted rate string. For example, "1,234.5 rows/s" gives
     * the first token "1,234.5", then "1234.5" once commas are removed. An empty rate or "err"
     * makes parseFloat throw, so the result is 0. Each call recomputes progress, so for the load
     * type it also adds to the loaded totals.
     */
    protected float parseRate(ExtractRequest reloadRequest, String type) {
        float rowsPerSec = 0;
        try {
            rowsPerSec = Float.parseFloat(computeProgress(reloadRequest, type).getRowsPerSec().split(" ")[0].replace(",", ""));
        } catch (NumberFormatException e) {
            rowsPerSec = 0;
        }
        return rowsPerSec;
    }
    
    /**
     * Open the batch view
     */
    protected void openBatchView(long startId, long endId) {
        // If this engine is the target node, the incoming batch view is opened; otherwise the
        // outgoing one. Both receive the filter "batchId:start:end".
        if (controller.getSymmetricEngine().getNodeId().equals(status.getTargetNodeId())) {
            controller.goToView(controller.getMessage("Manage"), controller.getMessage("Incoming Batches"), "batchId:" + startId + ":" + endId);
        } else {
            controller.goToView(controller.getMessage("Manage"), controller.getMessage("Outgoing Batches"), "batchId:" + startId + ":" + endId);
        }
    }
    
    /**
     * The percentage of loaded rows that were bulk loaded, rounded and capped at 100. For example,
     * 250 bulk of 1,000 loaded gives 25%. With no loaded rows the layout is returned empty.
     */
    public HorizontalLayout buildBulkLayout(ExtractRequest extract) {
        long bulkRowCount = extract.getNumRowsBulkLoaded();
        long totalLoadedRowCount = extract.getLoadedRows();       
        HorizontalLayout layout = new HorizontalLayout();        
        if (totalLoadedRowCount > 0) {
            int percent = Math.round(((float) bulkRowCount / totalLoadedRowCount) * 100);
            if (percent > 100) {
                percent = 100;
            }
            Span span = new Span(percent + "%");
            layout.add(span);
        }    
        return layout;
    }
    
    /**
     * Sums the extract, load and transfer milliseconds. A zero total leaves the cell empty rather
     * than showing a zero duration.
     */
    public HorizontalLayout buildTotalTimeLayout(ExtractRequest extract) { 
        long totalTime = 0;       
        totalTime = extract.getExtractedMillis();
        totalTime  += extract.getLoadedMillis();
        totalTime += extract.getTransferredMillis();
        
        HorizontalLayout layout = new HorizontalLayout();        
        if (totalTime != 0) {
            Span hold = new Span(ButtonFactory.formatDuration(totalTime));
            layout.add(hold);
        }    
        return layout;
    }
    
    /**
     * Passes isLoading false, so this never adds to loadedRowsTotal or loadedMillisTotal.
     */
    public String formatRowsPerSec(long dataCount, long millis) {
        return formatRate(dataCount, millis,false);
    }
        
    /**
     * Only visible columns are changed. The hidden requestId column keeps its sort setting.
     */
    protected void disableSorting(Grid<ExtractRequest> grid) {
        for (Grid.Column<ExtractRequest> column : grid.getColumns()) {
            if (column.isVisible()) {
                column.setSortable(false);
            }
        } 
    }
    
    /**
     * Drops bean columns that the custom columns replace or that are not shown.
     */
    private void removeUnusedColumns(Grid<ExtractRequest> grid) {
        
        // remove unused columns
        grid.getColumnByKey("requestId").setVisible(false);
        // requestId is hidden rather than removed, because buildActiveGrid looks it up by key for
        // the column order.
        grid.removeColumnByKey("nodeId");
        grid.removeColumnByKey("status");
        grid.removeColumnByKey("startBatchId");
        grid.removeColumnByKey("endBatchId");
        grid.removeColumnByKey("triggerId");
        grid.removeColumnByKey("routerId");
        grid.removeColumnByKey("triggerRouter");
        grid.removeColumnByKey("lastUpdateTime");
        grid.removeColumnByKey("createTime");
        grid.removeColumnByKey("queue");
        grid.removeColumnByKey("loadId");
        grid.removeColumnByKey("transferredMillis");
        grid.removeColumnByKey("loadedMillis");
        grid.removeColumnByKey("extractedMillis");
        grid.removeColumnByKey("extractedRows");
        grid.removeColumnByKey("transferredRows");
        grid.removeColumnByKey("loadedRows");
        grid.removeColumnByKey("lastTransferredBatchId");
        grid.removeColumnByKey("lastLoadedBatchId");
        grid.removeColumnByKey("loadedTime");
        grid.removeColumnByKey("parentRequestId");
        grid.removeColumnByKey("threadId");
        grid.removeColumnByKey("extractThreadId");
        grid.removeColumnByKey("loadThreadId");
        grid.removeColumnByKey("numRowsBulkLoaded");
        grid.removeColumnByKey("rows");
    }
    
    /**
     * Takes the first INSERT_LOAD_EVENTS process whose current load id equals this load's. If
     * there is none, loadProcess stays null and the next call searches again.
     */
    public void findLoadProcess() {
        List<ProcessInfo> processInfos = controller.getSymmetricEngine().getStatisticManager().getProcessInfos();
        for (ProcessInfo processInfo : processInfos) {
            if (processInfo.getProcessType() == ProcessType.INSERT_LOAD_EVENTS && 
                    processInfo.getCurrentLoadId() == status.getLoadId()) {
                loadProcess = processInfo;
                break;
            }
        }        
    }
    
    public void refreshProgress() {
        
        // The search stops once a process is found, and it is not repeated after that.
        if (loadProcess == null) {
            findLoadProcess();
        }
         
         // Sets the label icons, texts and the percentage and count spans for each workflow step.
         // Later blocks overwrite earlier ones, so completion, cancellation and batch errors take
         // precedence in that order.
         int processPercent = 0;
         
         if (loadProcess != null) {
             // Example: 250 of 1,000 data rows processed gives 25%. When both counts are 0 the
             // else branch reports Completed.
             if (loadProcess.getCurrentDataCount() < loadProcess.getTotalDataCount()) {
                 markLabelActive(processDataLabel, "Preparing Data");
                 processPercent = (int)(((double) loadProcess.getCurrentDataCount() / loadProcess.getTotalDataCount()) * 100);
                 processPercentSpan.setText(formatNumber(processPercent) + "%");
             } else if (loadProcess.getCurrentDataCount() >= loadProcess.getTotalDataCount()) {
                 processPercentSpan.setText("Completed");
                 markLabelDone(processDataLabel, "Preparing Data");
             }
         }

        int setupPercent = 0;
        int finalizePercent = 0;
        
        if (status != null) {
            // Division by a zero setup batch count gives NaN, which casts to 0, or Infinity, which
            // casts to Integer.MAX_VALUE. Neither falls strictly between 0 and 100, so the span
            // stays empty. Example: 3 of 4 setup batches gives 75%.
            setupPercent = (int)(((double) status.getSetupBatchLoaded() / status.getSetupBatchCount()) * 100);
            if (setupPercent < 100 && setupPercent > 0) {
                setupPercentSpan.setText(setupPercent + "%");
            } else {
                setupPercentSpan.setText("");
            }

            // Computed the same way as the setup percent. For example, 1 of 2 finalize batches
            // gives 50%.
            finalizePercent = (int)(((double) status.getFinalizeBatchLoaded() / 
                    status.getFinalizeBatchCount()) * 100);
            if (finalizePercent < 100 && finalizePercent > 0) {
                finalizePercentSpan.setText(finalizePercent + "%");
            } else {
                finalizePercentSpan.setText("");
            }
        }
        
        // status is replaced by an empty object whenever a lookup finds nothing, so the branches
        // below work out the step from the request and the status.
        if (status == null) {
            markLabelActive(assigningLabel, "Assigning a Load ID");
        } else if (reloadRequest.isProcessed() && !status.isCompleted()) {
            // Request processed, load not finished: every calculation step is done. Setup stays
            // active until setupPercent reaches 100.
            markLabelDone(assigningLabel, "Assigning a Load ID");
            markLabelDone(processDataLabel, "Preparing Data");
            markLabelDone(calcTablesLabel, "Calculating Tables");
            markLabelDone(calcRowsLabel, "Calculating Rows");
            markLabelDone(calcBatchesLabel, "Calculating Batches");
            if (setupPercent < 100) {
                markLabelActive(setupLabel, setupLabelText);
            } else {
                markLabelDone(setupLabel, setupLabelText);
            }
            
            // Finalizing is only marked active here. It is marked done only by the completion or
            // cancellation blocks below.
            if (finalizePercent > 0) {
                markLabelActive(finalizeLabel, "Finalizing Load");
            }
            // Loading is done when the loaded data batches reach the count. It is active while
            // fewer are loaded, except in error, which the error block below marks. If no data
            // batch is loaded yet, the label is left unchanged.
            if (status.getDataBatchLoaded() != 0) {
                if (status.getDataBatchCount() >= 0
                        && status.getDataBatchLoaded() >= status.getDataBatchCount()) {
                    markLabelDone(loadDataLabel, "Loading Data");
                } else {
                    if (!status.isErrorFlag()) {                    
                        markLabelActive(loadDataLabel, "Loading Data");
                    }
                }
            }
        } else if (!reloadRequest.isProcessed() && !status.isCompleted() && status.getLoadId() > 0) {
            // Load id assigned but request not processed yet, so rows and batches are still being
            // calculated.
            markLabelDone(assigningLabel, "Assigning a Load ID");
            markLabelDone(calcTablesLabel, "Calculating Tables");
            markLabelActive(calcRowsLabel, "Calculating Rows");
            markLabelActive(calcBatchesLabel, "Calculating Batches");
        } else if (!reloadRequest.isProcessed() && !status.isCompleted() && status.getLoadId() <= 0) {
            // No load id yet, so assignment and table calculation are both in progress.
            markLabelActive(assigningLabel, "Assigning a Load ID");
            markLabelActive(calcTablesLabel, "Calculating Tables");
        }

        // Without a live process, the processing step is reported as Completed. Counts then come
        // from the status instead of the process.
        if (status != null) {
            long loadProcessBatchCount = 0; 
            long loadProcessRowCount = 0; 
            if (loadProcess != null) {
                loadProcessBatchCount = loadProcess.getCurrentBatchCount();
                loadProcessRowCount = loadProcess.getCurrentRowCount();
            } else {
                markLabelDone(processDataLabel, "Preparing Data");
                processPercentSpan.setText("Completed");
            }

            if (status.getLoadId() > 0) {
                loadIdSpan.setText(Integer.toString(status.getLoadId()));
            }
            if (status.getTableCount() > 0) {
                tableCountSpan.setText(formatNumber(status.getTableCount()));
            }
            // Row count source, in order of preference: the live process's current row count, then
            // the status's row count, then the rows loaded once the load has completed.
            if (loadProcess != null) {
                rowsSpan.setText(formatNumber(loadProcessRowCount));
            } else if (status.getRowsCount() > 0) {
                rowsSpan.setText(formatNumber(status.getRowsCount()));
            } else if (status.isCompleted()) {
                rowsSpan.setText(formatNumber(status.getRowsLoaded()));
            }
            if (loadProcess != null) {            
                batchesSpan.setText(formatNumber(loadProcessBatchCount));
            } else {
                batchesSpan.setText(formatNumber(status.getTotalBatchCount()));
            }
            // A completed load marks every step done, whatever the branches above set.
            if (status.isCompleted()) {
                markLabelDone(assigningLabel, "Assigning a Load ID");
                markLabelDone(calcTablesLabel, "Calculating Tables");
                markLabelDone(calcRowsLabel, "Calculating Rows");
                markLabelDone(calcBatchesLabel, "Calculating Batches");
                markLabelDone(setupLabel, setupLabelText);
                markLabelDone(loadDataLabel, "Loading Data");
                markLabelDone(finalizeLabel, "Finalizing Load");
                markLabelDone(processDataLabel, "Preparing Data");
                processPercentSpan.setText("Completed");                
                setupPercentSpan.setText("Completed");
                loadPercentSpan.setText("Completed");
                finalizePercentSpan.setText("Completed");
            }
            // Cancellation also marks the steps done, but reports setup, load and finalize as
            // Cancelled. An SQL message turns the processing step into an error.
            if (status.isCancelled()) {
                markLabelDone(assigningLabel, "Assigning a Load ID");
                markLabelDone(calcTablesLabel, "Calculating Tables");
                markLabelDone(calcRowsLabel, "Calculating Rows");
                markLabelDone(calcBatchesLabel, "Calculating Batches");
                markLabelDone(setupLabel, setupLabelText);
                markLabelDone(loadDataLabel, "Loading Data");
                markLabelDone(finalizeLabel, "Finalizing Load");
                if (StringUtils.isBlank(status.getSqlMessage())) {
                    markLabelDone(processDataLabel, "Preparing Data");
                } else {
                    markLabelError(processDataLabel, "Preparing Data", null, status.getSqlMessage());
                }
                processPercentSpan.setText("Completed");
                setupPercentSpan.setText("Cancelled");
                loadPercentSpan.setText("Cancelled");
                finalizePercentSpan.setText("Cancelled");
            }
            // Fetches the batches around the data range, widened by the setup count before it and
            // the finalize count after it. Example: data batches 100 to 199, 2 setup and 1
            // finalize give 98 to 200.
            if (status.isErrorFlag()) {
                OutgoingBatches batches = controller.getSymmetricEngine().
                        getOutgoingBatchService().
                        getOutgoingBatchRange(status.getStartDataBatchId() - status.getSetupBatchCount(), 
                                status.getEndDataBatchId()  + status.getFinalizeBatchCount());
                // Batches with an ignore count are skipped. The rest are assigned by id: below the
                // data range is setup, above it is finalize, inside it is loading. With the range
                // 100 to 199, batch 99 marks setup and 150 marks loading.
                for (OutgoingBatch batch : batches.getBatches()) {
                    if (batch.isErrorFlag() && batch.getIgnoreCount() <= 0) {
                        if (batch.getBatchId() < status.getStartDataBatchId()) {
                            markLabelError(setupLabel, setupLabelText, batch, null);
                        } else if (batch.getBatchId() > status.getEndDataBatchId()) {
                            markLabelError(finalizeLabel, "Finalizing Load", batch, null);
                        } else if (batch.getBatchId() >= status.getStartDataBatchId() &&
                                    batch.getBatchId() <= status.getEndDataBatchId()) {
                            markLabelError(loadDataLabel, "Loading Data", batch, null);
                        }
                    }
                }
            }           
        }
    }
    
    /**
     * The check icon and healthy class mark a finished step. The error styling and the shared
     * click listener are cleared only when this label carries the error class.
     */
    private void markLabelDone(Label label, String msg) {
        label.setLeftIcon(VaadinIcon.CHECK);
        label.setText(msg);
        label.addClassName("healthy");
        label.removeClassName("list-item-active-alt");
        label.getStyle().set("cursor", "default");
        
        if (label.hasClassName("error")) {
            label.removeClassName("error");
            label.getStyle().remove("color");
            if (errorClickRegistration != null) {
                errorClickRegistration.remove();
                errorClickRegistration = null;
            }
        }
    }

    /**
     * The spinner icon and active class mark a running step. An error label gets its color and
     * click listener removed, but keeps the error class.
     */
    private void markLabelActive(Label label, String msg) {
        label.setLeftIcon(ButtonFactory.getSpinnerIcon("24px", "inherit"));
        label.setText(msg);
        label.addClassName("healthy");
        label.addClassName("list-item-active-alt");

        if (label.hasClassName("error")) {
            label.getStyle().set("cursor", "default");
            label.getStyle().remove("color");
            if (errorClickRegistration != null) {
                errorClickRegistration.remove();
                errorClickRegistration = null;
            }
        }
    }
    
    private void markLabelError(Label label, String msg, OutgoingBatch errorBatch, String errorMessage) {
        // Only one listener exists at a time. If another label already holds it, this label gets
        // none, and clicks keep showing the first error recorded.
        if (errorClickRegistration == null) {
            errorClickRegistration = label.addClickListener((ComponentEventListener<ClickEvent<Label>>) l -> showErrorDetails(errorBatch, errorMessage, l));
        }
        
        // The tooltip is set only when a flagged batch has an SQL message. Errors that come from
        // the status message get no tooltip.
        if (errorBatch != null && errorBatch.isErrorFlag() && errorBatch.getSqlMessage() != null) {
            Tooltip.forComponent(label).setText(controller.getMessage("Batch in error: %s", 
                    errorBatch.getSqlMessage()));
        }
        
        label.setLeftIcon(VaadinIcon.CLOSE_CIRCLE_O);
        label.getStyle().setColor("red").set("cursor", "pointer");
        label.setText(msg);
        label.addClassName("error");
        label.removeClassName("list-item-active-alt");
    }
    
    /**
     * Rebuilds the speed chart and the rate, elapsed and remaining labels from channelStatsByTime
     * and the loaded totals. It runs after the status and totals are current, because the
     * remaining time uses the status row counts and the average rate stored at the end of the
     * previous call.
     */
    public void updateCharts() {
        
        TreeMap<Date, Map<String, ChannelStats>> data = channelStatsByTime;
            
        // The datasets are emptied and refilled on each call, so points do not pile up across
        // refreshes.
        if (avgRowsDataset.getData() != null) {
            avgRowsDataset.getData().clear();
        }
            
        if (avgMibDataset.getData() != null) {
            avgMibDataset.getData().clear();
        }
            
        if (currentRowsDataset.getData() != null) {
            currentRowsDataset.getData().clear();
        }
            
        BigDecimal currentRowsPerSec = BigDecimal.ZERO;
            
        try {
            // Once the load completes, the rate label is cleared instead of showing a stale rate.
            if (!status.isCompleted()) {

                String currentRowsString = "0";
                if (loadedMillisTotal.doubleValue() > 0) {
                    // Rows divided by milliseconds, to 2 significant digits, then multiplied by
                    // 1000. Example: 1,000 rows over 3,000 ms gives 0.33, which becomes 330
                    // rows/sec.
                    MathContext mc = new MathContext(2, RoundingMode.HALF_UP);
                    log.debug("Calculating rows per sec, rows: " + loadedRowsTotal 
                            + ", millis: " + loadedMillisTotal);
                    currentRowsPerSec = loadedRowsTotal.divide(loadedMillisTotal, mc).
                            multiply(new BigDecimal(1000), mc);
                    currentRowsString = formatNumber(currentRowsPerSec.longValue());
                }
                rowsPerSecSpan.setText(currentRowsString + " rows/sec");
            } else {
                rowsPerSecSpan.setText("");                
            }
        } catch (Exception e) {
            log.debug("Unable to calculate current rows per sec for load detail speed graph.", e);
        }            

        try {
            // A running load measures elapsed time up to now. A missing start time throws here,
            // and the catch leaves both labels unchanged.
            Date endTime = status.getEndTime() != null ? status.getEndTime() : new Date();
            
            elapsedLabel.setText("<b>Elapsed:</b> &nbsp;" +
                    ButtonFactory.formatDuration(endTime.getTime() -
                            status.getStartTime().getTime()));
            elapsedLabel.setWidthFull();
            // Remaining seconds are the rows still to load divided by the average rate, then
            // turned into milliseconds. Example: 90,000 rows left at 300 rows/sec gives 300 s,
            // which is 300,000 ms. Integer division drops fractions.
            if (!status.isCompleted() && avgRowsPerPeriod > 0) {
                remainingLabel.setText("<b>Remaining:</b> &nbsp;" +
                        ButtonFactory.formatDuration(((status.getRowsCount() - status.getRowsLoaded()) / avgRowsPerPeriod) * 1000L));    
            } else if (status.isCompleted()) {
                remainingLabel.setText("");
            }
            remainingLabel.setWidthFull();
        } catch (Exception e) {
            log.debug("Unable to calculate the duration of this load based on start time : " +
                    (status == null ? "null" : String.valueOf(status.getStartTime())));
        }

        // Labels are rebuilt along with the datasets, so the x axis matches the new points.
        chartLabels.clear();
        if (data != null) {    
            int period = 1;
            int index = 0;
            int size = data.size();
            long rows = 0;
            long lastRows = 0;
            long lastNonZeroRows = 0;
            long bytes = 0;
            long lastNonZeroBytes = 0;
            long accumRowsPerSec = 0;
    
            // With 4 buckets or fewer, a leading zero point labelled 1 is added so that a short
            // load still draws a rising line.
            boolean showFirstPeriodAsZero = size <= 4;     
            
            if (showFirstPeriodAsZero) {
                avgRowsDataset.addData(0);
                avgMibDataset.addData(0);
                chartLabels.add(String.valueOf(period++));
            }
        
            // A bucket is only read while period is below the bucket count. The stats points plus
            // the leading zero therefore number at most one less than the bucket count, which
            // leaves the last label for the current-rate point.
            for (Date time : data.keySet()) {
                if (period < data.size()) {
                    rows = 0;
                    bytes = 0;
        
                    // Only channels with the reload flag count. The configuration service is asked
                    // for each channel of each bucket.
                    for (String channelId : data.get(time).keySet()) {
                        Channel channel = controller.getSymmetricEngine().getConfigurationService()
                                .getChannel(channelId);
                        if (channel != null && channel.isReloadFlag()) {
                            ChannelStats channelStats = data.get(time).get(channelId);
                            if (channelStats != null) {
                                rows += getDataLoaded(channelStats);
                                bytes += getDataBytesLoaded(channelStats);
                            }
                        }
            
                    }
                
                    // A bucket adds a point when it has rows, or when the bucket before had rows
                    // and this is not the last one. A single zero dip between active periods is
                    // kept, while leading zeros and runs of zeros are dropped.
                    if (rows > 0 || (lastRows != 0 && index < size-1)) {
                        // Per-second rate over the period. Example: with 5-minute periods, 30,000
                        // rows gives 30,000 / 300 = 100 rows/sec, and bytes are divided by
                        // 1,048,576 and by 300 for MiB/sec.
                        avgRowsDataset.addData((double) rows / (periodMinutes * 60));
                        avgMibDataset.addData(bytes / 1048576.0 / (periodMinutes * 60));
                        chartLabels.add(String.valueOf(period));
                        period++;
                        lastNonZeroRows = rows;
                        lastNonZeroBytes = bytes;  
                        // Integer division, so a bucket with fewer rows than the period has
                        // seconds adds 0 to the sum.
                        accumRowsPerSec += rows / (periodMinutes * 60);
                    }
                    lastRows = rows;
                }
                index++;
            }
        
            if (!status.isCompleted()) {
                double rowsPerSec = currentRowsPerSec.doubleValue();
                // With no measured current rate, the last non-empty bucket's per-second rate is
                // used, again by integer division.
                if (currentRowsPerSec.equals(BigDecimal.ZERO)) {
                    rowsPerSec = lastNonZeroRows / (periodMinutes * 60);
                }
                
                // One copy for each x label, so the current rate draws as a flat line across the
                // chart.
                for (int i = 0; i < period; i++) {
                    currentRowsDataset.addData(rowsPerSec);            
                }

                avgRowsDataset.addData(rowsPerSec);
                avgMibDataset.addData(lastNonZeroBytes / 1048576.0 / (periodMinutes * 60));
                chartLabels.add(String.valueOf(period));
                // The compound assignment truncates the double rate to a long.
                accumRowsPerSec += rowsPerSec;
            }
        
            // The leading zero point is left out of the count. Example: no zero point, buckets at
            // 100 and 200 plus a current 300 give 600 / 3 = 200. Period is at least 1, so this
            // never divides by zero.
            avgRowsPerPeriod = accumRowsPerSec / 
                    (showFirstPeriodAsZero && period > 1 ? period-1 : period);
        }
        speedChart.update();
    }
    
    public long getDataLoaded(ChannelStats channelStats) {
        return channelStats.getDataLoadedOutgoing();
    }

    public long getDataBytesLoaded(ChannelStats channelStats) {
        return channelStats.getDataBytesLoadedOutgoing();
    } 
    
    /**
     * Sums the max-batches-to-send setting of every reload channel. updateGridData uses the sum as
     * the exclusive upper bound of the batch ids it adds per queue.
     */
    public int getTotalMaxBatchToSend() {

        int totalMaxBatchToSend = 0;
        for (Channel c : controller.getSymmetricEngine().getConfigurationService().
            getChannels(false).values()) {
               if (c.isReloadFlag()) {
                   totalMaxBatchToSend += c.getMaxBatchToSend();
               }
        }
        return totalMaxBatchToSend;
    }
    
    /**
     * Splits the incomplete requests into pending and active lists and builds the remote tracking
     * id list. It also saves the database loaded counts and then adds cached loaded-batch statuses
     * to each active request. The process maps and saved counts are cleared first, so an empty or
     * null list leaves everything empty.
     */
    public void updateGridData(List<ExtractRequest> incompleteTables) {
        IBatchStatusService batchStatusService = controller.
                getSymmetricEngine().getExtensionService().
                getExtensionPoint(IBatchStatusService.class);
        List<ExtractRequest> pendingTables = new ArrayList<>();
        List<ExtractRequest> activeTables = new ArrayList<>();        
        StringBuilder trackBatchListLocal = new StringBuilder();
        Map<String, Long> minBatchToTrackByQueue = new HashMap<>();                
        int totalMaxBatchToSend = getTotalMaxBatchToSend();
        
        extractingProcesses.clear();
        transferringProcesses.clear();
        trackBatchList.setLength(0);        
        loadedRowsByRequest.clear();
        loadedMillisByRequest.clear();
        
        // The process maps and the cache merge are only built when the first element is non-null.
        if (incompleteTables != null && incompleteTables.size() > 0 && 
                incompleteTables.get(0) != null) {
                List<ProcessInfo> processInfos = 
                    controller.getSymmetricEngine().getStatisticManager().getProcessInfos();
                for (ProcessInfo processInfo : processInfos) {
                    // Only non-OK processes of this load that name a table are kept. They are
                    // keyed by table name, case-insensitively, so with two processes on one table
                    // the later one wins.
                    if (processInfo.getStatus() != ProcessStatus.OK && 
                        processInfo.getCurrentTableName() != null &&
                        processInfo.getProcessType() != null && 
                        (processInfo.getCurrentLoadId() == status.getLoadId())) {
                        if (processInfo.getProcessType().equals(ProcessType.INITIAL_LOAD_EXTRACT_JOB)) {
                            this.extractingProcesses.put(processInfo.getCurrentTableName(), processInfo); 
                            log.debug("Adding processing extract table " + processInfo.getCurrentTableName());
                        } else if (processInfo.getProcessType().equals(ProcessType.PULL_JOB_TRANSFER) ||
                                processInfo.getProcessType().equals(ProcessType.PULL_HANDLER_TRANSFER) ||
                                processInfo.getProcessType().equals(ProcessType.PUSH_JOB_TRANSFER) ||
                                processInfo.getProcessType().equals(ProcessType.PUSH_HANDLER_TRANSFER)) {
                            this.transferringProcesses.put(processInfo.getCurrentTableName(), processInfo);
                            log.debug("Adding processing transfer table " + processInfo.getCurrentTableName());
                        }
                    }
                }
            
            // Once a request is found extracting or transferred, later requests in the list with a
            // smaller request id are put in active instead of being classified.
            long minRequestIdBeingExtracted = 0;
            for (ExtractRequest extractRequest : incompleteTables) {
                // Reduced: the request id is at least the minimum, and either the extract is not
                // OK or the load is cancelled with no extract time. So extracted requests go
                // straight to active, except in a cancelled load where nothing was extracted.
                if ((extractRequest.getRequestId() >= minRequestIdBeingExtracted) && 
                    (!extractRequest.getStatus().equals(ExtractRequest.ExtractStatus.OK) || 
                        !status.isCancelled() || extractRequest.getExtractedMillis() <= 0) && 
                    (!extractRequest.getStatus().equals(ExtractRequest.ExtractStatus.OK) || 
                        status.isCancelled())) {
                    // active once extracting or transferring, pending otherwise
                    if (extractingProcesses.containsKey(extractRequest.getTableName()) || 
                            extractRequest.getTransferredRows() > 0) {
                        // An extracting or already transferred request raises the minimum request
                        // id for those after it.
                        activeTables.add(extractRequest);
                        minRequestIdBeingExtracted = extractRequest.getRequestId();
                    } else if (transferringProcesses.containsKey(extractRequest.getTableName())) {
                        activeTables.add(extractRequest);
                    } else {                            
                        pendingTables.add(extractRequest);
                    }
                } else {
                    // active grid
                    activeTables.add(extractRequest);
                }
                
                // build up the list of batch ids to track
                if (extractRequest.getTransferredRows() > 0) {
                    // Only a debug message depends on this check. The loop below simply adds
                    // nothing when the last transferred id is past the end id.
                    if (extractRequest.getLastTransferredBatchId() <= extractRequest.getEndBatchId()) {
                        log.debug("Adding remote status tracking for table " + 
                            extractRequest.getTableName() + " batches " + 
                            extractRequest.getLastTransferredBatchId() + " to " + 
                            extractRequest.getEndBatchId());
                    }                 
                    // Adds every id from the last transferred batch through the end batch.
                    // Example: last 105 and end 108 give 105,106,107,108.
                    for (long i = extractRequest.getLastTransferredBatchId(); i <= 
                        extractRequest.getEndBatchId(); i++) {
                        if (trackBatchListLocal.length() > 0) {
                            trackBatchListLocal.append(",");
                        }
                        trackBatchListLocal.append(i);
                    }
                    log.debug("Remote Status Track Batch List : " + trackBatchListLocal.toString());
                } else {
                    // For untransferred but extracted requests, the lowest start batch id per
                    // queue is kept for tracking below.
                    if (extractRequest.getStatus().equals(ExtractRequest.ExtractStatus.OK)) {
                        if (minBatchToTrackByQueue.get(extractRequest.getQueue()) == null) {
                            minBatchToTrackByQueue.put(extractRequest.getQueue(), 
                                    extractRequest.getStartBatchId());
                        }
                        Long currentMinBatchId = minBatchToTrackByQueue.get(extractRequest.getQueue());
                        if (extractRequest.getStartBatchId() < currentMinBatchId) {
                            minBatchToTrackByQueue.put(extractRequest.getQueue(), 
                                    extractRequest.getStartBatchId());                    
                        } 
                    }
                }
            }
                
            for (Entry<String, Long> entry : minBatchToTrackByQueue.entrySet()) {
                // Adds ids from the queue's lowest start batch id up to, but not including, the
                // channel sum. If the start id is already at or above the sum, nothing is added.
                for (long i = entry.getValue(); i < totalMaxBatchToSend; i++) {               
                    if (trackBatchListLocal.length() > 0) {
                        trackBatchListLocal.append(",");
                    }
                    trackBatchListLocal.append(i);                
                }
            }

            // Reused as a lookup key. Only its node id and batch id are set.
            OutgoingBatch tempBatch = new OutgoingBatch();
            tempBatch.setNodeId(status.getTargetNodeId());
            for (ExtractRequest activeRequest : activeTables) {
                // Saved before any cached rows are added, so applyBatchStatus can later reset to
                // the database values.
                loadedRowsByRequest.put(activeRequest.getRequestId(), activeRequest.getLoadedRows());
                loadedMillisByRequest.put(activeRequest.getRequestId(), activeRequest.getLoadedMillis());
                if (activeRequest.getLoadedRows() > 0) {
                    log.debug("Active Table Database Values [table: " + 
                            activeRequest.getTableName() + " start batch: " + 
                            activeRequest.getStartBatchId() + " end batch: " + 
                            activeRequest.getEndBatchId() + " last batch loaded: " + 
                            activeRequest.getLastLoadedBatchId() + " rows loaded: " + 
                            activeRequest.getLoadedRows() + " loaded millis: " + 
                            activeRequest.getLoadedMillis());
                }
                // Starts after the last loaded batch, or at the first batch when none is loaded.
                // Example: database says 5,000 rows through batch 10; cache has batch 11 loaded
                // with 1,000 rows, giving 6,000.
                long startBatch = activeRequest.getLastLoadedBatchId() > 0 ? 
                        (activeRequest.getLastLoadedBatchId()+1) : activeRequest.getStartBatchId();
                for (long i = startBatch; 
                     i <= activeRequest.getEndBatchId(); i++) {
                    tempBatch.setBatchId(i);
                    BatchStatus bs = batchStatusService.getLatestLoadStatus(activeRequest.getRequestId(), 
                                tempBatch);
                    // Only LD or OK cache entries add rows and time. Other statuses leave the
                    // request unchanged.
                    if (bs != null && bs.getStatus() != null && 
                                ((bs.getStatus().equals(Status.LD.name()) || 
                                  bs.getStatus().equals(Status.OK.name())))) {
                        log.debug("Batch found in cache, batch id: " + i +
                                " loaded rows(db): " + activeRequest.getLoadedRows() +
                                " loaded rows(rs): " + bs.getProcessedRowCount() +
                                " loaded millis(db): " + activeRequest.getLoadedMillis() +
                                " loaded millis(rs): " + bs.getProcessedMillis());
                        activeRequest.setLoadedRows(activeRequest.getLoadedRows() + 
                                bs.getProcessedRowCount());                             
                        activeRequest.setLoadedMillis(activeRequest.getLoadedMillis() + 
                                bs.getProcessedMillis());                    
                    }
                }
            }

        }
            
        // Update "pending" grid
        if (pendingGrid != null) {
            // The lists are built in locals and assigned whole at the end, so readers see either
            // the old list or the complete new one.
            this.trackBatchList = trackBatchListLocal;
            this.pendingTables = pendingTables;
            this.pendingCount = pendingTables.size();
        } else {
            this.pendingCount = 0;
        }
        
        // Update "active" grid
        if (activeGrid != null) {
            this.activeTables = activeTables;
            this.activeCount = activeTables.size();
        } else {
            this.activeTables = Collections.emptyList();
            this.activeCount = 0;
        }
    }
    
    /**
     * An empty list or a null first element resets the completed list and count to empty.
     */
    public void updateCompletedData(List<ExtractRequest> completedTables) {
        // Update "complete" grid
        if (this.completeGrid != null) {
            // Collections.emptyList is immutable. refreshUI only copies from it with addAll.
            if (completedTables != null && completedTables.size() > 0 && 
                    completedTables.get(0) != null) {
                this.completedTables = completedTables;
                this.completeCount = completedTables.size();
            } else {
                this.completedTables = Collections.emptyList();
                this.completeCount = 0;
            }
        }        
    }

    public List<ExtractRequest> getTablesForExtract() {        
        return controller.getSymmetricEngine().getDataExtractorService().
                getTablesForExtractByLoadId(status.getLoadId());
    }

    
    /**
     * Works out one request's progress for extract ("E"), transfer ("T") or load ("L"), and
     * returns percent, counts, rate text and the milliseconds to show. Any other type returns
     * zeros with an empty rate. Total batches span the start through end ids, so 100 to 109 is 10.
     */
    public ProgressHolder computeProgress(Object obj, String type) {
        ExtractRequest extractRequest = (ExtractRequest)obj;
        double percent = 0.0;
        long currentRows = 0;
        long totalRows = extractRequest.getRows();
        String rowsPerSec = "";
        long currentBatchCount = 0;
        long totalBatchCount = (extractRequest.getEndBatchId() - 
                extractRequest.getStartBatchId()) + 1;
        boolean isError = false;
        String tableNameHold = "";
        
        // Only in a load with the error flag are the table's batches in the data range queried.
        // That also sets the table name that getBatchInError later searches by.
        if (status.isErrorFlag()) {
            tableNameHold = extractRequest.getTableName();
            List<OutgoingBatch> batches = controller.getSymmetricEngine().
                getOutgoingBatchService().
                getOutgoingBatchByLoadRangeAndTable(status.getLoadId(),
                    status.getStartDataBatchId(), status.getEndDataBatchId(),
                    tableNameHold).getBatches();
            for (OutgoingBatch batch : batches) {
                if (batch.isErrorFlag()) {
                    isError = true;
                }
            }
        }

        long actionMillis = 0;
        
        // A finished extract is 100% and uses the stored extract time. A table still extracting
        // uses the process's count and time. Otherwise the result is 0% with an empty rate.
        if (type.equals("E")) {
            if (extractRequest.getStatus().equals(ExtractRequest.ExtractStatus.OK)) {
                percent = 100.0;
                actionMillis = extractRequest.getExtractedMillis();
                rowsPerSec = formatRate(totalRows, extractRequest.getExtractedMillis(), false);
            } else if (this.extractingProcesses.containsKey(extractRequest.getTableName())) {
                ProcessInfo info = this.extractingProcesses.get(extractRequest.getTableName());
                currentRows = info.getCurrentDataCount();
                totalRows = extractRequest.getRows();
                if (!info.getStatus().equals(ProcessStatus.OK) && (currentRows == totalRows)) {
                    log.debug("Rows are the same....");
                }
                currentBatchCount = info.getTotalBatchCount();
                Date startDate = info.getStartTime();
                Date endDate = info.getEndTime();
                if (endDate == null) {
                    endDate = new Date();
                }
                // A process without an end time is timed up to now, so the rate covers the run so
                // far.
                long millis = endDate.getTime() - startDate.getTime();
                rowsPerSec = formatRate(currentRows, millis, false);
                // Rows over the request's total. With zero total rows and some current rows, the
                // result is Infinity, which counts as done. With both zero, the NaN becomes 0.
                percent = ((double) currentRows/totalRows)*100.0;
                percent = (totalRows == 0 && currentRows == 0) ? 0 : percent;
            }
        } else if (type.equals("T")) {
            // Transfer counts start from the stored values, and a running transfer process can add
            // to them.
            currentRows = extractRequest.getTransferredRows();
            currentBatchCount = extractRequest.getLastTransferredBatchId() - extractRequest.getStartBatchId() + 1;
            long transferMillis = extractRequest.getTransferredMillis();
            // Transfer shows done when the load completed without cancellation, or when a batch
            // was transferred for an empty table, or when every row has loaded.
            if ((!status.isCancelled() && status.isCompleted()) || 
                (extractRequest.getLastTransferredBatchId() > 0 && 
                        totalRows == 0) || extractRequest.getLoadedRows() == extractRequest.getRows()) {
                percent = 100.0;
                actionMillis = extractRequest.getTransferredMillis();
                rowsPerSec = formatRate(totalRows, transferMillis, false);
            } else {
                if (this.transferringProcesses.containsKey(extractRequest.getTableName())) {
                    ProcessInfo info = this.transferringProcesses.get(extractRequest.getTableName());
                    
                    // The process's rows and time are added only when its current batch is not the
                    // one last recorded as transferred.
                    if (info.getCurrentBatchId() != extractRequest.getLastTransferredBatchId()) {

                        currentRows += info.getCurrentDataCount();
                        Date startDate = info.getStartTime();
                        Date endDate = info.getEndTime();
                        if (endDate == null) {
                            endDate = new Date();
                        }
                        transferMillis += endDate.getTime() - startDate.getTime();
                        currentBatchCount += info.getCurrentBatchCount();
                    }
                }
                rowsPerSec = formatRate(currentRows, transferMillis, false);
                percent = ((double) currentRows/totalRows)*100.0;
                percent = (totalRows == 0 && currentRows == 0) ? 0 : percent;
                // The time shown stays the stored transfer time, even though the rate above
                // includes the running process.
                actionMillis = extractRequest.getTransferredMillis();  
            }
        } else if (type.equals("L")) {
            // Load shows done when the load completed without cancellation, or when a batch loaded
            // for an empty table.
            if ((status.isCompleted() && !status.isCancelled()) ||
                    (extractRequest.getLastLoadedBatchId() > 0 && totalRows == 0)) {
                percent = 100.0;
                actionMillis = extractRequest.getLoadedMillis();
                rowsPerSec = formatRate(totalRows, extractRequest.getLoadedMillis(), false);
            } else {
                if (extractRequest.getLoadedRows() > 0) {
                    log.debug("Loading progress for GRID, table: " + extractRequest.getTableName() +
                        ", loaded rows: " + extractRequest.getLoadedRows() + 
                        " total rows: " + totalRows + 
                        " loaded millis: " + extractRequest.getLoadedMillis());
                }
                currentRows = extractRequest.getLoadedRows();
                // No loaded batch yet means zero. Otherwise the count runs from the start batch
                // through the last loaded one.
                currentBatchCount = extractRequest.getLastLoadedBatchId() == 0 ? 0 : 
                    extractRequest.getLastLoadedBatchId() - extractRequest.getStartBatchId() + 1;
                // isLoading is true here, so each call adds these rows and milliseconds to the
                // loaded totals that updateCharts divides.
                rowsPerSec = formatRate(currentRows, extractRequest.getLoadedMillis(), true);
                percent = ((double) currentRows/totalRows)*100.0;
                percent = (totalRows == 0 && currentRows == 0) ? 0 : percent;
                actionMillis = extractRequest.getLoadedMillis();    
            }
        }
        
        ProgressHolder holder = new ProgressHolder();
        holder.setCurrentBatchCount(currentBatchCount);
        holder.setCurrentRows(currentRows);
        holder.setPercent(percent);
        holder.setRowsPerSec(rowsPerSec);
        holder.setTotalBatchCount(totalBatchCount);
        holder.setTotalRows(totalRows);
        holder.setActionMillis(actionMillis);
        holder.setError(isError);
        holder.setTableName(tableNameHold);
        return holder;
    }
    
    /**
     * Turns a progress holder into a cell. The checks run in order: a cancelled load shows plain
     * text below 100%, a finished phase shows a check with its time, an error shows a clickable
     * red label, zero shows nothing, and anything else shows a progress bar.
     */
    public Component buildProgressCell(Object obj, String type) {
        ProgressHolder holder = computeProgress(obj, type);        
        double percent = holder.getPercent();
        
        // In a cancelled load, error cells and finished cells skip this branch and fall through to
        // the check or error cases below.
        if (status.isCancelled() && (percent < 100 && !holder.isError())) {
            Span span = new Span((int) percent + "%");
              span.getStyle().set("title", 
                      "Time: " + ButtonFactory.formatDuration(holder.getActionMillis()));
            return span;
        } else if (percent >= 100) {
            HorizontalLayout layout = new HorizontalLayout();
            Icon icon = new Icon(VaadinIcon.CHECK);
            icon.getStyle().set("title", 
                    "Time: " + ButtonFactory.formatDuration(holder.getActionMillis()));
            layout.add(icon);
            layout.add(ButtonFactory.formatDuration(holder.getActionMillis()));
            return layout;
        } else if (holder.isError()) {
            // The batch is looked up again through getBatchInError, which runs a new batch query.
            Label error = new Label("Error");
            error.getStyle().setColor("red").set("cursor", "pointer");
            error.setLeftIcon(VaadinIcon.CLOSE_CIRCLE_O);
            OutgoingBatch batchInError = holder.getBatchInError();
            if (holder.isError() && batchInError != null) {
                error.addClickListener((ComponentEventListener<ClickEvent<Label>>) e -> openBatchError(batchInError, e));
                String errorMessage = batchInError.getSqlMessage();
                if (errorMessage != null) {
                    Tooltip.forComponent(error).setText(controller.getMessage("Batch in error: %s", 
                        errorMessage));
                }
            }
            Span span = new Span();
            span.add(error);
            return span;
        } else if (percent <= 0) {
            // A zero percent phase gets no component.
            return null;
        } else {
            ProgressBar progressBar = new ProgressBar();
            progressBar.setValue(percent/100);
            progressBar.getStyle().set("title", formatNumber(holder.getCurrentRows()) + " of " +
                formatNumber(holder.getTotalRows()) + " rows" + "\n" +
                "\n" + formatNumber(holder.getCurrentBatchCount()) + " of " + formatNumber(holder.getTotalBatchCount()) + 
                " batches" + "\n" +
                "\n" + holder.getRowsPerSec() + " rows/sec");
            // The percent is truncated, so 66.7 shows as 66%.
            return new HorizontalLayout(new Span((int) percent + "%"), progressBar);
            
        }
    }
    
    /**
     * Rows divided by milliseconds to 2 significant digits, times 1000, formatted with grouping.
     * Example: 12,345 rows over 1,000 ms gives 12 and then "12,000 rows/s". Zero milliseconds
     * throws ArithmeticException, which returns an empty string.
     */
    private String formatRate(long rows, Long millis, boolean isLoading) {
        String rowsPerSec = "";
        try {
            BigDecimal count = new BigDecimal(rows);
            BigDecimal processingTime = new BigDecimal(millis);
            MathContext mc = new MathContext(2, RoundingMode.HALF_UP);
            DecimalFormat format = new DecimalFormat("###,###,###.##");
            // The totals are added before the division, so a call with zero milliseconds still
            // adds its rows.
            if (isLoading) {
                this.loadedMillisTotal = loadedMillisTotal.add(processingTime);
                this.loadedRowsTotal = loadedRowsTotal.add(count);                
            }
            rowsPerSec = format.format(
                    (count.divide(processingTime, mc)).multiply(new BigDecimal(1000), mc)) + " rows/s";
        } catch (ArithmeticException ex) {
            rowsPerSec = "";
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            rowsPerSec = "err";
        }
        return rowsPerSec;
    }
    
    /**
     * An inner class rather than a static one, because getBatchInError reads the view's controller
     * and status.
     */
    private class ProgressHolder {
        private long currentRows;
        private long totalRows;
        private long currentBatchCount;
        private long totalBatchCount;
        private String rowsPerSec;
        private double percent;
        private long actionMillis;
        private boolean error;
        private String tableName;
        
        public long getCurrentRows() {
            return currentRows;
        }
        public void setCurrentRows(long currentRows) {
            this.currentRows = currentRows;
        }
        public long getTotalRows() {
            return totalRows;
        }
        public void setTotalRows(long totalRows) {
            this.totalRows = totalRows;
        }
        public long getCurrentBatchCount() {
            return currentBatchCount;
        }
        public void setCurrentBatchCount(long currentBatchCount) {
            this.currentBatchCount = currentBatchCount;
        }
        public long getTotalBatchCount() {
            return totalBatchCount;
        }
        public void setTotalBatchCount(long totalBatchCount) {
            this.totalBatchCount = totalBatchCount;
        }
        public String getRowsPerSec() {
            return rowsPerSec;
        }
        public void setRowsPerSec(String rowsPerSec) {
            this.rowsPerSec = rowsPerSec;
        }
        public double getPercent() {
            return percent;
        }
        public void setPercent(double percent) {
            this.percent = percent;
        }
        public long getActionMillis() {
            return actionMillis;
        }
        public void setActionMillis(long actionMillis) {
            this.actionMillis = actionMillis;
        }
        public void setError(Boolean flag) {
            this.error = flag;
        }
        public boolean isError() {
            return error;
        }
        public void setTableName(String tableName) {
            this.tableName = tableName;
        }
        /**
         * Queried on each call rather than stored: the table's first batch in the data range with
         * its error flag set, else its first batch in the range. The table name is empty unless
         * the load had its error flag set when the progress was computed.
         */
        public OutgoingBatch getBatchInError() {
            List<OutgoingBatch> batches = controller.getSymmetricEngine().getOutgoingBatchService().
                getOutgoingBatchByLoadRangeAndTable(status.getLoadId(), status.getStartDataBatchId(),
                        status.getEndDataBatchId(), tableName).getBatches();
            for (OutgoingBatch batch : batches) {
                if (batch.isErrorFlag()) {
                    return batch;
                }
            }
            return batches.get(0);
        }
    } 
     
    /**
     * Formats whole numbers with grouping, for example 1234567 as "1,234,567".
     */
    private String formatNumber(long number) {
        DecimalFormat format = new DecimalFormat("###,###,###.##");
        return format.format(number);
    }
    
    /**
     * Two slices, Loaded and Remaining, which refreshUI fills with a percent and its complement.
     * Animation is switched off so each refresh redraws without motion. The tooltip callback
     * appends a percent sign to the slice value.
     */
    private void buildDonutChart() {
        
        DonutChartConfig config = new DonutChartConfig();

        config.data().
            labels("Loaded", "Remaining").
            addDataset(pieData).
            and().
                options().
                    legend().
                        display(false).
                and().
                    tooltips().
                        callbacks().
                            label("data.labels[tooltipItem.index] + ': '+ data.datasets[0].data[tooltipItem.index] + '%'").
                and().
                    and().
                        rotation(2 * Math.PI).
                        circumference(2 * Math.PI).
                        responsive(true).
                        title().
                            display(false).
                            text("Rows").
                and().
                    animation().
                        animateScale(false).
                        animateRotate(false).
                        duration(0).
                and().
                    cutoutPercentage(80.0).
                    maintainAspectRatio(false).
                done();

        // build the graph
        String[] colors = {status.isCancelled() ? "#808080" : "#81C784", "#DCDCDC"};
        // The loaded slice color is chosen once, from whether the load was cancelled when the
        // chart was built.
        pieData.backgroundColor(colors);

        // Replaces the donutChart field. buildProgressLayout calls this before adding donutChart,
        // so the new chart is the one placed on screen.
        donutChart = new ChartJs(config);
    }

    /**
     * Builds the line chart with the current rate on the default axis, average rows/sec on y1 on
     * the left and average MiB/sec on y2 on the right. It is built during the constructor's
     * buildLayout, before refreshData first sets periodMinutes, so the axis title uses the field's
     * value at that moment.
     */
    public ChartJs buildSpeedChart() {
 
        LineChartConfig lineConfig = new LineChartConfig();
        lineConfig.data().labelsAsList(chartLabels);
 
        currentRowsDataset.borderColor("#81c784");
        currentRowsDataset.backgroundColor("#81c784");

        avgRowsDataset.borderColor("rgba(0,114,198,0.5)");
        avgRowsDataset.yAxisID("y1");
 
        avgMibDataset.borderColor("rgba(241,128,48,0.5)");
        avgMibDataset.yAxisID("y2");
 
        String label = "";
        // Below an hour the title reads, for example, "5-Minute". At 90 minutes it reads "1-Hour,
        // 30-Minute", and at 61 minutes just "1-Hour", because a single leftover minute is
        // dropped.
        if (periodMinutes < 60) {
            label = periodMinutes + "-Minute";
        } else {
            int hours = periodMinutes / 60;
            int minutes = periodMinutes % 60;
            label = hours + "-Hour"; 
            if (minutes > 1) {
                label += ", " + minutes + "-Minute";
            }
        }
        
        lineConfig.data().
            addDataset(currentRowsDataset.label("Current Rows/Sec").fill(false).pointRadius(0)).
            addDataset(avgRowsDataset.label("Average Rows/Sec").backgroundColor("rgba(0,114,198,0.3)").fill(true).pointRadius(0)).
            addDataset(avgMibDataset.label("Average MiB/Sec").backgroundColor("rgba(241,128,48,0.6)").fill(true).pointRadius(0)).
        and().
            options().
                animation().
                    duration(0).
                and().
                    responsive(true).
                    maintainAspectRatio(false).
                    legend().
                        labels().
                            boxWidth(20).
                            fontSize(9).
                        and().
                    and().
                        tooltips().
                            mode(InteractionMode.INDEX).
                            intersect(false).
                        and().
                            hover().
                                mode(InteractionMode.NEAREST).
                                intersect(true).
                        and().
                            scales().
                                add(Axis.X, new CategoryScale().
                                    display(true).
                                    scaleLabel().
                                        display(true).
                                        labelString(label + " Periods").
                                        and().
                                    ticks().
                                        fontSize(9).
                                        and().
                                    position(Position.BOTTOM)).
                                add(Axis.Y, new LinearScale().
                                    id("y1").
                                    display(true).
                                    scaleLabel().
                                        display(true).
                                        labelString("Rows / Sec").
                                        and().
                                    ticks().
                                        beginAtZero(true).
                                        fontSize(9).
                                        and().
                                    position(Position.LEFT)).
                                add(Axis.Y, new LinearScale().
                                    id("y2").
                                    display(true).
                                    scaleLabel().
                                        display(true).
                                        labelString("MiB / Sec").
                                        and().
                                    ticks().
                                        beginAtZero(true).
                                        fontSize(9).
                                        and().
                                    gridLines().
                                        display(false).
                                    and().
                                    position(Position.RIGHT)).
                            and().
                        done();
        
        // Replaces the speedChart field. buildSpeedLayout wraps the field after this returns.
        speedChart = new ChartJs(lineConfig);
        speedChart.setWidth("100%");
        speedChart.setHeight("100%");
        return speedChart;
    }
    
    /**
     * Asks the target node for the statuses of the batch ids in trackBatchList and hands each
     * reply to applyBatchStatus. With an empty list nothing is fetched. It is called from both
     * refreshData and refreshUI.
     */
    protected void trackRemoteBatches() {
        if (trackBatchList.length() > 0) {
            ISymmetricEngine engine = controller.getSymmetricEngine();
            IRemoteStatusService remoteStatusService = engine.getExtensionService().
                getExtensionPoint(IRemoteStatusService.class);

            BatchStatusFetcher fetcher = new BatchStatusFetcher(remoteStatusService);
            fetcher.fetchBatchStatus(status.getTargetNodeId(), trackBatchList.toString(), message -> {
                // XX replies are ignored.
                if (message.getStatus().equals(Status.XX.name())) {
                    return;
                }
                if (message.getStatus().equals(Status.LD.name()) || 
                        message.getStatus().equals(Status.SE.name())) {
                    log.debug("Remote batch status received, batch: " + message.getBatchId() +
                            " status: " + message.getStatus() +
                            " rows: " + message.getProcessedRowCount() +
                            " millis: " + message.getProcessedMillis());
                }
                // With the view not attached to a UI, the reply is dropped.
                UI ui = getUI().orElse(null);
                if (ui != null) {
                    // UI.access runs the update under the session lock, as Vaadin requires for
                    // changes made outside a request.
                    ui.access(() -> applyBatchStatus(message));
                }
            });
        }        
    }
        
    /**
     * Re-reads the status and request, sizes the statistics window and fetches channel statistics.
     * It then asks for remote statuses and splits the extract requests by whether they have a
     * loaded time. It returns null, and nothing shown reads the return value.
     */
    public Object refreshData() {
        status = controller.getSymmetricEngine().getDataService().
                getTableReloadStatusByLoadIdAndSourceNodeId(status.getLoadId(), status.getSourceNodeId());

        if (status == null) {
            status = new TableReloadStatus();
        }
        
        reloadRequest = controller.getSymmetricEngine().getDataService().
                getTableReloadRequest(status.getLoadId());

        if (reloadRequest == null) {
            reloadRequest = new TableReloadRequest();
        }
        
        // The window starts one period before the load start, or before now while no start time
        // is known, using the period length from the previous refresh.
        Date bufferStartTime = new Date((status.getStartTime() != null ? status.getStartTime() : new Date()).getTime() - (periodMinutes * 60000));
        // A finished load's window ends at its end time, or at its last update time when there is
        // none. A running load's window ends now.
        Date bufferEndTime = status.isCompleted() ? (status.getEndTime() != 
            null ? status.getEndTime() : status.getLastUpdateTime()) : new Date();
        long totalMinutes = (bufferEndTime.getTime() - bufferStartTime.getTime()) / 60000L;
        // About 30 periods per window, with a floor of 5 minutes. Example: 310 minutes gives
        // 10-minute periods, and 65 minutes gives 2, raised to 5.
        periodMinutes = (int)(totalMinutes / 30);
        periodMinutes = periodMinutes < 5 ? 5 : periodMinutes;
        Calendar adjustedEnd = Calendar.getInstance();
        adjustedEnd.setTimeInMillis(bufferEndTime.getTime());
        int minutes = adjustedEnd.get(Calendar.MINUTE);
        // Pushes the end forward by the minute value modulo the period. Example: 10-minute periods
        // and 15:07 give 7 + 7, so 15:14. Calendar handles minute values past 59.
        adjustedEnd.set(Calendar.MINUTE, minutes + (minutes % periodMinutes));
        
        // Statistics are taken for the source node that getSourceNodeId returns.
        channelStatsByTime = controller.getSymmetricEngine().getStatisticService().
            getChannelStatsForPeriod(bufferStartTime, adjustedEnd.getTime(), 
                    getSourceNodeId(status), 
                    periodMinutes);
        
        trackRemoteBatches();

        List<ExtractRequest> incompleteTables = new ArrayList<>();
        List<ExtractRequest> completedTables = new ArrayList<>();
        
        // A request counts as completed once it has a loaded time. Otherwise it is passed to
        // updateGridData.
        for (ExtractRequest table : getTablesForExtract()) {
            if (table.getLoadedTime() == null) {
                incompleteTables.add(table);
            } else {
                completedTables.add(table);
            }
        }
        
        // Replaces the pending, active and completed lists and counts that refreshUI reads next.
        updateGridData(incompleteTables);
        updateCompletedData(completedTables);
        
        return null;
    }

    public String getSourceNodeId(TableReloadStatus status) {
        return status.getSourceNodeId();
    }
    
    @Override
    public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
        return refreshData();
    }

    /**
     * Applies the values refreshData gathered: workflow labels, end time, donut, speed chart, grid
     * items and the count labels. statusSelect must already exist, so this cannot run before
     * buildLayout.
     */
    public void refreshUI() {
        // Starts another remote status fetch. Its replies arrive later through applyBatchStatus.
        trackRemoteBatches();
        refreshProgress();
        updateEndTime();
        this.filteredTables.clear();
        
        // Rows loaded as a share of rows counted, truncated. Example: 2,500 of 10,000 gives 25. A
        // zero row count gives 0.
        int progressInt = status.getRowsCount() == 0 ? 0 : 
            (int) (((double) status.getRowsLoaded() / (double) status.getRowsCount()) * 100);  
        
        // A completed, not cancelled load always shows 100, whatever the row counts say.
        if (status.isCompleted() && !status.isCancelled()) {
            progressInt = 100;
        }
        
        if (pieData.getData() != null) {
            pieData.getData().clear();
        }
        
        // Capped so the Remaining slice never goes negative when more rows loaded than were
        // counted.
        progressInt = Math.min(progressInt, 100);
        pieData.addData(progressInt);
        pieData.addData(100 - progressInt);
        
        percentSpan.setText(progressInt + "%");
        // Shows just the loaded count once it reaches the counted rows. Otherwise it shows "x of y
        // rows".
        rowsLoadedSpan.setText(status.getRowsLoaded() >= status.getRowsCount() ? 
                formatNumber(status.getRowsLoaded()) + " rows" : 
                    formatNumber(status.getRowsLoaded()) + " of " + 
                    formatNumber(status.getRowsCount()) + " rows");
        donutChart.update();
        // The current rate uses the loaded totals that earlier load-column cell computations added
        // to.
        updateCharts();
        
        // Compared against the select's exact item strings. A value with no matching branch leaves
        // the grid empty.
        if (statusSelect.getValue().equals("Any Status")) {            
            filteredTables.addAll(pendingTables);
            filteredTables.addAll(activeTables);
            filteredTables.addAll(completedTables);
        } else if (statusSelect.getValue().equals("Pending")) {
            filteredTables.addAll(pendingTables);
        } else if (statusSelect.getValue().equals("Active")) {
            filteredTables.addAll(activeTables);
        } else if (statusSelect.getValue().equals("Complete")) {
            filteredTables.addAll(completedTables);
        }

        // setItems returns a new data view each time, so the search filter has to be attached
        // again.
        gridDataView = activeGrid.setItems(filteredTables);
        searchField.setPlaceholder("Search");
        searchField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
        // LAZY with a 200 ms timeout sends the search value after typing pauses, not on every key.
        searchField.setValueChangeMode(ValueChangeMode.LAZY);
        searchField.setValueChangeTimeout(200);

        if (gridDataView != null) {
            gridDataView.setFilter(r -> matchesSearch(r));
        }
        
        // The Pending text is hidden when nothing is pending but something is active or complete.
        if ((activeCount.intValue() > 0 || completeCount.intValue() > 0) && pendingCount.intValue() == 0) {
            this.pendingCountSpan.setText("");
        } else {
            this.pendingCountSpan.setText(formatNumber(pendingCount.intValue()) + " Pending");
        }
        // The Active text is hidden only when everything is complete.
        if (pendingCount.intValue() == 0 && activeCount.intValue() == 0 && completeCount.intValue() > 0) {
            this.activeCountSpan.setText("");
        } else {
            this.activeCountSpan.setText(formatNumber(activeCount.intValue()) + " Active");
        }
        
        this.completeCountSpan.setText(formatNumber(completeCount.intValue()) + " Complete");
        
    }

    @Override
    public void onBackgroundUIRefresh(Object backgroundData) {
        refreshUI();
    }
    
    @Override
    public void onUIError(Throwable ex) {
    }

    @Override
    public void onRefresh(Object... params) {
    }

    /**
     * Returns false and never runs exitClosure.
     */
    @Override
    public boolean onExit(Runnable exitClosure) {
        return false;
    }

    @Override
    public void applicationClosing() {
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_outgoing_loads";
    }
    
    @Override
    public String getTitleKey() {
        return "Outgoing Loads";
    }
    
    /**
     * Filters the grid by table name only. An empty or all-blank search keeps every row.
     */
    private boolean matchesSearch(ExtractRequest extractRequest) {
        String searchTerm = searchField.getValue().trim();

        if (searchTerm.isEmpty())
            return true;

        // The match itself is decided by CommonUiUtils.isFilteredOut, negated.
        boolean matchesTableName = !CommonUiUtils.isFilteredOut(extractRequest.getTableName(), searchTerm);
        return matchesTableName;
    }
    
    /**
     * Runs the filter again on the current data view. The filter reads searchField when it runs.
     */
    private void onSearchChanged(ComponentValueChangeEvent e) {
        this.gridDataView.refreshAll();
    }
    
    /**
     * Finds the grid item whose batch range contains the reported batch and updates its counts
     * from the reply. The rows are read from the grid's data provider, which refreshUI sets from a
     * list, hence the cast.
     */
    private void applyBatchStatus(BatchStatus message) {
        ListDataProvider<ExtractRequest> dataProvider = (ListDataProvider<ExtractRequest>)activeGrid.getDataProvider();
        Collection<ExtractRequest> items = dataProvider.getItems();
        ExtractRequest extractRequest = null;
        // Every item is checked, so if ranges overlap, the last matching item wins.
        for (ExtractRequest i : items) {
            if (message.getBatchId() >= i.getStartBatchId() && message.getBatchId() <= 
                    i.getEndBatchId()) {
                extractRequest = i;
            } 
        }
        if (extractRequest != null) {
            if (message.getStatus().equals(Status.OK.name()) || 
                message.getStatus().equals(Status.LD.name()) ||
                message.getStatus().equals(Status.SE.name())) {
                IBatchStatusService batchStatusService = controller.getSymmetricEngine().
                    getExtensionService().getExtensionPoint(IBatchStatusService.class);	
                // OK, LD and SE replies are cached per request id. A later updateGridData reads
                // the cache back through getLatestLoadStatus.
                batchStatusService.addToLoadCache(extractRequest.getRequestId(), message);
                // On LD, the loaded rows and time are reset to the saved database values and every
                // cached LD or OK batch after the last loaded one is added again. A repeated reply
                // is therefore not counted twice.
                if (message.getStatus().equals(Status.LD.name())) {
                    long startBatch = extractRequest.getLastLoadedBatchId() > 0 ? 
                            (extractRequest.getLastLoadedBatchId()+1) : 
                            extractRequest.getStartBatchId();
                    OutgoingBatch tempBatch = new OutgoingBatch();
                    tempBatch.setNodeId(status.getTargetNodeId());
                    extractRequest.setLoadedRows(loadedRowsByRequest.get(extractRequest.getRequestId()) == null ? 
                            0 : loadedRowsByRequest.get(extractRequest.getRequestId()));
                    extractRequest.setLoadedMillis(loadedMillisByRequest.get(extractRequest.getRequestId()) == null ? 
                            0 : loadedMillisByRequest.get(extractRequest.getRequestId()));
                    log.debug("Remote batch look in cache range " + startBatch + " to " + 
                            extractRequest.getEndBatchId());
                    for (long i = startBatch; 
                        i <= extractRequest.getEndBatchId(); i++) {
                        tempBatch.setBatchId(i);
                        BatchStatus bs = batchStatusService.getLatestLoadStatus(extractRequest.getRequestId(), 
                                tempBatch);
                        if (bs != null && bs.getStatus() != null && 
                                ((bs.getStatus().equals(Status.LD.name()) || 
                                  bs.getStatus().equals(Status.OK.name())))) {
                            log.debug("Remote batch rec'd checking cache, batch: " + i +
                                    " loaded rows(db): " + extractRequest.getLoadedRows() +
                                    " loaded rows(rs): " + bs.getProcessedRowCount() +
                                    " loaded millis(db): " + extractRequest.getLoadedMillis() +
                                    " loaded millis(rs): " + bs.getProcessedMillis());
                            extractRequest.setLoadedRows(extractRequest.getLoadedRows() + 
                                    bs.getProcessedRowCount());                             
                            extractRequest.setLoadedMillis(extractRequest.getLoadedMillis() + 
                                    bs.getProcessedMillis());                    
                            }
                        }
                    
                    } else if (message.getStatus().equals(Status.SE.name())) {
                        // SE replies add their rows and time straight to the transfer counts, with
                        // no reset, so a repeated SE is added again.
                        extractRequest.setTransferredRows(extractRequest.getTransferredRows() + 
                            message.getProcessedRowCount());
                        extractRequest.setTransferredMillis(extractRequest.
                                getTransferredMillis() + message.getProcessedMillis());                    
                    }
            }
            // Resets the loaded totals whenever a matching item is found, whatever the reply's
            // status.
            loadedRowsTotal = BigDecimal.ZERO;
            loadedMillisTotal = BigDecimal.ZERO;            
        } else {
            log.debug("Item not in list");
        }
    }

    /**
     * View error if there is one.
     */    
    private void openBatchError(OutgoingBatch batchInError, ClickEvent event) {
        new BatchWindow<>(controller, batchInError, true).open();
    }
    
    /**
     * Show the error message for this batch that is in error
     */
    private void showErrorDetails(OutgoingBatch errorBatch, String errorMessage, ClickEvent event) {
        // A flagged batch opens the batch window. Otherwise an SQL message opens a dialog. With
        // neither, the click does nothing.
        if (errorBatch != null && errorBatch.isErrorFlag()) {
            new BatchWindow<>(controller, errorBatch, true).open();
        } else if (errorMessage != null) {
            MessageDialog dialog = new MessageDialog(controller, 
                    "Error", null, errorMessage);
            dialog.open();
        }
    }

    /**
     * Sort value for the Bulk Loaded column.
     *
     * @param reloadRequest the reload request
     * @return a percentage indicating percent of bulk loaded rows.
     */
    private static Integer bulkLoadedPercent(ExtractRequest reloadRequest) {

        // True for any non-null argument; null returns null. Rounded and capped like
        // buildBulkLayout: 250 of 1,000 gives 25, and 1,200 of 1,000 gives 100.
        if (reloadRequest instanceof ExtractRequest) {
            // Show % rows bulk loaded / total rows loaded
            long bulkRowCount = reloadRequest.getNumRowsBulkLoaded();
            long totalLoadedRowCount = reloadRequest.getLoadedRows();
            int percent = 0;
            if (totalLoadedRowCount > 0) {
                percent = Math.round(((float)bulkRowCount / totalLoadedRowCount) * 100);
                if (percent > 100) {
                    percent = 100;
                }
            }
            return percent;
        } else {
            return null;
        }
    }

    /**
     * Renders the Bulk Loaded cell.
     *
     * @param reloadRequest the reload request
     * @return a layout showing the percentage of bulk loaded rows.
     */
    private Component bulkLoadedCell(ExtractRequest reloadRequest) {
        return buildBulkLayout(reloadRequest);
    }
    
    /**
     * Sort value for the Load Rate column.
     *
     * @param reloadRequest the reload request
     * @return the load rate in rows per second.
     */
    private Float loadRateValue(ExtractRequest reloadRequest) {

        if (reloadRequest instanceof ExtractRequest) {
            // Sorts by the parsed load rate, so sorting this column also adds to the loaded
            // totals.
            return parseRate(reloadRequest, "L");
        } else {
            return null;
        }
    }
    
    /**
     * Formats the load rate displayed in a given cell.
     *
     * @param reloadRequest The reload request Vaadin is rendering
     * @return A description of the load rate.
     */
    private Object loadRateText(ExtractRequest reloadRequest) {
        // Each render of this text recomputes load progress and, while a table is loading, adds to
        // the loaded totals.
        return computeProgress(reloadRequest, "L").getRowsPerSec();
    }

    /**
     * Sort value for the Transfer Rate column.
     *
     * @param reloadRequest the reload request
     * @return the transfer rate in rows per second.
     */
    private Float transferRateValue(ExtractRequest reloadRequest) {

        if (reloadRequest instanceof ExtractRequest) {
            // Sorts by the parsed transfer rate, so an empty rate sorts as 0.
            return parseRate(reloadRequest, "T");
        } else {
            return null;
        }
    }
    
    /**
     * Formats the transfer rate displayed in a given cell.
     *
     * @param reloadRequest The reload request Vaadin is rendering
     * @return A description of the transfer rate.
     */
    private Object transferRateText(ExtractRequest reloadRequest) {
        return computeProgress(reloadRequest, "T").getRowsPerSec();
    }

    /**
     * Sort value for the Extract Rate column.
     *
     * @param reloadRequest the reload request
     * @return the extract rate in rows per second.
     */
    private Float extractRateValue(ExtractRequest reloadRequest) {

        if (reloadRequest instanceof ExtractRequest) {
            // Sorts by the parsed extract rate, so a table that is neither extracted nor
            // extracting sorts as 0.
            return parseRate(reloadRequest, "E");
        } else {
            return null;
        }
    }

    /**
     * Formats the extract rate displayed in a given cell.
     *
     * @param reloadRequest The reload request Vaadin is rendering
     * @return A description of the extract rate.
     */
    private Object extractRateText(ExtractRequest reloadRequest) {
        return computeProgress(reloadRequest, "E").getRowsPerSec();
    }

    /**
     * Sort value for the Total Time column.
     *
     * @param reloadRequest the reload request
     * @return extracted + loaded + transferred millis
     */
    private static Long totalTimeMillis(ExtractRequest reloadRequest) {

        if (reloadRequest instanceof ExtractRequest) {
            // The same sum buildTotalTimeLayout shows, so the sort order matches the displayed
            // durations.
            return reloadRequest.getExtractedMillis() +
                reloadRequest.getLoadedMillis() + reloadRequest.getTransferredMillis();
        } else {
            return null;
        }
    }
    
    /**
     * Renders the Total Time cell.
     *
     * @param reloadRequest The reload request the grid is rendering.
     * @return A component holding the cell.
     */
    private Component totalTimeCell(ExtractRequest reloadRequest) {
        return buildTotalTimeLayout(reloadRequest);
    }
    
    /**
     * Sort value for the Load column.
     *
     * @param reloadRequest The reload request Vaadin is rendering.
     * @return The number of millis it took to load the table in this reload request.
     */
    private static Long loadedMillisValue(ExtractRequest reloadRequest) {

        if (reloadRequest instanceof ExtractRequest) {
            // Sorts by the stored load time, which can differ from the time a finished cell shows
            // after cache adds.
            return reloadRequest.getLoadedMillis();
        } else {
            return null;
        }
    }
    
    /**
     * Renders the Load cell.
     *
     * @param reloadRequest The reload request Vaadin is rendering.
     * @return A component holding the cell.
     */
    private Component loadCell(ExtractRequest reloadRequest) {
        return buildProgressCell(reloadRequest, "L");
    }
    
    /**
     * Sort value for the Transfer column.
     *
     * @param reloadRequest The reload request Vaadin is rendering.
     * @return The number of millis it took to transfer the table in this reload request.
     */
    private static Long transferredMillisValue(ExtractRequest reloadRequest) {

        if (reloadRequest instanceof ExtractRequest) {
            return reloadRequest.getTransferredMillis();
        } else {
            return null;
        }
    }
    
    /**
     * Renders the Transfer cell.
     *
     * @param reloadRequest The reload request the grid is rendering.
     * @return A component holding the cell.
     */
    private Component transferCell(ExtractRequest reloadRequest) {
        return buildProgressCell(reloadRequest, "T");
    }
    
    /**
     * Sort value for the Extract column.
     *
     * @param reloadRequest The reload request the grid is rendering.
     * @return The number of millis it took to extract the table in this reload request.
     */
    private static Long extractedMillisValue(ExtractRequest reloadRequest) {

        if (reloadRequest instanceof ExtractRequest) {
            return reloadRequest.getExtractedMillis();
        } else {
            return null;
        }
    }
    
    /**
     * Renders the Extract cell.
     *
     * @param reloadRequest The reload request the grid is rendering.
     * @return A component holding the cell.
     */
    private Component extractCell(ExtractRequest reloadRequest) {
        return buildProgressCell(reloadRequest, "E");
    }

    /**
     * Sort value for the Rows column.
     *
     * @param reloadRequest The reload request the grid is rendering.
     * @return The row count of the reload request.
     */
    private static Long rowsValue(ExtractRequest reloadRequest) {

        if (reloadRequest instanceof ExtractRequest) {
            return reloadRequest.getRows();
        } else {
            return null;
        }
    }
    
    /**
     * Renders the Rows cell.
     *
     * @param reloadRequest The reload request the grid is rendering.
     * @return A component holding the cell.
     */
    private Component rowsCell(ExtractRequest reloadRequest) {
        // Shows the counted row total, not rows loaded.
        return new Label(formatNumber(reloadRequest.getRows()));
    }

    
    /**
    * Renders the Batches cell.
    * @param extractRequest the reload request
    * @return a button that opens the batch view
    */
    private Button viewButton(ExtractRequest extractRequest) {

        // The range is captured when the cell is rendered and passed to openBatchView on click.
        long startBatchId = extractRequest.getStartBatchId();
        long endBatchId = extractRequest.getEndBatchId();
        Button button = new Button("View", e -> viewBatches(startBatchId, endBatchId, e));

        // Counts the batches inclusively, so 100 to 104 gives "5 batches". A single batch, or an
        // end not above the start, gives "1 batch".
        if (endBatchId > startBatchId) {
            button.setTooltipText((endBatchId+1 - startBatchId) + " " + 
                    controller.getMessage("Batches").toLowerCase());
        } else {
            button.setTooltipText(controller.getMessage("1 batch"));
        }
        return button;
    }

    /*
     * Opens the batch view for the given batch range
     */
    private void viewBatches(long startBatchId, long endBatchId, ClickEvent event) {
        openBatchView(startBatchId, endBatchId);
    }
    
    /**
     * A status filter change reruns the whole refreshUI, including a new remote fetch.
     */
    private void onStatusChanged(ComponentValueChangeEvent e) {
        this.refreshUI();
    }

    /**
     * Only the speed chart is redrawn. The donut keeps the colors it was built with.
     */
    private void onThemeChanged(ThemeChangedEvent e) {
        speedChart.update();
    }            
        
}
