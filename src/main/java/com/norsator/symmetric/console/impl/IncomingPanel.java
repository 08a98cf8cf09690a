/*
 * Shows incoming batches that are not yet OK in a compact dashboard grid, with a one-line summary
 * of pull and push replication above it. setEngine gathers everything from the engine: the
 * link-to-tables configuration, peer node lists, job periods, the batch list, a per-batch status
 * map merged from live process infos, and bulk loader flags. reload then writes the summary text
 * and hands the batch list to the grid, whose progress column reads the status map when it
 * renders. refresh discards the loaded batches and configuration, so a following reload shows an
 * empty grid. Clicking a row records a console event and opens a batch detail window, and the more
 * link opens the full incoming batches screen for users allowed to read it.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.ValueProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IIncomingBatchService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;

public class IncomingPanel extends AbstractDashboardPanel {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Offers show/hide toggles for the channel and short summary columns, which start hidden; it
     * is placed above the grid.
     */
    ColumnVisibilityToggler columnToggler;
    
    Grid<IncomingBatch> batchGrid;
    /**
     * Starts empty and is rewritten on each reload by updateSummaryText.
     */
    Span summaryLabel = new Span("");
    
    Map<String, Long> blockedChannels = new HashMap<>();

    /**
     * Empty channel and batch id filters passed unchanged to listIncomingBatches.
     */
    List<String> channelIds = new ArrayList<>();

    List<Long> batchIds = new ArrayList<>(0);

    /**
     * Status groups filled once in the constructor; loadIncomingBatches queries the union of the
     * not-OK and error groups.
     */
    List<AbstractBatch.Status> okStatuses = new ArrayList<>();
    List<AbstractBatch.Status> errorStatuses = new ArrayList<>();
    List<AbstractBatch.Status> notOkStatuses = new ArrayList<>();
    
    /**
     * Maps each node group link that targets this node's group to the source tables routed over
     * it; rebuilt by setEngine and read by updateSummaryText.
     */
    Map<NodeGroupLink, Set<String>> activeConfiguration = new HashMap<>();
    
    List<Node> nodesToPushTo = new ArrayList<>();
    List<Node> nodesToPull = new ArrayList<>();
    List<Node> nodesWhoPushToMe = new ArrayList<>();
    List<Node> nodesWhoPullFromMe = new ArrayList<>();
    String nodeGroupId;
    
    /**
     * Job periods in milliseconds; the summary shows them as whole seconds.
     */
    int pullPeriodMs;
    int pushPeriodMs;
    
    /**
     * Grid content: replaced as a new list by setEngine and refresh, so reload must call setItems
     * again for the grid to see it.
     */
    List<IncomingBatch> incomingBatches = new ArrayList<>();
    /**
     * Keyed by batch id; createProgressComponent looks up each row here, and rows with no entry
     * show NA.
     */
    Map<Long, BatchStatusInfo> batchStatusMap = new HashMap<>();

    /**
     * The status map built here is empty because no batches are loaded yet; the grid gets real
     * rows only after setEngine and reload.
     */
    public IncomingPanel(final ConsoleController controller) {
        super("Active Incoming Status", controller);
        
        okStatuses.add(AbstractBatch.Status.OK);
        errorStatuses.add(AbstractBatch.Status.ER);
        notOkStatuses.add(AbstractBatch.Status.QY);
        notOkStatuses.add(AbstractBatch.Status.SE);
        notOkStatuses.add(AbstractBatch.Status.LD);
        batchStatusMap = buildBatchStatusMap();
        
        columnToggler = new ColumnVisibilityToggler();
        
        batchGrid = buildGrid(blockedChannels);
        batchGrid.setMinHeight("200px");
        
        Button incomingMore = createMoreButton();
        
        contentLayout.add(createInfoHeader("Batches Incoming", summaryLabel, new Icon(VaadinIcon.ARROW_CIRCLE_DOWN)));
        contentLayout.add(columnToggler);
        contentLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.END, columnToggler);
        contentLayout.add(batchGrid, incomingMore);
        contentLayout.expand(batchGrid);
        contentLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.END, incomingMore);
        contentLayout.setSpacing(false);        
    }
    
    /**
     * Grid(Class) creates one column per bean property, keyed by property name; the custom columns
     * added below use distinct keys such as NodeId and BatchId, so configureGrid can strip the
     * generated ones without touching these.
     */
    private Grid<IncomingBatch> buildGrid(final Map<String, Long> blockedChannels) {
        Grid<IncomingBatch> grid = new Grid<IncomingBatch>(IncomingBatch.class);

        // Binds the list that is current now; later loads replace the field, so reload rebinds.
        grid.setItems(incomingBatches);
        // Renders a component per row from batchStatusMap, so the icon or bar reflects the map as
        // it stands when the grid renders the row.
        Grid.Column<IncomingBatch> progressColumn = grid.addColumn(new ComponentRenderer<Component, IncomingBatch>(item -> createProgressComponent(item)))
                .setAutoWidth(true);
        progressColumn.setKey("progress");
        progressColumn.setHeader("Progress");
        progressColumn.setPartNameGenerator(item -> progressPartName(item));

        // Casts pick the ValueProvider overload of addColumn over the renderer overload.
        Grid.Column<IncomingBatch> summaryColumn = grid.addColumn((ValueProvider<IncomingBatch, Object>) item -> shortSummaryValue(item));
        summaryColumn.setKey("summaryShort");
        
        // Added only so that configureGrid can remove it again by key.
        Grid.Column<IncomingBatch> summaryFullColumn = grid.addColumn((ValueProvider<IncomingBatch, Object>) IncomingBatch::getSummary);
        summaryFullColumn.setKey("summaryFull");
        
        Grid.Column<IncomingBatch> nodeIdColumn = grid.addColumn((ValueProvider<IncomingBatch, Object>) item -> nodeIdValue(item));
        nodeIdColumn.setKey("NodeId");

        Grid.Column<IncomingBatch> batchIdColumn = grid.addColumn((ValueProvider<IncomingBatch, Object>) item -> batchIdValue(item));
        batchIdColumn.setHeader("Batch Id");
        batchIdColumn.setKey("BatchId");

        configureGrid(grid, false, blockedChannels);
        
        grid.addItemClickListener(event -> openBatchWindow(grid, event));
        // Sorts once by the progress column, which is added above, so the sort list always has
        // that one ascending entry.
        sortGrid(grid);

        return grid;
    }
    
    /**
     * Asks for batches in the queued, sending, loading and error statuses on the channels the
     * console is set to show for incoming data; the empty channelIds and batchIds lists are passed
     * as filters.
     */
    public List<IncomingBatch> loadIncomingBatches(ISymmetricEngine engine) {
        List<IncomingBatch> batchList = new ArrayList<>();
        IIncomingBatchService service = engine.getIncomingBatchService();
        
        List<AbstractBatch.Status> notOkStatus = new ArrayList<>();
        notOkStatus.addAll(notOkStatuses);
        notOkStatus.addAll(errorStatuses);
        
        List<String> channels = ButtonFactory.getConsoleDisplayChannelIds(engine, ButtonFactory.DisplayType.INCOMING);
        
        batchList = service.listIncomingBatches(channelIds, channels,
                notOkStatus, batchIds, null, null, -1, false);
        
        return batchList;
    }
    
    /**
     * The outgoing flag only chooses which direction-specific bean columns to remove; this panel
     * passes false. Every getColumnByKey below expects its key to exist, so the custom columns
     * must be added before this runs.
     */
    public void configureGrid(Grid<IncomingBatch> grid, boolean outgoing, final Map<String, Long> blockedChannels) {
        grid.setWidth("100%");
        grid.addClassName("nohscroll");
        grid.addClassName("dashboard");
        grid.getElement().getThemeList().add("compact");
        
        Grid.Column<IncomingBatch> batchColumn = grid.getColumnByKey("NodeId");
        batchColumn.setFlexGrow(0);
        batchColumn = grid.getColumnByKey("BatchId");
        batchColumn.setFlexGrow(0);

        batchColumn = grid.getColumnByKey("progress");
        batchColumn.setFlexGrow(1);
        
        // Channel Id comes from the generated bean column and Summary from the custom short
        // summary column; both start hidden.
        columnToggler.addColumn(grid.getColumnByKey("channelId"), "Channel Id").setVisible(false);
        columnToggler.addColumn(grid.getColumnByKey("summaryShort"), "Summary").setVisible(false);
        
        // Removes the generated bean columns that this compact view does not show, leaving
        // channelId and bulkLoaderFlag beside the custom columns.
        grid.removeColumnByKey("processedRowCount");
        grid.removeColumnByKey("nodeId");
        grid.removeColumnByKey("summary");
        grid.removeColumnByKey("batchId");
        
        grid.removeColumnByKey("status");
        grid.removeColumnByKey("byteCount");
        grid.removeColumnByKey("errorFlag");
        grid.removeColumnByKey("networkMillis");
        grid.removeColumnByKey("filterMillis");
        grid.removeColumnByKey("ignoreCount");
        grid.removeColumnByKey("sqlState");
        grid.removeColumnByKey("sqlCode");
        grid.removeColumnByKey("sqlMessage");
        grid.removeColumnByKey("lastUpdatedHostName");
        grid.removeColumnByKey("lastUpdatedTime");

        grid.removeColumnByKey("summaryFull");
        grid.removeColumnByKey("routerMillis");
        grid.removeColumnByKey("loadMillis");
        grid.removeColumnByKey("createBy");
        grid.removeColumnByKey("extractCount");
        grid.removeColumnByKey("sentCount");
        grid.removeColumnByKey("loadCount");
        grid.removeColumnByKey("fallbackInsertCount");
        grid.removeColumnByKey("fallbackUpdateCount");
        grid.removeColumnByKey("conflictWinCount");
        grid.removeColumnByKey("conflictLoseCount");
        grid.removeColumnByKey("ignoreRowCount");
        grid.removeColumnByKey("missingDeleteCount");
        grid.removeColumnByKey("skipCount");
        grid.removeColumnByKey("extractMillis");

        grid.removeColumnByKey("dataRowCount");
        grid.removeColumnByKey("dataUpdateRowCount");
        grid.removeColumnByKey("dataInsertRowCount");
        grid.removeColumnByKey("dataDeleteRowCount");
        grid.removeColumnByKey("loadRowCount");
        grid.removeColumnByKey("loadUpdateRowCount");
        grid.removeColumnByKey("loadInsertRowCount");
        grid.removeColumnByKey("loadDeleteRowCount");
        grid.removeColumnByKey("extractRowCount");
        grid.removeColumnByKey("extractUpdateRowCount");
        grid.removeColumnByKey("extractInsertRowCount");
        grid.removeColumnByKey("extractDeleteRowCount");
        grid.removeColumnByKey("reloadRowCount");
        grid.removeColumnByKey("otherRowCount");

        grid.removeColumnByKey("failedDataId");
        grid.removeColumnByKey("nodeBatchId");
        grid.removeColumnByKey("stagedLocation");
        grid.removeColumnByKey("loadId");
        grid.removeColumnByKey("loadFlag");
        grid.removeColumnByKey("commonFlag");
        grid.removeColumnByKey("createTime");
        grid.removeColumnByKey("transformLoadMillis");
        grid.removeColumnByKey("transformExtractMillis");
        grid.removeColumnByKey("tableCounts");
        grid.removeColumnByKey("fileCounts");
        grid.removeColumnByKey("tableExtractedCount");
        grid.removeColumnByKey("tableLoadedCount");

        if (outgoing) {
            grid.removeColumnByKey("extractJobFlag");
            grid.removeColumnByKey("extractStartTime");
            grid.removeColumnByKey("transferStartTime");
            grid.removeColumnByKey("loadStartTime");
        } else {
            grid.removeColumnByKey("failedRowNumber");
            grid.removeColumnByKey("failedLineNumber");
            grid.removeColumnByKey("startTime");
            grid.removeColumnByKey("retry");
            grid.removeColumnByKey("persistable");
        }
        
        // Vaadin's setColumnOrder expects the list to cover the grid's columns, so bulkLoaderFlag
        // is still present here and is removed only after ordering.
        grid.setColumnOrder(Arrays.asList(grid.getColumnByKey("NodeId"),
                                          grid.getColumnByKey("BatchId"),
                                          grid.getColumnByKey("progress"),
                                          grid.getColumnByKey("channelId"),
                                          grid.getColumnByKey("summaryShort"),
                                          grid.getColumnByKey("bulkLoaderFlag")));

        for (Grid.Column<?> c : grid.getColumns()) {
            c.setResizable(true);
        }
        
        // Dropped after ordering and after the resize loop; the flag is still set on each batch by
        // attachBulkLoaderFlags.
        grid.removeColumnByKey("bulkLoaderFlag");
        grid.getColumnByKey("NodeId").setHeader("Node");
        grid.getColumnByKey("summaryShort").setHeader("Table(s)");
        grid.getColumnByKey("channelId").setHeader("Channel");
        // With no selection mode, a click only fires the item click listener that opens the batch
        // window.
        grid.setSelectionMode(Grid.SelectionMode.NONE);
        
    }
    
    /**
     * The null check guards against grids built without the progress column, in which case the
     * sort list is empty and no sort is applied.
     */
    private void sortGrid(Grid<IncomingBatch> grid) {
        List<GridSortOrder<IncomingBatch>> sortList = new ArrayList<>();
        if (grid.getColumnByKey("progress") != null) {
            sortList.add(new GridSortOrder(grid.getColumnByKey("progress"), SortDirection.ASCENDING));
        }
        grid.sort(sortList);
    }
    
    public Button createMoreButton() {
        Button moreButton = ButtonFactory.createLinkButton("more", null,
                new GoToIncomingBatchesListener(controller));
        moreButton.setIconAfterText(true);

        return moreButton;
    }
    
    /**
     * Groups source table names by the router's node group link, keeping only links whose target
     * group equals the group.id parameter. Example: two trigger routers on the same link for
     * tables a and b give one entry with the set {a, b}; a repeated table collapses in the set,
     * and links for other targets are never stored.
     */
    private Map<NodeGroupLink, Set<String>> getActiveConfiguration(ISymmetricEngine engine) {
        List<TriggerRouter> triggerRouters = engine.getTriggerRouterService().getTriggerRouters(false);
        Map<NodeGroupLink, Set<String>> activeConfiguration = new HashMap<>();
        String groupId = engine.getParameterService().getString("group.id");

        for (TriggerRouter triggerRouter : triggerRouters) {

            // Reuses the set already stored for this link so that tables from several trigger
            // routers accumulate under one key.
            Set<String> activeTables = activeConfiguration.get(triggerRouter.getRouter().getNodeGroupLink());

            if (activeTables == null) {
                activeTables = new HashSet<>();
            }

            String triggerRouterGroupId = triggerRouter.getRouter().getNodeGroupLink().getTargetNodeGroupId();
            if (triggerRouterGroupId.equals(groupId)) {
                activeTables.add(triggerRouter.getTrigger().getFullyQualifiedSourceTableName());
                activeConfiguration.put(triggerRouter.getRouter().getNodeGroupLink(), activeTables);
            }
        }

        return activeConfiguration;
    }
    
    /**
     * For each loaded batch, a process info with the same current batch id wins: its status is
     * mapped and its current data count becomes the processed count. Otherwise the batch's own
     * status, load row count and SQL message are used. Both paths take the total from the extract
     * row count, and an empty batch list gives an empty map.
     */
    protected Map<Long, BatchStatusInfo> buildBatchStatusMap() {
        Map<Long, BatchStatusInfo> inBatchStatusMap = new HashMap<>();
        List<ProcessInfo> processInfos = filterBatchProcessInfos(
                controller.getSymmetricEngine().getStatisticManager().getProcessInfos());
        for (IncomingBatch in : incomingBatches) {
            boolean found = false;
            for (ProcessInfo info : processInfos) {
                if (info.getCurrentBatchId() == in.getBatchId()) {
                    String mappedStatus = mapProcessStatus(info.getStatus()).name();
                    inBatchStatusMap.put(in.getBatchId(), new BatchStatusInfo(info.getCurrentBatchId(), mappedStatus,
                            info.getCurrentDataCount(), in.getExtractRowCount()));
                    found = true;
                    // Stops at the first matching process info, so with several infos for one
                    // batch the earliest in the list is used.
                    break;
                }
            }
            if (!found) {
                inBatchStatusMap.put(in.getBatchId(),
                        new BatchStatusInfo(
                                in.getBatchId(),
                                in.getStatus().name(),
                                in.getLoadRowCount(),
                                in.getExtractRowCount(),
                                in.getSqlMessage()));
            }
        }
        return inBatchStatusMap;
    }
    
    /**
     * Collapses live process phases onto batch statuses: NEW becomes NE, the five in-flight phases
     * all become LD, ERROR and OK map to themselves, and any other phase falls out of the switch
     * to XX.
     */
    private AbstractBatch.Status mapProcessStatus(ProcessInfo.ProcessStatus status) {
        switch (status) {
        case NEW:
            return AbstractBatch.Status.NE;
        case PROCESSING:
            // fall through
        case TRANSFERRING:
            // fall through
        case LOADING:
            // fall through
        case ACKING:
            // fall through
        case QUERYING:
            return AbstractBatch.Status.LD;
        case ERROR:
            return AbstractBatch.Status.ER;
        case OK:
            return AbstractBatch.Status.OK;
        }
        return AbstractBatch.Status.XX;
    }
    
    /**
     * Keeps only process infos currently working on a batch; a current batch id of 0 marks an info
     * with no batch.
     */
    protected List<ProcessInfo> filterBatchProcessInfos(List<ProcessInfo> processInfos) {
        List<ProcessInfo> batchProcessInfos = new ArrayList<>();
        for (ProcessInfo info : processInfos) {
            if (info.getCurrentBatchId() != 0) {
                batchProcessInfos.add(info);
            }
        }
        return batchProcessInfos;
    }
    
    /**
     * Counts tables from links targeting this node's group, action P as pushed and action W as
     * pulled, while node counts come from the lists set by setEngine. Example: 3 W tables, 1 node
     * to pull and a 60000 ms pull period give "3 tables pulled from 1 node every 60s". Each half
     * appears only when its table or node count is positive; 0 and 1 both take the singular word.
     */
    public void updateSummaryText(Map<NodeGroupLink, Set<String>> activeConfiguration) {
        int totalNodesReplicatingWithPush = nodesWhoPushToMe.size();
        int totalTablesPush = 0;
        int totalNodesReplicatingWithPull = nodesToPull.size();
        int totalTablesPull = 0;

        for (Map.Entry<NodeGroupLink, Set<String>>entry : activeConfiguration.entrySet()) {
            NodeGroupLink link = entry.getKey();
            // nodeGroupId is set at the end of setEngine, so this comparison needs setEngine to
            // have run first.
            if (link.getTargetNodeGroupId().equals(nodeGroupId)) {
                if (link.getDataEventAction() == NodeGroupLinkAction.P) {
                    totalTablesPush = totalTablesPush + entry.getValue().size();
                } else if (link.getDataEventAction() == NodeGroupLinkAction.W) {
                    totalTablesPull = totalTablesPull + entry.getValue().size();
                }
            }
        }

        StringBuilder groupLinkAction = new StringBuilder();
        if (totalTablesPull > 0 || totalNodesReplicatingWithPull > 0) {
            groupLinkAction.append(totalTablesPull);
            if (totalTablesPull > 1) {
                groupLinkAction.append(" tables pulled from ");
            } else {
                groupLinkAction.append(" table pulled from ");
            }
            groupLinkAction.append(totalNodesReplicatingWithPull);
            if (totalNodesReplicatingWithPull > 1) {
                groupLinkAction.append(" nodes");
            } else {
                groupLinkAction.append(" node");
            }
            int pullSeconds = 0;
            try {
                // Integer division truncates, so 1500 ms shows as 1s and anything under 1000 ms as
                // 0s.
                pullSeconds = pullPeriodMs / 1000; 
            } catch (Exception e) {

            }
            groupLinkAction.append(" every ").append(pullSeconds)
                    .append("s");
        }
        if (totalTablesPush > 0 || totalNodesReplicatingWithPush > 0) {
            // Separates the push half from the pull half only when a pull half was written.
            if (groupLinkAction.length() > 0) {
                groupLinkAction.append(", ");
            }
            groupLinkAction.append(totalTablesPush);
            if (totalTablesPush > 1) {
                groupLinkAction.append(" tables pushed to");
            } else {
                groupLinkAction.append(" table pushed to");
            }
            groupLinkAction.append(" this node from ");
            groupLinkAction.append(totalNodesReplicatingWithPush);
            if (totalNodesReplicatingWithPush > 1) {
                groupLinkAction.append(" nodes");
            } else {
                groupLinkAction.append(" node");
            }
            int pushSeconds = 0;
            try {
                pushSeconds = pushPeriodMs / 1000; 
            } catch (Exception e) {

            }
            groupLinkAction.append(" every ").append(pushSeconds)
                    .append("s");
        }
        
       summaryLabel.setText(groupLinkAction.toString());
    }
    
    /**
     * Leaves the grid and summary label alone; the emptied list reaches the grid on the next
     * reload.
     */
    @Override
    public void refresh() {
        blockedChannels = new HashMap<>();
        activeConfiguration = new HashMap<>();
        incomingBatches = new ArrayList<>();
    }

    /**
     * Order matters: batches load before the status map and bulk flags are built, since both walk
     * incomingBatches. The map and flags read process infos from the controller's engine, not the
     * engine argument.
     */
    @Override
    public void setEngine(ISymmetricEngine engine) {
        blockedChannels = new HashMap<>();
        activeConfiguration = getActiveConfiguration(engine);
        INodeService nodeService = engine.getNodeService();
        nodesToPull = nodeService.findNodesToPull();
        nodesToPushTo = nodeService.findNodesToPushTo();
        nodesWhoPullFromMe = nodeService.findNodesWhoPullFromMe();
        nodesWhoPushToMe = nodeService.findNodesWhoPushToMe();
        pullPeriodMs = engine.getParameterService().getInt("job.pull.period.time.ms");
        pushPeriodMs = engine.getParameterService().getInt("job.push.period.time.ms");
        incomingBatches = loadIncomingBatches(engine);
        batchStatusMap = buildBatchStatusMap();
        attachBulkLoaderFlags();
        nodeGroupId = engine.getParameterService().getNodeGroupId();
    }
    
    /**
     * Copies the bulk load flag from the first process info working on the same batch id; batches
     * with no live process keep their existing flag.
     */
    private void attachBulkLoaderFlags() {
        List<ProcessInfo> processInfos = filterBatchProcessInfos(
                controller.getSymmetricEngine().getStatisticManager().getProcessInfos());
        for (IncomingBatch batch : incomingBatches) {
            for (ProcessInfo info : processInfos) {
                if (batch.getBatchId() == info.getCurrentBatchId()) {
                    batch.setBulkLoaderFlag(info.isBulkLoadFlag());
                    break;
                }
            }
        }
    }
    
    /**
     * Pushes whatever setEngine or refresh last left in the fields into the label and the grid.
     */
    @Override
    public void reload() {
        updateSummaryText(activeConfiguration);
        batchGrid.setItems(incomingBatches);
    }
    
    /**
     * Bound to the more link; a click navigates only if the console user holds read privilege on
     * the incoming batches screen, and otherwise does nothing.
     */
    public class GoToIncomingBatchesListener implements ComponentEventListener<ClickEvent<Button>> {

        private static final long serialVersionUID = 1L;

        ConsoleController controller;

        public GoToIncomingBatchesListener(ConsoleController controller) {
            this.controller = controller;
        }

        public void navigateToIncomingBatches(ClickEvent<Button> event) {
            if (controller.getConsoleUser().hasPrivilegeRead("Incoming Batches Screen")) {
                controller.goToView(controller.getMessage("Manage"), controller.getMessage("Incoming Batches"));
            }
        }

        @Override
        public void onComponentEvent(ClickEvent<Button> event) {
            navigateToIncomingBatches(event);
        }
    }
    
    /**
     * Records a view event with the current node, the batch's node and its node batch id before
     * opening the detail window; clicks without a column are ignored.
     */
    private void openBatchWindow(Grid grid, ItemClickEvent<IncomingBatch> event) {
        if (event != null && event.getColumn() != null) {
            grid.deselectAll();
            IncomingBatch batch = event.getItem();
            String currentNodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                    "View incoming batch", currentNodeId, batch.getNodeId(), currentNodeId,
                    batch.getNodeBatchId()));
            new BatchWindow<>(controller, batch).open();
        }
    }
    
    private static Object batchIdValue(IncomingBatch item) {
        return item.getBatchId();
    }
    
    private static Object nodeIdValue(IncomingBatch item) {
        // A node id of "-1" is shown as Unrouted.
        return item.getNodeId().equals("-1") ? "Unrouted" : item.getNodeId();
    }
    
    /**
     * Summaries longer than 10 characters are cut to 8 plus an ellipsis: a 15-character summary
     * becomes 11 characters, while one of exactly 10 is kept whole.
     */
    private static Object shortSummaryValue(IncomingBatch item) {
        String summary = item.getSummary();
        if (summary.length() > 10) {
            summary = summary.substring(0, 8) + "...";
        }
        return summary;
    }
    
    /**
     * Returns the same part name for every row, giving the progress cells one shared style hook.
     */
    private static String progressPartName(IncomingBatch item) {
        return "centerSmall";
    }
    
    /**
     * OK and IG show a check icon, ER a warning icon. Any other status with no processed rows
     * shows an hourglass, and the rest show a progress bar. Example: 250 processed of 1000 data
     * rows gives 25, a bar value of 0.25 and a label of the batch's own status plus ": 25%". The
     * percent uses the batch's data row count, not the extract count stored in the map.
     */
    private Component createProgressComponent(IncomingBatch item) { 
        BatchStatusInfo batchStatus = batchStatusMap.get(item.getBatchId());
        if (batchStatus != null) {
            String status = batchStatus.status;
            long processedRowCount = batchStatus.processedRowCount;
            long totalRowCount = item.getDataRowCount();

            // Writes the processed count back onto the batch so the detail window sees the same
            // value.
            item.setProcessedRowCount(processedRowCount);
            item.setDataRowCount(totalRowCount);

            // A zero data row count yields 0 rather than dividing by zero, so such a row with
            // processed rows shows an empty bar.
            double percent = totalRowCount == 0 ? 0 : (double) processedRowCount / (double) totalRowCount
                    * 100;

            if (status.equals(AbstractBatch.Status.OK.name()) || status.equals(AbstractBatch.Status.IG.name())) {
                Icon icon = new Icon(VaadinIcon.CHECK);
                icon.setColor("#81C784");
                return icon;
            } else if (status.equals(AbstractBatch.Status.ER.name())) {
                Icon icon = new Icon(VaadinIcon.WARNING);
                icon.setColor("#E53935");
                return icon;
            } else {
                if (processedRowCount == 0) {
                    Icon icon = new Icon(VaadinIcon.HOURGLASS_START);
                    icon.setColor("#000000");
                    return icon;
                }

                // Counts can exceed the total, so the value is capped at 100 and logged at debug
                // level.
                if (percent > 100) {
                    percent = 100;
                    logger.debug("Loading percent > 100: processedRowCount = {} / dataRowCount = {}",
                            processedRowCount, item.getDataRowCount());
                }
                ProgressBar progressBar = new ProgressBar();
                progressBar.setValue(percent / 100);
                return new HorizontalLayout(new Span(item.getStatus().toString() + ": " + (int) percent + "%"), progressBar);
            }
        }
        return new Span("NA");
    }
    
    /**
     * Per-batch snapshot used by the progress column. status holds an AbstractBatch.Status name,
     * and sqlMessage is set only on the path without a live process.
     */
    class BatchStatusInfo {

        long batchId;
        String status;
        long processedRowCount;
        long totalRowCount;
        String sqlMessage;

        public BatchStatusInfo(long batchId, String status, long processedRowCount, long totalRowCount ) {
            this(batchId, status, processedRowCount, totalRowCount, null);
        }

        public BatchStatusInfo(long batchId, String status, long processedRowCount, long totalRowCount, String sqlMessage) {
            this.batchId = batchId;
            this.status = status;
            this.processedRowCount = processedRowCount;
            this.sqlMessage = sqlMessage;
            this.totalRowCount = totalRowCount;
        }
    } 
    
}
