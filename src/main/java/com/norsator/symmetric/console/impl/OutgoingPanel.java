/*
 * Shows a dashboard panel of outgoing replication batches that are queued, sending, loading or in
 * error, each with a progress cell, plus a one-line summary of push and pull activity. setEngine
 * collects node lists, job periods, the active tables per node group link and a first batch list.
 * reload then writes the summary label, hands outgoingBatches to the grid and asks each remote
 * node for the status of tracked batches. Replies arrive through a callback and are applied inside
 * UI.access, either updating a row's count and status or reloading the whole list. The progress
 * renderer and the reply handler share blockedBatchIds, keyed "nodeId-channelId", to mark batches
 * queued behind an error on the same node and channel.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.remote.BatchStatus;
import com.norsator.symmetric.console.remote.IBatchStatusService;
import com.norsator.symmetric.console.remote.IRemoteStatusService;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.Grid.Column;
import com.vaadin.flow.component.grid.Grid.SelectionMode;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IOutgoingBatchService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;

/**
 * Overrides the refresh, setEngine and reload hooks; the expected sequence is setEngine to load
 * data, then reload to push it into the label and grid.
 */
public class OutgoingPanel extends AbstractDashboardPanel {

    private static final long serialVersionUID = 1L;
    ColumnVisibilityToggler columnToggler;
    Grid<OutgoingBatch> batchGrid;
    Span statusLabel = new Span("");

    /**
     * In-process batches kept by the last loadBatches call, with error batches left out;
     * refreshBatchStatuses walks this list to choose which batches to ask remote nodes about.
     */
    protected List<OutgoingBatch> trackedBatches = new ArrayList<OutgoingBatch>();
    /**
     * Filled by loadBatches and read by the reply handler when a reply matches no grid row.
     * Entries are put but never removed in this class, so batches from earlier loads stay here.
     */
    protected Map<String, OutgoingBatch> batchesByNodeBatchId = new HashMap<String, OutgoingBatch>();

    /**
     * Last errored batch id per "nodeId-channelId". For example, if node 002 errors on channel
     * default at batch 40, the key "002-default" maps to 40. Batch 41 on that key, neither OK nor
     * in error, then renders a red X until a success above 40 is rendered or reported.
     */
    Map<String, Long> blockedBatchIds = new HashMap<String, Long>();

    /**
     * Passed unchanged to both listOutgoingBatches queries; nothing in this class adds to
     * channelFilter or excludedBatchIds.
     */
    List<String> channelFilter = new ArrayList<String>();
    List<Long> excludedBatchIds = new ArrayList<Long>(0);

    /**
     * Filled once in the constructor; errorStatuses and inProcessStatuses choose which batches
     * loadBatches queries.
     */
    List<Status> okStatuses = new ArrayList<Status>();
    List<Status> errorStatuses = new ArrayList<Status>();
    List<Status> inProcessStatuses = new ArrayList<Status>();

    /**
     * Fully qualified table names per node group link whose source is this node's group.id.
     * setEngine builds it, refresh empties it, and reload passes it to updateSummaryLabel.
     */
    Map<NodeGroupLink, Set<String>> activeTablesByLink = new HashMap<NodeGroupLink, Set<String>>();

    /**
     * Replaced by setEngine from the node service; only nodesToPushTo and nodesPullingFromMe feed
     * the summary counts.
     */
    List<Node> nodesToPushTo = new ArrayList<Node>();
    List<Node> nodesToPullFrom = new ArrayList<Node>();

    List<Node> nodesPushingToMe = new ArrayList<Node>();
    List<Node> nodesPullingFromMe = new ArrayList<Node>();

    /**
     * Set by setEngine; updateSummaryLabel counts only links whose source group equals it.
     */
    String sourceNodeGroupId;

    /**
     * Job periods in milliseconds, read in setEngine and shown as whole seconds in the summary
     * label.
     */
    int pullPeriodMs;
    int pushPeriodMs;

    /**
     * The list the grid shows. setEngine and the reply handler replace it with a fresh loadBatches
     * result, and refresh swaps in an empty list.
     */
    List<OutgoingBatch> outgoingBatches = new ArrayList<OutgoingBatch>();

    public OutgoingPanel(final ConsoleController controller) {
        super("Active Outgoing Status", controller);
        okStatuses.add(Status.OK);
        errorStatuses.add(Status.ER);
        inProcessStatuses.add(Status.QY);
        inProcessStatuses.add(Status.SE);
        inProcessStatuses.add(Status.LD);
        // The toggler must exist before createGrid, because configureColumns registers the channel
        // and summary columns with it.
        columnToggler = new ColumnVisibilityToggler();
        // The renderer reads the blockedBatchIds field, which refresh and setEngine replace with a
        // new map.
        batchGrid = createGrid(blockedBatchIds);
        batchGrid.setMinHeight("200px");
        Button outgoingMore = createMoreButton();
        // Header, toggler, grid and the "more" link are stacked in this order; expand lets the
        // grid take the height left over.
        contentLayout.add(createInfoHeader("Batches Outgoing", statusLabel, new Icon(VaadinIcon.ARROW_CIRCLE_UP)));
        contentLayout.add(columnToggler);
        contentLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.END, columnToggler);
        contentLayout.add(batchGrid, outgoingMore);
        contentLayout.expand(batchGrid);
        contentLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.END, outgoingMore);
        contentLayout.setSpacing(false);
    }

    /**
     * new Grid(OutgoingBatch.class) makes one column per bean property, keyed by property name.
     * The custom columns are added with their own keys, and configureColumns then strips the
     * property columns by key. blockedChannels is only passed on to configureColumns.
     */
    private Grid<OutgoingBatch> createGrid(final Map<String, Long> blockedChannels) {
        Grid<OutgoingBatch> grid = new Grid<OutgoingBatch>(OutgoingBatch.class);
        grid.setItems(outgoingBatches);

        // Chooses one of five cells: a green check for OK or IG, a red warning for an error flag,
        // a red X behind a blocked batch, an hourglass when no rows are processed, and otherwise a
        // percent label with a bar.
        Grid.Column<OutgoingBatch> progessColumn = grid.addColumn(new ComponentRenderer<Component, OutgoingBatch>(item -> {
            // Finds the grid row whose toString matches this item, and reads the data row count
            // from that row.
            AbstractBatch value = findBatch(item.toString());
            long processedRowCount = Long.valueOf(item.getProcessedRowCount());

            // For example, 250 of 1000 rows gives 25.0, a bar value of 0.25 and the label "LD:
            // 25%". A data row count of 0 with rows processed gives infinity, which the cap below
            // turns into 100.
            double percent = ((double) processedRowCount / (double) value.getDataRowCount()) * 100;
            String status = item.getStatus().toString();
            //Success... green checkmark
            if (status.equals(Status.OK.toString()) || status.equals(Status.IG.toString())) {
                Long batchId = item.getBatchId();
                String channel = item.getChannelId();
                String nodeId = item.getNodeId();
                Long blockedBatchId = blockedBatchIds.get(nodeId + "-" + channel);
                // A success with a higher id than the recorded error clears the block for that
                // node and channel, so later rows on that key stop showing the red X.
                if (blockedBatchId != null && batchId > blockedBatchId) {
                    blockedBatchIds.remove(nodeId + "-" + channel);
                }
                Icon icon = new Icon(VaadinIcon.CHECK);
                icon.setColor("#81C784");
                return icon;
                // Error... red warning
            } else if (item.isErrorFlag()) {
                Long batchId = item.getBatchId();
                String channel = item.getChannelId();
                String nodeId = item.getNodeId();

                // A later error on the same node and channel overwrites the recorded id.
                blockedBatchIds.put(nodeId + "-" + channel, batchId);
                Icon icon = new Icon(VaadinIcon.WARNING);
                icon.setColor("#E53935");
                return icon;
                // Blocked .. batch after a blocked batch on the same node and channel... red X
            } else {
                Long batchId = item.getBatchId();
                String channel = item.getChannelId();
                String nodeId = item.getNodeId();
                Long blockedBatchId = blockedBatchIds.get(nodeId + "-" + channel);
                // Only ids above the errored batch count as blocked; lower ids fall through to the
                // hourglass or bar.
                if (blockedBatchId != null && batchId > blockedBatchId) {
                    Icon icon = new Icon(VaadinIcon.CLOSE);
                    icon.setColor("#E53935");
                    return icon;
                    // Loading... progress bar
                } else {
                    if (processedRowCount == 0) {
                        Icon icon = new Icon(VaadinIcon.HOURGLASS_START);
                        icon.setColor("#000000");
                        return icon;
                    } else {
                        // Processed counts can exceed the data row count; the bar is held at full
                        // and the case is logged at debug level.
                        if (percent > 100) {
                            percent = 100;
                            logger.debug("Loading percent > 100: processedRowCount = {} / dataRowCount = {}", processedRowCount, item.getDataRowCount());
                        }
                        ProgressBar progressBar = new ProgressBar();
                        progressBar.setValue(percent / 100);
                        return new Span(new HorizontalLayout(new Span(item.getStatus().toString() + ": " + (int) percent + "%"), progressBar));
                    }
                }
            }
        })).setAutoWidth(true);
        progessColumn.setKey("progress");
        progessColumn.setHeader("Progress");
        // Sets a CSS part name on every progress cell so the theme can style it.
        progessColumn.setPartNameGenerator(batchObject -> "centerSmall");
        Grid.Column<OutgoingBatch> stColumn = grid.addColumn(
                item -> {
                    String summary = item.getSummary();
                    // Summaries longer than 10 characters keep their first 8 plus "...", so a
                    // 12-character summary shows 11 characters. Summaries of 9 or 10 characters
                    // are shown whole.
                    if (summary.length() > 10) {
                        summary = summary.substring(0, 8) + "...";
                    }
                    return summary;
                });
        stColumn.setKey("summaryShort");

        // Keyed so configureColumns can remove it; it never appears in the grid.
        Grid.Column<OutgoingBatch> fullSumColumn = grid.addColumn(batchObject -> ((AbstractBatch) batchObject).getSummary());
        fullSumColumn.setKey("summaryFull");
        Grid.Column<OutgoingBatch> nodeIdColumn = grid.addColumn(
                item -> {
                    // The node id "-1" is shown as "Unrouted".
                    return item.getNodeId().equals("-1") ? "Unrouted" : item.getNodeId();
                }
        );
        nodeIdColumn.setKey("NodeId");
        Grid.Column<OutgoingBatch> bidCol = grid.addColumn(batchObject -> batchObject.getBatchId());
        bidCol.setHeader("Batch Id");
        bidCol.setKey("BatchId");

        // Must run after the custom columns have keys, because configureColumns looks every column
        // up by key.
        configureColumns(grid, true, blockedChannels);
        // Clicking any cell of a row logs a "View outgoing batch" console event and then opens a
        // BatchWindow for that batch. Events without an item or column are ignored.
        grid.addItemClickListener(componentEvent -> {
            ItemClickEvent event = (ItemClickEvent) componentEvent;
            if (event != null && event.getItem() != null && event.getColumn() != null) {
                grid.deselectAll();
                OutgoingBatch batch = (OutgoingBatch) event.getItem();
                BatchWindow<OutgoingBatch> batchWindow;
                String currentNodeId = controller.getSymmetricEngine().getNodeId();
                // The event records the user id, the current node id twice, the batch's node and
                // its node batch id.
                controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                        "View outgoing batch", currentNodeId,
                        currentNodeId, batch.getNodeId(), batch.getNodeBatchId()));
                batchWindow = new BatchWindow<OutgoingBatch>(controller, batch);
                batchWindow.open();
            }
        });
        // Applies the progress sort once at creation; sortByProgress is called again whenever row
        // counts change.
        sortByProgress(grid);
        return grid;
    }

    /**
     * Returns the in-process batches first and the error batches after them, and refills
     * trackedBatches as a side effect. The batch status service comes from the controller's
     * engine, not from the engine argument.
     */
    public List<OutgoingBatch> loadBatches(ISymmetricEngine engine) {
        IOutgoingBatchService service = engine.getOutgoingBatchService();
        IBatchStatusService batchStatusService = controller.getSymmetricEngine().getExtensionService().getExtensionPoint(IBatchStatusService.class);
        List<String> channels = this.getNonSystemChannelIds(engine);
        List<OutgoingBatch> batchList = new ArrayList<OutgoingBatch>();

        List<OutgoingBatch> inProcessBatchList = service.listOutgoingBatches(channelFilter, channels,
                inProcessStatuses, excludedBatchIds, -1, null, -1, true);
        List<OutgoingBatch> tempErrorBatchList = service.listOutgoingBatches(channelFilter, channels,
                errorStatuses, excludedBatchIds, -1, null, -1, false);

        List<OutgoingBatch> errorBatchList = new ArrayList<OutgoingBatch>();
        // Keeps an ER batch unless its cached latest status is OK, so a batch the remote node has
        // since reported OK drops out of the error list.
        for (OutgoingBatch b : tempErrorBatchList) {
            if (b.getStatus().equals(Status.ER) &&
                    (!(batchStatusService.getLatestStatus(b) != null &&
                    batchStatusService.getLatestStatus(b).getStatus().equals(Status.OK.name())))) {
                errorBatchList.add(b);
            }
        }

        // Keys join node id and channel id with no separator, so node "002" on channel "default"
        // gives "002default". In-process batches on a key with an error are left out, so only the
        // error row shows.
        Set<String> nodeChannelErrors = new HashSet<String>();
        for (OutgoingBatch batch : errorBatchList) {
            nodeChannelErrors.add(batch.getNodeId() + batch.getChannelId());
        }
        for (OutgoingBatch batch : inProcessBatchList) {
            if (!nodeChannelErrors.contains(batch.getNodeId() + batch.getChannelId())) {
                // Unrouted batches (node "-1") and batches whose cached latest status is OK are
                // also dropped.
                if (!batch.getNodeId().equals("-1") && !(batchStatusService.getLatestStatus(batch) != null &&
                        batchStatusService.getLatestStatus(batch).getStatus().equals(Status.OK.name()))) {
                    batchList.add(batch);
                }
            }
        }
        // trackedBatches is replaced here with the current in-process batches on each call.
        this.trackedBatches.clear();
        this.trackedBatches.addAll(batchList);
        //updates batch list with latest status
        for (OutgoingBatch b : trackedBatches) {
            BatchStatus latestStatus = batchStatusService.getLatestStatus(b);
            if (latestStatus == null) {
                this.batchesByNodeBatchId.put(b.getNodeBatchId(), b);
                continue;
            }
            if (!latestStatus.getStatus().equals(Status.OK.name())) {
                this.batchesByNodeBatchId.put(b.getNodeBatchId(), b);
            }
            b.setStatusFromString(latestStatus.getStatus());
            b.setProcessedRowCount(latestStatus.getProcessedRowCount());
            b.setSummary(b.getSummary());
        }
        // Error batches are appended only after trackedBatches is filled, so they are never
        // tracked.
        batchList.addAll(errorBatchList);
        return batchList;
    }

    /**
     * Leaves NodeId, BatchId, progress, channelId and summaryShort. Channel and summary can be
     * shown through the toggler and start hidden. The outgoing flag selects which extra property
     * columns to drop and the column order.
     */
    public void configureColumns(Grid<OutgoingBatch> grid, boolean outgoing, final Map<String, Long> blockedChannels) {
        grid.setWidth("100%");
        grid.addClassName("nohscroll");
        grid.addClassName("dashboard");
        grid.getElement().getThemeList().add("compact");

        // A flex grow of 0 keeps Node and Batch Id at their own width, while progress takes the
        // extra space.
        grid.getColumnByKey("NodeId").setFlexGrow(0);
        grid.getColumnByKey("BatchId").setFlexGrow(0);
        grid.getColumnByKey("progress").setFlexGrow(1);

        // Registered before the removals; these two columns stay in the grid.
        columnToggler.addColumn(grid.getColumnByKey("channelId"), "Channel Id").setVisible(false);
        columnToggler.addColumn(grid.getColumnByKey("summaryShort"), "Summary").setVisible(false);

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
            grid.removeColumnByKey("threadId");
            // The order lists failedLineNumber and bulkLoaderFlag, which still exist at this
            // point; they are removed just after it.
            grid.setColumnOrder(Arrays.asList(
                    grid.getColumnByKey("NodeId"),
                    grid.getColumnByKey("BatchId"),
                    grid.getColumnByKey("progress"),
                    grid.getColumnByKey("channelId"),
                    grid.getColumnByKey("summaryShort"),
                    grid.getColumnByKey("failedLineNumber"),
                    grid.getColumnByKey("bulkLoaderFlag")
            ));
            grid.removeColumnByKey("failedLineNumber");
        } else {
            grid.removeColumnByKey("failedRowNumber");
            grid.removeColumnByKey("failedLineNumber");
            grid.removeColumnByKey("startTime");
            grid.removeColumnByKey("retry");
            grid.removeColumnByKey("persistable");
            grid.setColumnOrder(Arrays.asList(
                    grid.getColumnByKey("NodeId"),
                    grid.getColumnByKey("BatchId"),
                    grid.getColumnByKey("progress"),
                    grid.getColumnByKey("channelId"),
                    grid.getColumnByKey("summaryShort")
            ));
        }
        // Every column left in the grid can be resized.
        for (Column<?> c : grid.getColumns()) {
            c.setResizable(true);
        }
        grid.removeColumnByKey("bulkLoaderFlag");
        grid.getColumnByKey("NodeId").setHeader("Node");
        grid.getColumnByKey("summaryShort").setHeader("Table(s)");
        grid.getColumnByKey("channelId").setHeader("Channel");
        // With no selection, clicks still reach the item click listener that opens the batch
        // window.
        grid.setSelectionMode(SelectionMode.NONE);
    }

    /**
     * setItems with a list gives the grid a ListDataProvider that wraps that list, which these
     * casts rely on. The scan is linear and returns the first item whose toString equals itemId,
     * or null.
     */
    protected OutgoingBatch findBatch(Object itemId) {
        ListDataProvider<OutgoingBatch> dataProvider = (ListDataProvider<OutgoingBatch>) batchGrid.getDataProvider();
        List<OutgoingBatch> items = (List<OutgoingBatch>) dataProvider.getItems();

        for (OutgoingBatch item : items) {
            if (item.toString().equals(itemId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Sorts ascending on the progress column and does nothing if that column is missing.
     */
    private void sortByProgress(Grid<OutgoingBatch> grid) {
        List<GridSortOrder<OutgoingBatch>> sortList = new ArrayList<GridSortOrder<OutgoingBatch>>();
        if (grid.getColumnByKey("progress") != null) {
            sortList.add(new GridSortOrder<OutgoingBatch>(grid.getColumnByKey("progress"), SortDirection.ASCENDING));
            grid.sort(sortList);
        }
    }

    /**
     * A "more" link whose click goes through OutgoingBatchesNavigator.
     */
    public Button createMoreButton() {
        Button moreButton = ButtonFactory.createLinkButton("more", null, new OutgoingBatchesNavigator(controller));
        moreButton.setIconAfterText(true);
        return moreButton;
    }

    /**
     * Each trigger router routed on a link whose source is this node's group.id adds its trigger's
     * fully qualified table name to that link's set. Links from other groups get no entry. A table
     * routed twice on one link counts once, because the set drops duplicates.
     */
    private Map<NodeGroupLink, Set<String>> loadActiveConfiguration(ISymmetricEngine engine) {
        List<TriggerRouter> triggerRouters = engine.getTriggerRouterService().getTriggerRouters(false);
        Map<NodeGroupLink, Set<String>> activeConfiguration = new HashMap<NodeGroupLink, Set<String>>();
        String groupId = engine.getParameterService().getString("group.id");
        for (TriggerRouter triggerRouter : triggerRouters) {
            Set<String> activeTables = activeConfiguration.get(triggerRouter.getRouter().getNodeGroupLink());
            if (activeTables == null) {
                activeTables = new HashSet<String>();
            }
            // A new set made for a foreign link is never stored, so it is simply discarded.
            String triggerRouterGroupId = triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId();
            if (triggerRouterGroupId.equals(groupId)) {
                activeTables.add(triggerRouter.getTrigger().getFullyQualifiedSourceTableName());
                activeConfiguration.put(triggerRouter.getRouter().getNodeGroupLink(), activeTables);
            }
        }
        return activeConfiguration;
    }

    /**
     * Tracked NE, LD, SE or ER batches are grouped per node into comma-ended id strings, so node
     * 002 with batches 40 and 41 gives "40,41,". QY batches instead take their processed count
     * from local process infos. Then one remote request is sent per node.
     */
    protected void refreshBatchStatuses() {
        List<ProcessInfo> processInfos = filterBatchProcessInfos(this.controller.getSymmetricEngine().getStatisticManager().getProcessInfosThatHaveDoneWork());
        Map<String, String> batchIdsByNode = new HashMap<>();
        for (OutgoingBatch batch : trackedBatches) {
            if (batch.getStatus() == Status.NE || batch.getStatus() == Status.LD
                    || batch.getStatus() == Status.SE || batch.getStatus() == Status.ER) {
                String batchIds = batchIdsByNode.get(batch.getNodeId());
                if (batchIds == null) {
                    batchIds = String.valueOf(batch.getBatchId()) + ",";
                } else {
                    batchIds += String.valueOf(batch.getBatchId()) + ",";
                }
                batchIdsByNode.put(batch.getNodeId(), batchIds);
            } else if (batch.getStatus() == Status.QY) {
                updateProcessedRowCount(processInfos, batch);
            }
        }
        requestRemoteStatuses(batchIdsByNode);
    }

    /**
     * The first process info working on this batch id sets the row count, and the grid is
     * re-sorted.
     */
    private void updateProcessedRowCount(List<ProcessInfo> processInfos, OutgoingBatch batch) {
        for (ProcessInfo info : processInfos) {
            if (info.getCurrentBatchId() == batch.getBatchId()) {
                batch.setProcessedRowCount(info.getCurrentDataCount());
                sortByProgress(batchGrid);
                break;
            }
        }
    }

    /**
     * One BatchStatusFetcher is created per node. Replies with status XX are ignored, and replies
     * are dropped while the panel has no UI. The change runs inside ui.access, and the
     * intersection cast makes the lambda Serializable.
     */
    private void requestRemoteStatuses(Map<String, String> batchIdsByNode) {
        ISymmetricEngine engine = this.controller.getSymmetricEngine();
        IRemoteStatusService remoteStatusService = engine.getExtensionService().getExtensionPoint(IRemoteStatusService.class);
        for (String nodeId : batchIdsByNode.keySet()) {
            String outBatchesList = batchIdsByNode.get(nodeId);
            BatchStatusFetcher status = new BatchStatusFetcher(remoteStatusService);
            status.fetchBatchStatus(nodeId, outBatchesList, message -> {
                    if (message.getStatus().equals(Status.XX.name())) {
                        return;
                    }
                    UI ui = getUI().orElse(null);
                    if (ui != null) {
                        ui.access((Command & Serializable)(() -> {
                            ListDataProvider<OutgoingBatch> dataProvider = (ListDataProvider<OutgoingBatch>) batchGrid.getDataProvider();
                            Collection<OutgoingBatch> items = dataProvider.getItems();
                            OutgoingBatch batchItem = null;
                            for (OutgoingBatch item : items) {
                                // A row matches when its toString equals "nodeId-batchId"; if
                                // several match, the last one wins.
                                if (item.toString().equals(message.getNodeId() + "-" + message.getBatchId())) {
                                    batchItem = item;
                                }
                            }
                            IBatchStatusService batchStatusService = controller.getSymmetricEngine().getExtensionService().getExtensionPoint(IBatchStatusService.class);
                            if (batchItem != null) {
                                // Only OK or LD replies change the row: the reply is cached, a
                                // block on the row's node and channel is cleared when this id is
                                // higher, and the count and status are copied. Every reply that
                                // matches a row triggers a re-sort.
                                if (message.getStatus().equals(Status.OK.name()) || message.getStatus().equals(Status.LD.name())) {
                                    batchStatusService.addToCache(message);
                                    Long blockedBatchId = blockedBatchIds.get(batchItem.getNodeId() + "-" + batchItem.getChannelId());
                                    if (blockedBatchId != null) {
                                        if (batchItem.getBatchId() > blockedBatchId) {
                                            blockedBatchIds.remove(batchItem.getNodeId() + "-" + batchItem.getChannelId());
                                        }
                                    }
                                    batchItem.setProcessedRowCount(message.getProcessedRowCount());
                                    batchItem.setStatus(Status.valueOf(message.getStatus()));
                                    batchItem.setSummary(batchItem.getSummary());
                                }
                                sortByProgress(batchGrid);
                            } else {
                                // For a reply that matches no row, the batch is looked up among
                                // earlier loads. It is handled only if it still has rows left to
                                // process and some row in the list is OK. The first entry is
                                // replaced, but the list is then reloaded and reset on the grid.
                                String batchNodeId = message.getNodeId() + "-" + message.getBatchId();
                                OutgoingBatch batch = batchesByNodeBatchId.get(batchNodeId);
                                if (batch.getDataRowCount() > message.getProcessedRowCount()) {
                                    boolean hasOkBatch = false;
                                    for (OutgoingBatch curBatch : outgoingBatches) {
                                        if (curBatch.getStatus().equals(Status.OK)) {
                                            hasOkBatch = true;
                                        }
                                    }
                                    if (hasOkBatch) {
                                        outgoingBatches.remove(0);
                                        batch.setStatusFromString(Status.valueOf(message.getStatus()).toString());
                                        outgoingBatches.add(0, batch);
                                        outgoingBatches = loadBatches(engine);
                                        batchGrid.setItems(outgoingBatches);
                                    }
                                }
                            }
                        }));
                    }

            });
        }
    }

    /**
     * Keeps only process infos working on a batch, meaning a current batch id other than 0.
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
     * Pull text counts tables on W links and nodes pulling from this node; push text counts tables
     * on P links and nodes this node pushes to. For example, 3 W tables, 2 nodes and a 10000 ms
     * period give "3 tables sent to 2 nodes when pulled every 10s". Counts of 0 or 1 use the
     * singular. With nothing to report, the label is blank.
     */
    public void updateSummaryLabel(Map<NodeGroupLink, Set<String>> activeConfiguration) {
        int totalNodesReplicatingWithPush = nodesToPushTo.size();
        int totalTablesPush = 0;
        int totalNodesReplicatingWithPull = nodesPullingFromMe.size();
        int totalTablesPull = 0;
        for (Map.Entry<NodeGroupLink, Set<String>> entry : activeConfiguration.entrySet()) {
            NodeGroupLink link = entry.getKey();
            if (link.getSourceNodeGroupId().equals(this.sourceNodeGroupId)) {
                if (link.getDataEventAction() == NodeGroupLinkAction.P) {
                    totalTablesPush += entry.getValue().size();
                } else if (link.getDataEventAction() == NodeGroupLinkAction.W) {
                    totalTablesPull += entry.getValue().size();
                }
            }
        }
        StringBuilder groupLinkAction = new StringBuilder();
        // Either a table count or a node count above zero is enough to print the pull sentence.
        if (totalTablesPull > 0 || totalNodesReplicatingWithPull > 0) {
            groupLinkAction.append(totalTablesPull);
            if (totalTablesPull > 1) {
                groupLinkAction.append(" tables sent to ");
            } else {
                groupLinkAction.append(" table sent to ");
            }
            groupLinkAction.append(totalNodesReplicatingWithPull);
            if (totalNodesReplicatingWithPull > 1) {
                groupLinkAction.append(" nodes when pulled");
            } else {
                groupLinkAction.append(" node when pulled");
            }
            // Integer division truncates, so a 1500 ms period shows as 1s. A push sentence that
            // follows is separated from the pull sentence.
            int pullSeconds = 0;
            try {
                pullSeconds = this.pullPeriodMs / 1000;
            } catch (Exception e) {

            }
            groupLinkAction.append(" every ").append(pullSeconds).append("s");
        }
        if (totalTablesPush > 0 || totalNodesReplicatingWithPush > 0) {
            if (groupLinkAction.length() > 0) {
                groupLinkAction.append(". ");
            }
            groupLinkAction.append("Push ").append(totalTablesPush);
            if (totalTablesPush > 1) {
                groupLinkAction.append(" tables to ");
            } else {
                groupLinkAction.append(" table to ");
            }
            groupLinkAction.append(totalNodesReplicatingWithPush);
            if (totalNodesReplicatingWithPush > 1) {
                groupLinkAction.append(" nodes");
            } else {
                groupLinkAction.append(" node");
            }
            int pushSeconds = 0;
            try {
                pushSeconds = this.pushPeriodMs / 1000;
            } catch (Exception e) {

            }
            groupLinkAction.append(" every ").append(pushSeconds).append("s");
        }
        statusLabel.setText(groupLinkAction.toString());
    }

    @Override
    public void refresh() {
        // Only resets the state; the grid and label keep their content until reload. The renderer
        // reads the new blocked map from then on.
        this.blockedBatchIds = new HashMap<>();
        this.activeTablesByLink = new HashMap<NodeGroupLink, Set<String>>();
        this.outgoingBatches = new ArrayList<OutgoingBatch>();
    }

    @Override
    public void setEngine(ISymmetricEngine engine) {
        this.blockedBatchIds = new HashMap<String, Long>();
        this.activeTablesByLink = loadActiveConfiguration(engine);
        INodeService nodeService = engine.getNodeService();
        this.nodesToPullFrom = nodeService.findNodesToPull();
        this.nodesToPushTo = nodeService.findNodesToPushTo();
        this.nodesPullingFromMe = nodeService.findNodesWhoPullFromMe();
        this.nodesPushingToMe = nodeService.findNodesWhoPushToMe();
        pullPeriodMs = engine.getParameterService().getInt("job.pull.period.time.ms");
        pushPeriodMs = engine.getParameterService().getInt("job.push.period.time.ms");
        this.trackedBatches.clear();
        this.outgoingBatches = loadBatches(engine);
        this.sourceNodeGroupId = engine.getParameterService().getNodeGroupId();
    }

    @Override
    public void reload() {
        updateSummaryLabel(activeTablesByLink);
        batchGrid.setItems(outgoingBatches);
        refreshBatchStatuses();
    }

    /**
     * Listener for the "more" link: it opens the Manage / Outgoing Batches view only when the user
     * may read that screen, and does nothing otherwise.
     */
    public class OutgoingBatchesNavigator implements ComponentEventListener<ClickEvent<Button>> {

        private static final long serialVersionUID = 1L;
        ConsoleController controller;

        public OutgoingBatchesNavigator(ConsoleController controller) {
            this.controller = controller;
        }

        public void onButtonClick(ClickEvent<Button> event) {
            if (controller.getConsoleUser().hasPrivilegeRead("Outgoing Batches Screen")) {
                controller.goToView(controller.getMessage("Manage"), controller.getMessage("Outgoing Batches"));
            }
        }

        @Override
        public void onComponentEvent(ClickEvent<Button> event) {
            onButtonClick(event);

        }
    }

}
