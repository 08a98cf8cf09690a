/*
 * Shows one incoming or outgoing batch in a dialog. It has a summary tab, a Resolve Data tab for
 * errored batches, and captured, sent or received data tabs that depend on the user's privileges.
 * Each tab layout carries an integer under the "data" key, and the tab-change listener uses it to
 * pick a populate method. Each populate method returns early once its layout has children. Sent
 * and received rows are parsed from staged files by readData. Resolution and menu actions write
 * through engine services and record console events; many close this window, and some open a fresh
 * one for the same batch.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.HttpStatusCode;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.server.streams.DownloadResponse;
import com.vaadin.flow.server.streams.InputStreamDownloadCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullWriter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.AbstractSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.reader.ProtocolDataReader;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.io.stage.StagingFileLock;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.IncomingError;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.IDataExtractorService;
import org.norsator.symmetric.service.IDataLoaderService;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.service.IOutgoingBatchService;
import org.norsator.util.CollectionUtils;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.TabSheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.addons.chartjs.ChartJs;
import org.vaadin.addons.chartjs.config.BarChartConfig;
import org.vaadin.addons.chartjs.config.DonutChartConfig;
import org.vaadin.addons.chartjs.data.BarDataset;
import org.vaadin.addons.chartjs.data.PieDataset;

import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.DataBatchPanel;
import com.norsator.symmetric.console.ui.common.WorkerDialog;

/**
 * Implements the menu-item click listener so that menu actions arrive in handleMenuAction. The
 * type parameter is only carried into the new windows opened after a resolution or a refresh.
 */
public class BatchWindow<T extends AbstractBatch> extends BaseDialog implements
		ComponentEventListener<ClickEvent<MenuItem>> {

    private static final long serialVersionUID = 1L;

    /**
     * Package-visible so that IgnoreBatchWorker can log through the window it works on.
     */
    final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The batch on display. It is package-visible and non-final because IgnoreBatchWorker replaces
     * it with a fresh read of the outgoing batch, which is null when the batch is no longer found.
     * BatchExtractThread reads its node and batch ids from here.
     */
    AbstractBatch batch;

    private TabSheet tabSheet;

    private Button refreshButton;

    private Button downloadButton;

    /**
     * The link that performs the CSV download; it wraps downloadButton. updateActionButtons
     * changes its right margin on every call, whether the anchor or the bare button ended up in
     * the footer.
     */
    private Anchor downloadAnchor = null;

    /**
     * Assigned only by addErrorMenu. The Send Table Schema menu action calls through it, so that
     * action relies on the error menu having been built in this window.
     */
    private ChangeBatchMenuBar batchActions;

    /**
     * The table definition most recently read by readData. Every CSV row that follows is
     * attributed to it until the next Table object arrives.
     */
    private Table currentTable = null;
    
    /**
     * Editable cells of the RESOLVE grid row, appended as the grid renderer creates them. Apply
     * reads them by position to build the resolve data.
     */
    private List<TextField> valueFields;
    
    /**
     * Set at the end of populateSummary. The tab listener checks it before calling populateSummary
     * again.
     */
    private boolean summaryLoaded;

    /**
     * Holds the tab name last selected in any BatchWindow instance and starts at Summary.
     */
    private static String selectedTabName = "Summary";

    /**
     * Opens without the error resolution menu bar. The windows reopened after Save or Apply use
     * this form.
     */
    public BatchWindow(ConsoleController controller, final AbstractBatch batch) {
        this(controller, batch, false);
    }

    /**
     * showErrorResolutionMenuBar only has an effect for outgoing load batches. populateResolution
     * passes false for change batches. For load batches the flag lets the error menu appear even
     * when no failed row is found.
     */
    public BatchWindow(ConsoleController controller, final AbstractBatch batch,
            boolean showErrorResolutionMenuBar) {
        // buildHeader is static because it runs inside the super call, before this.batch is
        // assigned.
        super(controller, buildHeader(batch));
        this.batch = batch;

        setWidth("80%");
        setHeight("95%");
        setResizable(true);
        setCloseOnEsc(true);
        setCloseOnOutsideClick(false);

        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setWidthFull();
        mainLayout.getStyle().set("margin", "0");
        mainLayout.getStyle().set("padding", "0 16px");
        this.addAndExpand(mainLayout);

        tabSheet = new TabSheet();
        tabSheet.setSizeFull();
        VerticalLayout summaryLayout = new VerticalLayout();
        // Each tab layout is tagged under the "data" key: 1 for summary, 2 for captured or
        // received data (told apart by batch type), 3 for sent data and 4 for resolve data. The
        // tab listener and updateActionButtons dispatch on these tags.
        ComponentUtil.setData(summaryLayout, "data", 1);
        summaryLayout.setSpacing(true);
        summaryLayout.setMargin(false);

        VerticalLayout resolveLayout = new VerticalLayout();
        ComponentUtil.setData(resolveLayout, "data", 4);
        resolveLayout.setSpacing(true);
        resolveLayout.setMargin(false);

        VerticalLayout capturedLayout = new VerticalLayout();
        capturedLayout.setMargin(false);
        ComponentUtil.setData(capturedLayout, "data", 2);
        capturedLayout.setSizeFull();
        VerticalLayout receivedLayout = new VerticalLayout();
        receivedLayout.setMargin(false);
        ComponentUtil.setData(receivedLayout, "data", 2);
        receivedLayout.setSizeFull();
        VerticalLayout sentLayout = new VerticalLayout();
        sentLayout.setMargin(false);
        ComponentUtil.setData(sentLayout, "data", 3);
        sentLayout.setSizeFull();

        tabSheet.add(summaryLayout, "Summary");
        // Resolve Data is added for every errored outgoing batch. An errored incoming batch gets
        // it only when an incoming error record exists and the batch has a positive SQL code or a
        // non-blank SQL state. So an incoming batch with the error flag, SQL code 0 and a blank
        // state gets no such tab.
        if (batch.isErrorFlag()) {
            if (batch instanceof IncomingBatch) {
                ISymmetricEngine engine = controller.getSymmetricEngine();
                IDataLoaderService dataLoaderService = engine.getDataLoaderService();
                IncomingError error = dataLoaderService.getCurrentIncomingError(batch.getBatchId(),
                        batch.getNodeId());
                if (error != null && (batch.getSqlCode() > 0 || StringUtils.isNotBlank(batch.getSqlState()))) {
                    tabSheet.add(resolveLayout, "Resolve Data");         
                }
            } else {
                tabSheet.add(resolveLayout, "Resolve Data");
            }
        }
        ConsoleUser user = controller.getConsoleUser();
        // Data tabs depend on read privileges. Outgoing batches may show Captured Data and Sent
        // Data, and incoming batches may show Received Data. A user without these privileges sees
        // only Summary and possibly Resolve Data.
        if (batch instanceof OutgoingBatch) {
            if (user.hasPrivilegeRead("View Captured Data")) {
                tabSheet.add(capturedLayout, "Captured Data");
            }
            if (user.hasPrivilegeRead("View Sent Data")) {
                tabSheet.add(sentLayout, "Sent Data");    
            }
        } else {
            if (user.hasPrivilegeRead("View Received Data")) {
                tabSheet.add(receivedLayout, "Received Data");
            }
        }
        // Intersection casts with Serializable, here and below, make the lambdas serializable
        // together with the components that hold them.
        tabSheet.addSelectedTabChangeListener((ComponentEventListener & Serializable) event -> {
            TabSheet.EnhancedTab selectedTab = tabSheet.getSelectedTab();
            // Stored before the tab is built, so the next BatchWindow created starts on a tab of
            // this name when it has one.
            selectedTabName = selectedTab.getName();
            VerticalLayout layout = (VerticalLayout) selectedTab.getComponent();
            layout.setSizeFull();
            Object data = ComponentUtil.getData(layout, "data");
            // Summary is skipped once loaded. The other populate methods rely on their own check
            // for existing children instead.
            if (data.equals(1)) {
                if (!summaryLoaded) {
                    populateSummary(layout);
                }
            } else if (data.equals(2) && batch instanceof OutgoingBatch){
                populateBatchData(layout); 
            } else if (data.equals(2) && batch instanceof IncomingBatch) {
                populateReceivedData(layout);
            } else if (data.equals(3)) {
                populateSentData(layout);
            } else if (data.equals(4)) {
                populateResolution(layout, showErrorResolutionMenuBar);
            }
            // Runs after every selection so that the refresh button follows the newly selected
            // tab.
            updateActionButtons();
        });
        mainLayout.add(tabSheet);
        mainLayout.expand(tabSheet);

        // Refresh re-extracts the outgoing batch. updateActionButtons keeps it hidden except on
        // the Sent Data tab.
        refreshButton = new Button(controller.getMessage("Refresh"),
                (ComponentEventListener & Serializable) event -> reextractBatch());
        // The auto right margin pushes the buttons after it to the right edge of the footer.
        refreshButton.getStyle().set("margin-right", "auto");

        downloadButton = new Button("Download CSV");
        downloadButton.setId("csvButton");
        // The button sits inside downloadAnchor, so one click records this console event and also
        // lets the anchor start the download.
        downloadButton.addClickListener((ComponentEventListener & Serializable) event -> {
            String currentNodeId = controller.getSymmetricEngine().getNodeId();
            controller
                    .getConsoleEventService()
                    .addEvent(
                            new ConsoleEvent(controller.getConsoleUser().getUserId(), "Download batch",
                                    currentNodeId, currentNodeId, null, batch.getNodeBatchId()));
        });
        // The download attribute makes the browser save the handler's response as a file instead
        // of navigating to it.
        downloadAnchor = new Anchor(createDownloadHandler(), null);
        downloadAnchor.getElement().setAttribute("download", true);
        downloadAnchor.add(downloadButton);

        Button closeButton = ButtonFactory.createPrimaryButton(controller.getMessage("Close"),
                (ComponentEventListener & Serializable) event -> this.close());

        // A download is offered for any non-load batch. For a load batch it is offered only when
        // findStagedResource, which looks the batch up through the outgoing batch service, finds
        // its staged file. Without the matching privilege, the bare button is shown disabled with
        // a tooltip naming the user's role. With the privilege, the anchor is added. For a load
        // batch with no staged file, the bare button is added disabled.
        if (!batch.isLoadFlag() || findStagedResource() != null) {
            if ((batch instanceof OutgoingBatch && (!user.hasPrivilegeRead("Download Outgoing Batch CSV")))
                    || (batch instanceof IncomingBatch && (!user.hasPrivilegeRead("Download Incoming Batch CSV")))) {
                downloadButton.setEnabled(false);
                downloadButton.getElement().setAttribute("title", 
                        String.format("Your role '%s' does not have the privileges needed for this action.", user.getRole()));
                this.getFooter().add(downloadButton);
            } else {
                this.getFooter().add(downloadAnchor);
            }
        } else {
            downloadButton.setEnabled(false);
            this.getFooter().add(downloadButton);
        }

        // Footer order is download, refresh, close. The auto margins set by updateActionButtons
        // decide where the gap falls.
        this.getFooter().add(refreshButton, closeButton);

        // Escape closes the dialog through a shortcut on this component, as well as through
        // setCloseOnEsc.
        Shortcuts.addShortcutListener(this, (Command & Serializable) () -> this.close(),
                Key.ESCAPE);

        // Called once before any selection change, so the refresh button and the anchor margin
        // start out matching the tab the sheet has selected at this point.
        updateActionButtons();
        // selectedTabName is shared between windows, so the last chosen tab is reopened
        if (selectedTabName.equals("Summary") || tabSheet.getTab(selectedTabName) == null) {
            populateSummary(summaryLayout);
        }
        // Selecting the remembered tab by name leaves its building to the listener. When that name
        // is absent from this window, the summary has already been built above.
        tabSheet.setSelectedTab(selectedTabName);
    }

    /**
     * Builds the header passed to the dialog. It shows the batch id, the target or source node
     * (chosen by batch type), the channel, and Load or Changes (chosen by the load flag). Empty
     * spans separate the label and value pairs.
     */
    private static HorizontalLayout buildHeader(AbstractBatch batch) {
        String nodeId = batch.getNodeId();
        // Node id "-1" is displayed as Unrouted.
        if (nodeId.equals("-1")) {
            nodeId = "Unrouted";
        }
        
        HorizontalLayout header = new HorizontalLayout();
        header.add(new Label("<b>Batch:</b>"));
        String batchIdString = String.valueOf(batch.getBatchId()).replace(",", "");
        Span batchId = new Span(batchIdString);
        header.add(batchId);

        header.add(new Span());
        Label nodeLabel = new Label();
        if (batch instanceof OutgoingBatch) {
            nodeLabel.setText("<b>Target Node:</b>");
        } else {
            nodeLabel.setText("<b>Source Node:</b>");
        }
        header.add(nodeLabel);
        header.add(new Span(nodeId));

        header.add(new Span());
        header.add(new Label("<b>Channel:</b>"));
        header.add(new Span(batch.getChannelId()));

        header.add(new Span());
        header.add(new Label("<b>Type:</b>"));
        header.add(new Span(batch.isLoadFlag() ? "Load" : "Changes"));
        
        header.setSpacing(true);
        header.getStyle().set("margin", "0 16px");

        return header;
    }

    /**
     * Tab positions follow the order the constructor adds tabs, so the summary is always first. An
     * errored incoming batch can have the extra Resolve Data tab, which shifts the later positions by one.
     */
    public void showSummaryTab() {
        tabSheet.setSelectedTab(1);
    }

    /**
     * Positions count from 1, as in showSummaryTab. For an errored incoming batch with Resolve
     * Data at position 2, position 3 is its Received Data tab. Otherwise position 2 is the first
     * tab after Summary, which depends on the error state and the user's privileges.
     */
    public void showDataTab() {
        if (batch.isErrorFlag() && batch instanceof IncomingBatch) {
            tabSheet.setSelectedTab(3);
        } else {
            tabSheet.setSelectedTab(2);
        }
    }
    
    /**
     * Passes the position straight to the tab sheet, with no check against the number of tabs
     * present.
     */
    public void selectTab(int tab) {
        tabSheet.setSelectedTab(tab);
    }

    /**
     * Builds the summary tab once. It holds the header of counts and times, and for errored
     * batches the SQL error block and the failed row. Below come a donut of row counts by event
     * type, a bar chart of milliseconds per phase, and the totals underneath.
     */
    protected void populateSummary(VerticalLayout layout) {
        // Both the constructor and the tab listener can reach this method, so an already filled
        // layout is left alone.
        if (layout.getComponentCount() > 0) {
            return;
        }

        addBatchHeader(layout);
        if (batch.isErrorFlag()) {
            addSqlHeader(layout);
            // The failed row is shown only for outgoing batches with a positive failed data id. It
            // is read from the data service by that id.
            if (batch instanceof OutgoingBatch && batch.getFailedDataId() > 0) {
                BatchWindowDataLayout dataLayout = new BatchWindowDataLayout(controller, null);
                Data data = controller.getSymmetricEngine().getDataService()
                        .findData(batch.getFailedDataId());
                dataLayout.showData(data);
                layout.add(dataLayout);
            }
        }

        HorizontalLayout chartLayout = new HorizontalLayout();
        chartLayout.setSizeFull();
        chartLayout.setSpacing(true);
        layout.add(chartLayout);

        // START: DONUT
        PieDataset eventDataset = new PieDataset();
        DonutChartConfig config = new DonutChartConfig();
        // Five slices in label order: insert, update and delete counts, then reload rows, then
        // other rows. backgroundColor assigns the five colors in the same order.
        config.data().labels("Insert", "Update", "Delete", "Reload", "Other").addDataset(eventDataset).and();
        // Tooltip callbacks are given as JavaScript expression text; this one appends ' rows' to
        // the slice value.
        config.options()
              .legend().display(true).and()
              .rotation(2 * Math.PI)
              .circumference(2 * Math.PI)
              .responsive(true)
              .tooltips()
                  .callbacks()
                      .label("data.datasets[0].data[tooltipItem.index] + ' rows'")
                  .and()
              .and()
        		  .title().display(false).text("Rows").and()
              .animation()
                  .animateScale(true)
                  .animateRotate(false).and()
              .cutoutPercentage(80)
              .maintainAspectRatio(false)
              .done();

        String[] colors = {"#b8d6e5", "#c3e0a9", "#efe9c1", "#efd4ba", "#e7c3bc"}; 
        eventDataset.backgroundColor(colors);
        // The total adds the data, reload and other counts rather than the three event slices. For
        // example, data 10, reload 0 and other 2 gives "Total Data = 12 rows".
        long totalRows = batch.getDataRowCount() + batch.getReloadRowCount() + batch.getOtherRowCount();
        eventDataset.addData(Double.valueOf(batch.getDataInsertRowCount()));
        eventDataset.addData(Double.valueOf(batch.getDataUpdateRowCount()));
        eventDataset.addData(Double.valueOf(batch.getDataDeleteRowCount()));
        eventDataset.addData(Double.valueOf(batch.getReloadRowCount()));
        eventDataset.addData(Double.valueOf(batch.getOtherRowCount()));

        ChartJs eventChart = new ChartJs(config);
        eventChart.setWidth("50%");
        chartLayout.setHeight("200px");
        chartLayout.add(eventChart);
        chartLayout.setFlexGrow(0.4f, eventChart);
        // END: DONUT
        
        // START: BAR
        long totalTime = batch.getLoadMillis() + batch.getFilterMillis() + batch.getNetworkMillis() + batch.getExtractMillis() + batch.getRouterMillis();
        BarChartConfig timeConfig = new BarChartConfig();
        BarDataset timeData = new BarDataset();
        // Bars follow the order routing, extract, network, filter, load to match the labels. Each
        // millisecond value is cast to int for the dataset.
        timeData.addData((int) batch.getRouterMillis())
        		.addData((int) batch.getExtractMillis())
        		.addData((int) batch.getNetworkMillis())
        		.addData((int) batch.getFilterMillis())
        		.addData((int) batch.getLoadMillis())
        		.backgroundColor("red", "blue", "green", "yellow", "orange", "purple");
        timeConfig.data()
	        .labels("Routing", "Extract", "Network", "Filter", "Load")
	        .addDataset(timeData).and();
        
        timeConfig.options()
            .legend().display(false).and()
            .tooltips()
                .callbacks()
                    .label("tooltipItem.yLabel + ' ms'")
                .and()
            .and()
            .maintainAspectRatio(false)
            .done();
        
        ChartJs timeChart = new ChartJs(timeConfig);
        timeChart.setWidth("50%");
        timeChart.setHeight("100%");
        chartLayout.add(timeChart);
        chartLayout.setFlexGrow(0.6f, timeChart);
        // END: BAR
        
        HorizontalLayout chartLabelLayout = new HorizontalLayout();
        chartLabelLayout.setWidthFull();
        chartLabelLayout.setSpacing(true);
        layout.add(chartLabelLayout);
        
        // Flex-grow weights 4 and 6 place the two totals roughly under the donut and the bar
        // chart, whose weights are 0.4 and 0.6.
        Span totalRowsSpan = new Span("Total Data = " + formatRowCount(totalRows));
        totalRowsSpan.setWidth("50%");
        chartLabelLayout.add(totalRowsSpan);
        chartLabelLayout.setVerticalComponentAlignment(FlexComponent.Alignment.START, totalRowsSpan);
        chartLabelLayout.setFlexGrow(4, totalRowsSpan);

        Span totalTimeSpan = new Span("Total Time = " + formatDuration(totalTime));
        totalTimeSpan.setWidth("30%");
        chartLabelLayout.add(totalTimeSpan);
        chartLabelLayout.setFlexGrow(6, totalTimeSpan);
        chartLabelLayout.setVerticalComponentAlignment(FlexComponent.Alignment.START, totalTimeSpan);

        summaryLoaded = true;
    }

    /**
     * Builds the Resolve Data tab once. Incoming batches get the editable conflict or error-row
     * grid. Outgoing change batches show the failed row found among the batch's first 50,000 data
     * rows. Outgoing load batches locate the failed row through the staged file.
     */
    protected void populateResolution(VerticalLayout layout, boolean showErrorResolutionMenuBar) {
        if (layout.getComponentCount() > 0) {
            return;
        }

        addBatchHeader(layout);
        addSqlHeader(layout);

        if (batch instanceof IncomingBatch) {
            // Only the exact SQL state CONFLICT gives the conflict title. Any other state, blank
            // included, gives Error Row Resolution.
            String title = "CONFLICT".equals(batch.getSqlState()) ? "Conflict Resolution" : "Error Row Resolution";
            ISymmetricEngine engine = controller.getSymmetricEngine();
            IDataLoaderService dataLoaderService = engine.getDataLoaderService();
            // The constructor adds this tab for an incoming batch only after finding an error
            // record. The record is read again here so that current values are shown.
            IncomingError error = dataLoaderService.getCurrentIncomingError(
                    batch.getBatchId(), batch.getNodeId());
            showIncomingBatchInErrorResolution(layout, error, (IncomingBatch)batch, title);

        } else {
            // Change batches match the failed row by data id. If no listed row has that id, the
            // tab holds only the batch and SQL headers, and the menu bar flag is not passed on.
            if (!batch.isLoadFlag()) {
                List<Data> batchData = controller
                        .getSymmetricEngine()
                        .getDataService()
                        .listData(batch.getBatchId(), batch.getNodeId(), 0, batch.getChannelId(),
                                50000);
                for (Data data : batchData) {
                    if (data.getDataId() == batch.getFailedDataId()) {
                        showOutgoingBatchInErrorResolution(layout, data, false);
                        break;
                    }
                }
            } else {
                Data data = findFailedData();
                // With showErrorResolutionMenuBar set, the error menu is offered even when the
                // failed row cannot be found.
                if (data != null || showErrorResolutionMenuBar) {
                    showOutgoingBatchInErrorResolution(layout, data, showErrorResolutionMenuBar);
                }
            }
        }
    }

    /**
     * Captured Data lists rows from the data service for this batch, node and channel, starting at
     * 0 and capped at 50,000 rows.
     */
    protected void populateBatchData(VerticalLayout layout) {
        if (layout.getComponentCount() > 0) {
            return;
        }

        ISymmetricEngine engine = controller.getSymmetricEngine();
        IDataService dataService = engine.getDataService();
        List<Data> dataIds = dataService.listData(batch.getBatchId(), batch.getNodeId(), 0, batch.getChannelId(),
                50000);
        DataBatchPanel batchDataGrid = new DataBatchPanel(controller, batch, dataIds);
        layout.add(batchDataGrid);
        layout.getStyle().set("padding-bottom", "0");
    }

    /**
     * Received Data comes from the load reader. A null list means parsing failed. An empty list,
     * which readData also returns when no staged file was found, is reported as No Staging File.
     */
    protected void populateReceivedData(VerticalLayout layout) {
        if (layout.getComponentCount() > 0) {
            return;
        }
        
        List<Data> dataIds = listLoadData();
        if (dataIds == null) {
            showParseFailure(layout);
        } else if (dataIds.size() > 0) {
            layout.add(new DataBatchPanel(controller, batch, dataIds));
            layout.getStyle().set("padding-bottom", "0");
        } else {
            showNoStagingFile(layout);
        }
    }

    /**
     * For Sent Data, a missing staged file shows No Staging File and a parse failure shows Failed
     * to Parse Batch. A file that parses to no rows is reported as an ignored batch.
     */
    protected void populateSentData(VerticalLayout layout) {
        if (layout.getComponentCount() > 0) {
            return;
        }

        IStagedResource resource = findStagedResource();
        if (resource == null) {
            showNoStagingFile(layout);
        } else {
            List<Data> dataIds = listStagedData();
            if (dataIds == null) {
                showParseFailure(layout);
            } else if (!dataIds.isEmpty()) {
                layout.add(new DataBatchPanel(controller, batch, dataIds));
                layout.getStyle().set("padding-bottom", "0");
            } else {
                showIgnoredBatch(layout);
            }
        }
    }

    /**
     * Adds the explanation and also hides downloadButton.
     */
    protected void showNoStagingFile(VerticalLayout layout) {
        layout.add(ButtonFactory.createSubHeader(controller, "No Staging File"));
        Label label = new Label(
                controller.getMessage("This batch is no longer available on disk in staging, which can happen for any of the following reasons:\n"
                        + "<ul>"
                        + "<li>The staged file became too old and was removed to conserve space</li>"
                        + "<li>The batch was part of an initial load, which is cleaned up immediately after loading</li>"
                        + "<li>The staged file was intentionally removed</li>"
                        + "</ul>"));
        label.setWidthFull();
        layout.addAndExpand(label);
        downloadButton.setVisible(false);
    }
 
    protected void showParseFailure(VerticalLayout layout) {
        layout.add(ButtonFactory.createSubHeader(controller, "Failed to Parse Batch"));
        Label label = new Label(
                controller.getMessage("An error was encountered while parsing this batch, which could mean that the batch is corrupt in staging. See the log for the full stacktrace."));
        label.setWidthFull();
        layout.addAndExpand(label);
    }

    protected void showIgnoredBatch(VerticalLayout layout) {
        layout.add(ButtonFactory.createSubHeader(controller, "Batch Was Ignored"));
        Label label = new Label(
                controller.getMessage("This batch was ignored and has no sent data to show."));
        label.setWidthFull();
        layout.addAndExpand(label);
    }

    /**
     * Shows the failed outgoing row with an ignore checkbox and a Save button, plus the error menu
     * when the flag is set. With no row, only the menu is shown, and only when the flag is set.
     * With neither a row nor the flag, nothing is added.
     */
    protected void showOutgoingBatchInErrorResolution(VerticalLayout layout, Data data, boolean showErrorResolutionMenuBar) {
        if (data != null) {
            BatchWindowDataLayout dataLayout = new BatchWindowDataLayout(controller, controller.getMessage("Error Row Resolution"));
            layout.add(dataLayout);
            dataLayout.showData(data);

            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.setSpacing(true);
            layout.add(buttonLayout);
            Checkbox ignoreRowCheckbox = new Checkbox("Resolve by ignoring this row");

            // Rows of a common batch cannot be ignored from here, so the checkbox is disabled with
            // a tooltip saying so.
            if (batch.isCommonFlag()) {
                ignoreRowCheckbox.setEnabled(false);
                ignoreRowCheckbox.getElement().setAttribute("title", controller
                        .getMessage("Cannot ignore a row belonging to a common batch"));
            }

            buttonLayout.add(ignoreRowCheckbox);
            Span spacer = new Span();
            buttonLayout.addAndExpand(spacer);
            // Save ignores the row when the box is checked, then closes this window and opens a
            // new one for the same batch so that the updated status shows. The new window has no
            // error menu bar.
            Button saveButton = ButtonFactory.createPrimaryButton(controller.getMessage("Save"),
                    (ComponentEventListener & Serializable) event -> {
                        if (ignoreRowCheckbox.getValue()) {
                            ignoreOutgoingRow();
                        }
                        this.close();
                        new BatchWindow<T>(controller, batch).open();
                    });
            // Save starts disabled and is enabled only while the box is checked, so a click on
            // Save follows a checked box. For a common batch, whose box is disabled, Save stays
            // disabled.
            saveButton.setEnabled(false);
            
            ignoreRowCheckbox.addValueChangeListener(
                    (HasValue.ValueChangeListener & Serializable) 
                    event -> saveButton.setEnabled((Boolean) event.getValue()));
            
            buttonLayout.add(saveButton);
            buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, saveButton);

            // The menu title differs depending on whether a failed row is shown above it.
            if (showErrorResolutionMenuBar) {
                addErrorMenu(layout, "More Error Resolution Options");
            }
        } else if (showErrorResolutionMenuBar) {
            addErrorMenu(layout, "Error Resolution Options");
        }
    }

    /**
     * Add the menu that can perform actions to resolve the error
     */
    protected void addErrorMenu(VerticalLayout layout, String messageKey) {
        // Send Schema is shown for every load batch. A change batch needs a positive failed data
        // id and a target node that is found and passes the version check. A change batch without
        // a failed data id never shows it.
        boolean showSendSchema  = true;
        if (!batch.isLoadFlag()) {
            if (batch.getFailedDataId() > 0) {
                Node targetNode = controller.getSymmetricEngine().getNodeService().findNode(batch.getNodeId(), true);
                showSendSchema = targetNode != null && !Version.isOlderThanVersion(targetNode.getSymmetricVersion(), "3.16.5");
            } else {
                showSendSchema = false;
            }
        }
            
        batchActions = new ChangeBatchMenuBar(controller, this, 
                controller.getMessage(messageKey), true, false, showSendSchema, false);
        layout.add(batchActions);
    }

    /**
     * Marks the outgoing batch as loaded without error, updates its outgoing error record and logs
     * a console event. The event's row number is the failed line number for a load batch and the
     * failed data id otherwise; batch 42 failing on data id 1001 is logged as "42:1001". Any
     * exception is logged and shown as a notification, and the event is then not recorded.
     */
    public void ignoreOutgoingRow() {
        boolean isLoadFlag = batch.isLoadFlag();
        OutgoingBatch outgoingBatch = (OutgoingBatch) batch;
        try {
            String rowNumber;
            if (isLoadFlag) {
                rowNumber = String.valueOf(outgoingBatch.getFailedLineNumber());
            } else {
                rowNumber = String.valueOf(outgoingBatch.getFailedDataId());
            }
            outgoingBatch.setStatus(AbstractBatch.Status.LD);
            outgoingBatch.setErrorFlag(false);
            controller.getSymmetricEngine().getOutgoingBatchService()
                    .updateOutgoingBatch(outgoingBatch);
            controller
                    .getSymmetricEngine()
                    .getOutgoingBatchService()
                    .updateOutgoingError(outgoingBatch.getBatchId(),
                            outgoingBatch.getNodeId());
            String userId = controller.getConsoleUser().getUserId();
            Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
            controller
                    .getConsoleEventService()
                    .addEvent(
                            new ConsoleEvent(
                                    userId,
                                    "Ignore row in outgoing batch", identity.getNodeId(), identity
                                    .getNodeId(), outgoingBatch.getNodeId(), outgoingBatch
                                        .getBatchId() + ":" + rowNumber));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            CommonUiUtils.notifyError(message("Failed to mark selected row as ignored.  Please check the log file for more details."));
        }
    }

    /**
     * Follows the same flow as ignoreOutgoingRow for incoming batches. The current incoming error
     * is marked resolve-ignore and saved after the batch; when no error record exists, only the
     * batch is updated.
     */
    public void ignoreIncomingRow() {
        boolean isLoadFlag = batch.isLoadFlag();
        IDataLoaderService dataLoaderService = controller.getSymmetricEngine()
                .getDataLoaderService();
        IncomingBatch incomingBatch = (IncomingBatch) batch;
        try {
            // mark the error as resolve ignore and the batch as not in error
            String rowNumber;
            if (isLoadFlag) {
                rowNumber = String.valueOf(incomingBatch.getFailedLineNumber());
            } else {
                rowNumber = String.valueOf(incomingBatch.getFailedDataId());
            }
            IncomingError error = dataLoaderService.getCurrentIncomingError(
                    incomingBatch.getBatchId(), incomingBatch.getNodeId());
            if (error != null) {
                error.setResolveIgnore(true);
            }
            incomingBatch.setStatus(AbstractBatch.Status.LD);
            incomingBatch.setErrorFlag(false);
            controller.getSymmetricEngine().getIncomingBatchService()
                    .updateIncomingBatch(incomingBatch);
            if (error != null) {
                controller.getSymmetricEngine().getDataLoaderService()
                        .updateIncomingError(error);
            }
            String userId = controller.getConsoleUser().getUserId();
            Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
            controller
                    .getConsoleEventService()
                    .addEvent(
                            new ConsoleEvent(
                                    userId,
                                    "Ignore row in incoming batch", identity.getNodeId(), identity
                                    .getNodeId(), incomingBatch.getNodeId(), incomingBatch
                                        .getBatchId() + ":" + rowNumber));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            CommonUiUtils.notifyError(message("Failed to mark selected row as ignored.  Please check the log file for more details."));
        }
    }

    /**
     * Builds the conflict grid for an incoming error. Each grid row is a list whose first entry is
     * its type (OLD, NEW, EXISTING or RESOLVE), followed by the column values, so column i of the
     * error sits at index i+1. Only the RESOLVE row is editable. Apply either saves its values as
     * resolve data or ignores the row, and then reopens the window.
     */
    protected void showIncomingBatchInErrorResolution(VerticalLayout layout, final IncomingError error, final IncomingBatch batch, String title) {
        layout.add(ButtonFactory.createSubHeader(controller, title));

        // The error's parsed column names define the grid columns and the order of values in every
        // row list.
        String[] columnNames = error.getParsedColumnNames();

        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
        layout.add(columnVisibilityToggler);
        layout.setHorizontalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);

        Grid<List<String>> dataGrid = new Grid<>(); 
        dataGrid.setWidthFull();
        dataGrid.setColumnReorderingAllowed(true);
        // The first column shows the row type from index 0. Each column is registered with the
        // toggler so the user can hide it.
        columnVisibilityToggler.addColumn(
                dataGrid.addComponentColumn((ValueProvider & Serializable) 
                    row -> {
                        List<String> rowList = (List<String>)row;
                        Span span = new Span(rowList.get(0));
                        span.setHeight("26px");
                        return span;
                    })
                .setHeader("Row Type"), "Row Type");

        // Starts empty for this grid. The renderer below appends one field per column as it builds
        // the RESOLVE row.
        valueFields = new ArrayList<TextField>();
        for (int i = 0; i < columnNames.length; i++) {
            // Offset by one to skip the row-type entry, so error column 0 reads list index 1.
            final Integer col = i+1;
            columnVisibilityToggler.addColumn(
                    dataGrid.addComponentColumn((ValueProvider & Serializable) 
                        row -> {
                            List<String> rowList = (List<String>)row;
                            // The RESOLVE row gets editable text fields. A missing entry becomes
                            // an empty string, and a null value is shown as the "$(null)" marker,
                            // which Apply turns back into null.
                            if (rowList.get(0).equals("RESOLVE")) {
                                String value = col < rowList.size() ? rowList.get(col) : "";
                                if (value == null) {
                                    value = "$(null)";
                                }
                                TextField field = new TextField();
                                if (value != null) {
                                    field.setValue(value);
                                }
                                valueFields.add(field);
                                return field;
                            } else {
                                // Read-only rows show a span, which is empty when the row is
                                // shorter than the column list.
                                return col < rowList.size() && col >= 0 ? new Span(rowList.get(col)) : new Span("");
                            }
                            })
                    .setHeader(columnNames[i]), columnNames[i]);
        }

        List<List<String>> dataList = new ArrayList<List<String>>();

        // OLD and NEW rows are added only when the error has that parsed data, each tagged at
        // index 0.
        if (error.getParsedOldData() != null) {
            List<String> oldDataList = new ArrayList<String>();
            Collections.addAll(oldDataList, error.getParsedOldData());
            oldDataList.add(0, "OLD");
            dataList.add(oldDataList);
        }
        if (error.getParsedRowData() != null) {
            List<String> newDataList = new ArrayList<String>();
            Collections.addAll(newDataList, error.getParsedRowData());
            newDataList.add(0, "NEW");
            dataList.add(newDataList);
        }

        // The EXISTING row is the target table's current row. The cached table definition is
        // narrowed to the error's columns and keys, key values come from the old data (or from the
        // new data when there is no old data), and a SELECT by primary key is run.
        IDatabasePlatform platform = controller.getSymmetricEngine().getSymmetricDialect()
                .getTargetPlatform();
        String[] keyNames = error.getParsedPrimaryKeyColumnNames();
        Table targetTable = platform.getTableFromCache(error.getTargetCatalogName(), error.getTargetSchemaName(), 
                error.getTargetTableName(), false);
        targetTable = targetTable.copyAndFilterColumns(columnNames, keyNames, true, false);
        String[] data = error.getParsedOldData();
        if (data == null) {
            data = error.getParsedRowData();
        }
        Column[] columns = targetTable.getColumns();
        // Values are converted with the error's binary encoding and paired by position with the
        // error's column names, so the primary key arguments can be picked out by name.
        Object[] objectValues = platform.getObjectValues(error.getBinaryEncoding(), data, columns);
        Map<String, Object> columnDataMap = CollectionUtils.toMap(columnNames, objectValues);

        Column[] pkColumns = targetTable.getPrimaryKeyColumns();
        Object[] args = new Object[pkColumns.length];
        for (int i = 0; i < pkColumns.length; i++) {
            args[i] = columnDataMap.get(pkColumns[i].getName());
        }
        DmlStatement sqlStatement = platform.createDmlStatement(
                DmlStatement.DmlType.SELECT, targetTable, null);
        ISqlTemplate sqlTemplate = platform.getSqlTemplate();
        // No EXISTING row is added when the SELECT returns nothing.
        Row row = sqlTemplate.queryForRow(sqlStatement.getSql(), args);
        if (row != null) {
            List<String> existingDataList = new ArrayList<String>();
            Collections.addAll(existingDataList, platform.getStringValues(error.getBinaryEncoding(),
                    columns, row, false, false));
            existingDataList.add(0, "EXISTING");
            dataList.add(existingDataList);
        }

        // RESOLVE starts from resolve data already saved on the error, or else from the new row
        // data, with the tag prepended.
        String[] resolveData = { "RESOLVE" };
        if (error.getParsedResolveData() != null) {
            resolveData = ArrayUtils
                    .addAll(resolveData, error.getParsedResolveData());
        } else {
            resolveData = ArrayUtils
                    .addAll(resolveData, error.getParsedRowData());
        }
        List<String> resolveDataList = Arrays.asList(resolveData);
        dataList.add(resolveDataList);
        
        dataGrid.setItems(dataList);
        // The height fits every row at 34 px each plus 56 px, so four rows give 192 px.
        dataGrid.setHeight(dataList.size() * 34 + 56 + "px");
        layout.add(dataGrid);

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.setSpacing(true);
        layout.add(buttonLayout);
        Checkbox ignoreRowCheckbox = new Checkbox("Resolve by ignoring this row");
        // Preset from the error, so a row already marked resolve-ignore opens with the box
        // checked.
        ignoreRowCheckbox.setValue(error.isResolveIgnore());
        buttonLayout.add(ignoreRowCheckbox);
        buttonLayout.addAndExpand(new Span());

        // With the box clear, Apply saves the field values as resolve data (the marker mapped back
        // to null), sets the batch to LD without error, and updates the batch and then the error.
        // With the box checked, it ignores the row instead. In both cases the window is replaced
        // by a fresh one.
        Button applyButton = ButtonFactory.createPrimaryButton(controller.getMessage("Apply"),
                (ComponentEventListener & Serializable) event -> {
                        if (!ignoreRowCheckbox.getValue()) {
                            String[] resolveDataArray = new String[valueFields.size()];
                            for (int i = 0; i < valueFields.size(); i++) {
                                String value = valueFields.get(i).getValue();
                                if (value != null && Strings.CS.equals(value,"$(null)")) {
                                    value = null;
                                }
                                resolveDataArray[i] = value;
                            }

                            error.setParsedResolveData(resolveDataArray);
                            batch.setStatus(AbstractBatch.Status.LD);
                            batch.setErrorFlag(false);
                            controller.getSymmetricEngine().getIncomingBatchService()
                                    .updateIncomingBatch(batch);
                            controller.getSymmetricEngine().getDataLoaderService()
                                    .updateIncomingError(error);
                        } else {
                            ignoreIncomingRow();
                        }
                        this.close();
                        new BatchWindow<T>(controller, batch).open();
                });
        buttonLayout.add(applyButton);
        buttonLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, applyButton);
    }
    
    /**
     * A two-column header. The left column holds status, row count and byte size. The right column
     * holds created and updated times with their age, and the table summary. Flex weights 0.43 and
     * 0.57 split the width.
     */
    protected void addBatchHeader(VerticalLayout layout) {
        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.setMargin(true);
        headerLayout.setWidthFull();
        headerLayout.setSpacing(true);
        layout.add(headerLayout);

        VerticalLayout verticalLayout = new VerticalLayout();

        Label statusLabel = new Label("<b>Status:</b>");
        statusLabel.setWidth("70px");
        verticalLayout.add(new HorizontalLayout(statusLabel, new Span(batch.getStatus().name())));

        Label countLabel = new Label("<b>Count:</b>");
        countLabel.setWidth("70px");
        verticalLayout.add(
                new HorizontalLayout(countLabel, new Span(formatRowCount(batch.getDataRowCount()))));

        Label sizeLabel = new Label("<b>Size:</b>");
        sizeLabel.setWidth("70px");
        verticalLayout.add(
                new HorizontalLayout(sizeLabel, new Span(formatBytes(batch.getByteCount()))));
        
        headerLayout.add(verticalLayout);
        headerLayout.setFlexGrow(0.43f, verticalLayout);

        VerticalLayout rightColumnLayout = new VerticalLayout();

        Label createdLabel = new Label("<b>Created:</b>");
        createdLabel.setWidth("70px");
        // Age is the current time minus the timestamp, formatted by formatDuration; a batch
        // created 90 seconds ago reads "(1 min 30 sec ago)".
        Label createTimeLabel = new Label(formatDate(batch.getCreateTime()) + " <i>("
                + formatDuration(System.currentTimeMillis() - batch.getCreateTime().getTime())
                + " ago)</i>");
        rightColumnLayout.add(new HorizontalLayout(createdLabel, createTimeLabel));

        Label updatedLabel = new Label("<b>Updated:</b>");
        updatedLabel.setWidth("70px");
        Label lastUpdatedTimeLabel = new Label(formatDate(batch.getLastUpdatedTime()) + " <i>("
                + formatDuration(System.currentTimeMillis() - batch.getLastUpdatedTime().getTime())
                + " ago)</i>");
        rightColumnLayout.add(new HorizontalLayout(updatedLabel, lastUpdatedTimeLabel));

        Label tablesLabel = new Label("<b>Tables:</b>");
        tablesLabel.setWidth("70px");
        rightColumnLayout.add(new HorizontalLayout(tablesLabel, new Span(batch.getSummary())));

        headerLayout.add(rightColumnLayout);
        headerLayout.setFlexGrow(0.57f, rightColumnLayout);
    }
    
    protected void addSqlHeader(VerticalLayout layout) {
        HorizontalLayout sqlHeader = new HorizontalLayout();
        Label sqlCodeLabel = new Label("<b>SQL Code:</b>");
        sqlHeader.add(sqlCodeLabel);
        sqlHeader.add(new Span(String.valueOf(batch.getSqlCode())));
        sqlHeader.add(new Span());

        Label sqlStateLabel = new Label("<b>SQL State:</b>");
        sqlHeader.add(sqlStateLabel);
        sqlHeader.add(
                new Span(StringUtils.isBlank(batch.getSqlState()) ? "<none>" : batch.getSqlState()));
        sqlHeader.setSpacing(true);
        layout.add(sqlHeader);

        HorizontalLayout sqlMessage = new HorizontalLayout();
        Label errorLabel = new Label("<b>Error Message:</b>");
        errorLabel.setClassName("marked");
        errorLabel.setWidth("100px");
        sqlMessage.add(errorLabel);

        Span errorMessage = new Span(
                StringUtils.isBlank(batch.getSqlMessage()) ? "<none>" : batch.getSqlMessage());
        errorMessage.setClassName("marked");
        sqlMessage.addAndExpand(errorMessage);
        sqlMessage.setSpacing(true);

        layout.add(sqlMessage);
    }
    
    /**
     * Builds the CSV download handler. The callback runs on each download request and picks a
     * stream by batch type. The file name pads the batch id to 10 digits, so batch 123 downloads
     * as 0000000123.csv.
     */
    private DownloadHandler createDownloadHandler() {
        InputStreamDownloadCallback inputStreamDownloadCallback = (InputStreamDownloadCallback) event -> {
            InputStream in;
            if(batch instanceof OutgoingBatch) {
                // Outgoing batches stream through a pipe. The input end is connected to out before
                // the extract thread starts writing, and the thread closes its writer when
                // extraction finishes, which ends the download.
                final PipedOutputStream out = new PipedOutputStream();
                in = new PipedInputStream(out);
                Thread thread = new BatchExtractThread(this, "gui-batch-window", out);
                thread.start();
            } else {    
                IStagedResource resource = null;
                ISymmetricEngine engine = controller.getSymmetricEngine(); 
                // Incoming batches are read from the source node's outgoing staging when source
                // staging is enabled for that node and an engine for it is found. Otherwise they
                // are read from this engine's incoming staging.
                boolean useSourceStaging = engine.getConfigurationService().isUseSourceStagingEnabled(batch.getNodeId());
                ISymmetricEngine sourceEngine = useSourceStaging ? AbstractSymmetricEngine.findEngineByNodeId(batch.getNodeId()) : null;
                if (useSourceStaging && sourceEngine != null) {
                    Batch outgoingBatch = new Batch(Batch.BatchType.EXTRACT, batch.getBatchId(), 
                            batch.getChannelId(), null, 
                            batch.getNodeId(), engine.getNodeId(), batch.isCommonFlag());
                    resource = sourceEngine.getStagingManager()
                            .find("outgoing", outgoingBatch.getStagedLocation(), 
                            batch.getBatchId());
                } else {
                    // The incoming path pads the batch id to 10 digits, so batch 123 from node n1
                    // is incoming/n1/0000000123.
                    String filePath = "incoming/" + batch.getNodeId() + "/" + 
                            StringUtils.leftPad(String.valueOf(batch.getBatchId()), 10, '0');
                    resource = engine.getStagingManager().find(filePath);
                }
                
                if(resource != null && resource.exists()) {
                    // The whole staged file is read into a string and re-encoded with the default
                    // charset. Try-with-resources closes the reader. An IOException is logged and
                    // rethrown to the download handler.
                    try (BufferedReader reader = resource.getReader()) {
                        in = IOUtils.toInputStream(IOUtils.toString(reader), 
                                Charset.defaultCharset());
                    } catch (IOException e) {
                        log.error(String.format("An error was encountered while downloading csv data. "), e);
                        throw e;
                    }
                } else {
                    // When the file is missing, the user gets a File not found notification
                    // through the request's UI, and the response is a 404.
                    ButtonFactory.securelyAccessUI(event.getUI(), 
                            (Command & Serializable) () -> {
                                CommonUiUtils.notifyError("File not found");
                            });
                    return DownloadResponse.error(HttpStatusCode.NOT_FOUND);
                }
            }

            // -1 length, the size is not known up front
            return new DownloadResponse(in, StringUtils.leftPad(Long.toString(batch.getBatchId()), 10, "0") + ".csv",
                    null, -1L);
        };

        return DownloadHandler.fromInputStream(inputStreamDownloadCallback);
    }

	/**
	 * Delete the staged file and extract the outgoing batch again
	 */
    protected void reextractBatch() {
        ISymmetricEngine engine = controller.getSymmetricEngine(); 
        IOutgoingBatchService outgoingBatchService = engine.getOutgoingBatchService();
        IDataExtractorService dataExtractorService = engine.getDataExtractorService();
        long batchId = batch.getBatchId();
        String nodeId = batch.getNodeId();
        // The local batch shadows the field. It is a fresh read of the outgoing batch, used for
        // the staged location and for the window opened afterwards.
        OutgoingBatch batch = outgoingBatchService.findOutgoingBatch(batchId, nodeId);
        if (batch != null) {
            IStagedResource resource = engine.getStagingManager()
                    .find("outgoing", batch.getStagedLocation(),
                            batch.getBatchId());
            // A missing staged file is not treated as an error; extraction still runs.
            if (resource != null) {
                resource.delete();
            }

			if(batch instanceof OutgoingBatch) {
			    //extract the batch and dump the data to nowhere
			    dataExtractorService.extractOnlyOutgoingBatch(nodeId, batchId, NullWriter.INSTANCE);
			}
        }
        // When the batch is not found, nothing is deleted or extracted, an error is shown and this
        // window stays open.
        if (batch == null) {
            CommonUiUtils.notifyError("The batch could not be found.");
            return;
        }
        // Otherwise the window is replaced by one built from the fresh batch and moved to the data
        // tab position.
        this.close();
        BatchWindow<T> window = new BatchWindow<T>(controller, batch);
        window.open();
        window.showDataTab();
    }

    /**
     * Looks up the outgoing batch with this batch and node id and returns its staged file from
     * outgoing staging. Returns null when either the batch or the file is not found.
     */
    protected IStagedResource findStagedResource() {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        IOutgoingBatchService outgoingBatchService = controller.getSymmetricEngine().getOutgoingBatchService();
        OutgoingBatch batch = outgoingBatchService.findOutgoingBatch(
                this.batch.getBatchId(), this.batch.getNodeId());
        if (batch != null) {
            IStagedResource resource = engine.getStagingManager()
                    .find("outgoing", batch.getStagedLocation(),
                            batch.getBatchId());
            if (resource != null) {
                return resource;
            }
        }
        return null;
    }

    /**
     * Returns an EXTRACT reader only when the staged file exists. Readers already open on the
     * resource are closed before the new reader is made.
     */
    protected ProtocolDataReader createStagedReader() {
        IStagedResource resource = findStagedResource();
        if (resource != null && resource.exists()) {
            resource.closeReaders();
            return new ProtocolDataReader(Batch.BatchType.EXTRACT, batch.getNodeId(), resource);
        }
        return null;
    }

    protected List<Data> listStagedData() {
        ProtocolDataReader reader = createStagedReader();
        return readData(reader);
    }

    /**
     * Parses a staged batch into Data rows for the grids. A null reader yields an empty list and a
     * parse error yields null, and callers use this difference to choose their messages. The
     * reader is closed in both cases.
     */
    protected List<Data> readData(ProtocolDataReader reader) {
        List<Data> data = new ArrayList<Data>();
        // Numbers the rows from 1; it is also the row number reported when parsing fails.
        int count = 1;
        try {
            if (reader != null) {
                reader.open(new DataContext());
                // The batch header supplies the channel for every row.
                Batch objBatch = reader.nextBatch();
                Object obj = reader.readNext();
                while (obj != null) {
                    // Table objects come before their rows, and each CsvData is attributed to the
                    // table read most recently.
                    if (obj instanceof Table) {
                        currentTable = (Table) obj;
                    } else if (obj instanceof CsvData) {
                        CsvData objData = (CsvData) obj;
                        Data d = new Data();
                        d.putAttribute("channelId", objBatch.getChannelId());
                        d.setDataEventType(objData.getDataEventType());
                        d.putParsedData("rowData", objData.getParsedData("rowData"));
                        d.putParsedData("pkData", objData.getParsedData("pkData"));
                        d.putParsedData("oldData", objData.getParsedData("oldData"));
                        TriggerHistory hist = new TriggerHistory(currentTable.getName(),
                                StringUtils.join(currentTable.getPrimaryKeyColumnNames(),','),
                                StringUtils.join(currentTable.getColumnNames(),','));
                        d.setTriggerHistory(hist);
                        d.setTableName(currentTable.getName());
                        d.setChannelId(objBatch.getChannelId());
                        // Data ids here are positions in the file, not the batch's real data ids.
                        // Table A with two rows followed by table B with one row gives ids 1, 2
                        // and 3, the third carrying B's trigger history.
                        d.setDataId(count);
                        d.setCreateTime((Date)objData.getAttribute("createTime"));
                        count++;
                        data.add(d);
                    }
                    obj = reader.readNext();
                }
            }
        } catch (Exception e) {
            // On failure the partial list is dropped, and the user is told which row number
            // failed.
            data = null;
            log.error(String.format(
                    "An error was encountered while parsing data id %d in batch %s:", count,
                    batch.getNodeBatchId()), e);
            CommonUiUtils.notify(
                    controller.getMessage("Failed to Parse Batch"),
                    controller
                            .getMessage(
                                    "An error was encountered while parsing data ID %d in this batch. See the log for the full stacktrace.",
                                    count));
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return data;
    }

    /**
     * Finds the staged file of a received batch. It uses the source engine's outgoing staging when
     * source staging is enabled for the node and that engine is found, and otherwise incoming
     * staging by node and batch id. Returns a LOAD reader, or null when no resource is found.
     */
    protected ProtocolDataReader createLoadReader() {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        IStagedResource resource = null;
        boolean useSourceStaging = engine.getConfigurationService().isUseSourceStagingEnabled(batch.getNodeId());
        ISymmetricEngine sourceEngine = useSourceStaging ? AbstractSymmetricEngine.findEngineByNodeId(batch.getNodeId()) : null;
        if (sourceEngine != null) {
            Batch outgoingBatch = new Batch(Batch.BatchType.EXTRACT, batch.getBatchId(), 
                    batch.getChannelId(), null, 
                    batch.getNodeId(), engine.getNodeId(), batch.isCommonFlag());
            resource = sourceEngine.getStagingManager()
                    .find("outgoing", outgoingBatch.getStagedLocation(), 
                    batch.getBatchId());
        } else {
            resource = engine.getStagingManager().find("incoming", batch.getNodeId(), 
                batch.getBatchId());
        }
        if (resource != null) {
            return new ProtocolDataReader(Batch.BatchType.LOAD, batch.getNodeId(), resource);
        }
        return null;
    }

    protected List<Data> listLoadData() {
        ProtocolDataReader reader = createLoadReader();
        return readData(reader);
    }

    /**
     * Finds the failed row of an outgoing load batch. Under the staging file lock, it scans the
     * staged text and counts lines that start with insert, update or delete until the count equals
     * the failed line number, then tokenizes that line after its seven-character prefix. It then
     * parses the staged batch and returns the first row whose parsed values equal those tokens.
     */
    protected Data findFailedData() {
        // The path is outgoing, node id, 10-digit padded batch id; for example,
        // outgoing/n1/0000000123 for batch 123.
        String paddedBatchId = StringUtils.leftPad(String.valueOf(batch.getBatchId()), 10, '0');
        String filePath = "outgoing/" + batch.getNodeId() + "/" + paddedBatchId;
        IStagedResource resource = controller.getSymmetricEngine().getStagingManager().find(filePath);
        if (resource == null) {
            return null;
        }

        StagingFileLock lock = controller.getSymmetricEngine().getDataExtractorService()
                .acquireStagingFileLock((OutgoingBatch) batch);

        BufferedReader reader = resource.getReader();
        String[] rowDataInError = null;
        // All lines are read into memory before the scan.
        List<String> lines = reader.lines().collect(Collectors.toList());
        int rowCount = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line =  lines.get(i);
            if (line.startsWith("insert") || line.startsWith("update") || line.startsWith("delete")) {
                rowCount++;
            }
            // Example: with failed line number 2 and the lines "table", "insert,1,a" and
            // "insert,2,b", the count reaches 2 on the third line. Its text after "insert," gives
            // the tokens 2 and b. The update and delete prefixes are also seven characters.
            if (rowCount == batch.getFailedLineNumber()) {
                rowDataInError = CsvUtils.tokenizeCsvData(line.substring(7));
                break;
            }
        }

        // The lock is released before listStagedData opens the staged file again.
        lock.releaseLock();

        List<Data> stagedData = listStagedData();
        if (stagedData == null) {
            return null;
        }
        // Returns null when parsing fails or when no parsed row matches the tokens.
        for (Data data : stagedData) {
            if (Arrays.equals(data.toParsedRowData(), rowDataInError)) {
                return data;
            }
        }

        return null;
    }

    /**
     * Refresh is shown only on the Sent Data tab of an outgoing batch, and enabled there only for
     * change batches; for a load batch it keeps whatever enabled state it already had. On every
     * other tab, Refresh is hidden and disabled.
     */
    protected void updateActionButtons() {
        VerticalLayout layout = (VerticalLayout) tabSheet.getSelectedTab().getComponent();
        if (batch instanceof OutgoingBatch && ComponentUtil.getData(layout, "data").equals(3)) {
            if (!batch.isLoadFlag()) {
                refreshButton.setEnabled(true);
            }
            refreshButton.setVisible(true);
            // With Refresh visible, its own auto margin separates the footer groups, so the
            // anchor's margin is removed. With Refresh hidden, the anchor takes the auto margin so
            // that Close stays at the right.
            downloadAnchor.getStyle().remove("margin-right");
       } else {
            refreshButton.setEnabled(false);
            refreshButton.setVisible(false);
            downloadAnchor.getStyle().set("margin-right", "auto");
       }
    }

    /**
     * Formats with decimal units of 1000. Below 1000 the count is printed as is, for example 999
     * B. Otherwise the exponent picks the prefix, so 1,500,000 gives exponent 2, prefix M and 1.5
     * MB.
     */
    protected String formatBytes(long bytes) {
        boolean si = true;
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Picks a pattern by size, then strips zero parts and makes a unit of 1 singular when it
     * follows another part. So 1,500 ms gives 1.50 sec, 90,000 gives 1 min 30 sec, and 120,000
     * gives 2 min 0 sec, trimmed to 2 min. 3,600,000 gives 1 hrs 0 min, trimmed to 1 hrs, because
     * the singular replacement needs a leading space. From 2,592,000,000 ms upward, months are
     * used.
     */
    protected String formatDuration(long millis) {
        String duration = null;
        if (millis < DateUtils.MILLIS_PER_SECOND) {
            duration = millis + " ms";
        } else if (millis < 5000L) {
            DecimalFormat df = new DecimalFormat("0.00");
            duration = df.format(millis / 1000.0F) + " sec";
        } else if (millis < 10000L) {
            DecimalFormat df = new DecimalFormat("0.0");
            duration = df.format(millis / 1000.0F) + " sec";
        } else if (millis < DateUtils.MILLIS_PER_MINUTE) {
            duration = DurationFormatUtils.formatDuration(millis, "s' sec'");
        } else if (millis < DateUtils.MILLIS_PER_HOUR) {
            duration = DurationFormatUtils.formatDuration(millis, "m' min 's' sec'");
        } else if (millis < DateUtils.MILLIS_PER_DAY) {
            duration = DurationFormatUtils.formatDuration(millis, "H' hrs 'm' min'");
        } else if (millis < 2592000000L) {
            duration = DurationFormatUtils.formatDuration(millis, "d' days 'H' hrs'");
        } else {
            duration = DurationFormatUtils.formatDuration(millis, "M' months 'd' days'");
        }
        duration = Strings.CS.replaceOnce(duration, " 0 sec", "");
        duration = Strings.CS.replaceOnce(duration, " 0 min", "");
        duration = Strings.CS.replaceOnce(duration, " 0 hrs", "");
        duration = Strings.CS.replaceOnce(duration, " 0 days", "");
        duration = Strings.CS.replaceOnce(duration, " 0 months", "");

        duration = Strings.CS.replaceOnce(duration, " 1 hrs", " 1 hr");
        duration = Strings.CS.replaceOnce(duration, " 1 days", " 1 day");
        duration = Strings.CS.replaceOnce(duration, " 1 months", " 1 month");

        return duration.trim();
    }

    /**
     * An input of 1 gives "1 row". Every other count, zero included, is grouped by thousands, so
     * 1234567 gives "1,234,567 rows".
     */
    protected String formatRowCount(long rows) {
        if (rows == 1) {
            return "1 row";
        }
        DecimalFormat df = new DecimalFormat("###,###,###,###,###");
        return df.format(rows) + " rows";
    }

    /**
     * Zero rows or zero millis give "0 rows/s". Below 10 rows per second one decimal is kept, so 5
     * rows in 2,000 ms is 2.5 rows/s, while 5,000 rows in 2,000 ms is 2,500 rows/s.
     */
    protected String formatRowRate(long rows, long millis) {
        if (rows != 0 && millis != 0) {
            double rowsPerSec = rows / (millis / 1000f);
            DecimalFormat df = null;
            if (rowsPerSec < 10) {
                df = new DecimalFormat("0.0");
            } else {
                df = new DecimalFormat("###,###,###,###");
            }
            return df.format(rowsPerSec) + " rows/s";
        } else {
            return "0 rows/s";
        }
    }

    /**
     * Delegates to ButtonFactory with this window's controller.
     */
    protected String formatDate(Date date) {
        return ButtonFactory.formatDate(controller, date);
    }

    /*
     * Handles clicks on menu items, chosen by the item text.
     */
    public void handleMenuAction(ClickEvent<MenuItem> event) {
        // Dispatch uses the item's displayed text, so an item whose text matches no branch does
        // nothing.
        String action = event.getSource().getText();
        if (action.equals("Ignore Batch")) {
            ignoreBatch();
        } else if (action.equals("Clear Error")) {
            // Clear Error only drops the error flag, saves the batch as an outgoing batch and
            // closes the window.
            batch.setErrorFlag(false);
            controller.getSymmetricEngine().getOutgoingBatchService()
                    .updateOutgoingBatch((OutgoingBatch) batch);
            this.close();
        } else if (action.equals("Clear Staging")) {
            IStagingManager stagingManager = controller.getSymmetricEngine().getStagingManager();
            int clearedCount = 0;
            IStagedResource resource = stagingManager.find("outgoing",
                    batch.getStagedLocation(), batch.getBatchId());
            if (resource != null) {
                clearedCount += resource.delete() ? 1 : 0;
            }
            batch.setSentCount(0);
            batch.setExtractCount(0);
            controller.getSymmetricEngine().getOutgoingBatchService()
                    .updateOutgoingBatch((OutgoingBatch) batch);
            String userId = controller.getConsoleUser().getUserId();
            Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
            controller.getConsoleEventService().addEvent(
                    new ConsoleEvent(userId,
                            "Clear staging for batch", identity.getNodeId(),
                            null, null, "clear count=" + clearedCount));
            CommonUiUtils.notify(clearedCount > 0 ? "Staging was cleared for the batch."
                    : "Unable to clear staging.  The batch may currently be processing.");
        } else if (action.equals("Clear Table Cache")) {
            controller.getSymmetricEngine().getSymmetricDialect().getTargetPlatform().resetCachedTableModel();
            CommonUiUtils.notify("Table metadata cache was cleared.");
        } else if (action.equals("Send Table Schema")) {
            batchActions.sendTableSchema(Collections.singleton((OutgoingBatch) batch));
        }
    }

    /**
     * Asks for confirmation. On OK, the ignore runs in a WorkerDialog through IgnoreBatchWorker,
     * which closes this window when it is done. Cancel does nothing.
     */
    protected void ignoreBatch() {
        String message = controller
                .getMessage("Warning: Data will be lost.\n"
                        + "Ignoring a batch means the data it contains will be ignored\n"
                        + "and the batch will be removed on the next purge.\n"
                        + "This will cause future issues with synchronization.\n"
                        + "Are you sure?");
        new ConfirmDialog(controller.getMessage("Confirm"), message,
                controller.getMessage("Ok"), (ComponentEventListener & Serializable) event -> {
                    new WorkerDialog<Boolean>("Ignoring batch...", new IgnoreBatchWorker(this),
                            controller.getBackgroundRefresherService()).show();
            },
            controller.getMessage("Cancel"),
            (ComponentEventListener & Serializable) event -> { }).open();
    }

    @Override
    public void onComponentEvent(ClickEvent<MenuItem> event) {
        handleMenuAction(event);
    }
}
