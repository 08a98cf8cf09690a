/*
 * Shows outgoing batches in a lazily loaded Vaadin grid. A toolbar offers quick filters for
 * channel, status and system channels, and an advanced filter window adds criteria that appear as
 * removable tags. Every page goes through fetchBatches and countBatches, which call the outgoing
 * batch service with the shared activeFilters list and keep the last page in cachedBatches.
 * refreshBatches rebuilds that list from the toolbar, installs a fresh data provider and restores
 * the selection. After each real fetch, trackBatchStatus overlays live progress onto the cached
 * batch objects from local processes and, throttled to once per second, from remote nodes. init
 * must run before onRefresh, because the refresh and filter methods use the components it builds.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.remote.BatchStatus;
import com.norsator.symmetric.console.remote.IRemoteStatusService;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.AdvancedFilterWindow;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.DateRangeFilterField;
import com.norsator.symmetric.console.ui.common.FilterApplier;
import com.norsator.symmetric.console.ui.common.FilterEditor;
import com.norsator.symmetric.console.ui.common.FilterRow;
import com.norsator.symmetric.console.ui.common.FilterTagLayout;
import com.norsator.symmetric.console.ui.common.IconPaths;
import com.norsator.symmetric.console.ui.common.FilterCriterionPanel;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.PropertyFilterField;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.norsator.symmetric.console.ui.common.UnroutedLabelSelect;
import com.norsator.symmetric.console.ui.common.WorkerDialog;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.AbstractGridMultiSelectionModel;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.ConfigurableFilterDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.provider.QuerySortOrder;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.Batch;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeBatchId;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfo.ProcessStatus;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IOutgoingBatchService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own menu-click listener: the ChangeBatchMenuBar is given this panel, and
 * onComponentEvent forwards each click to handleMenuAction, which dispatches on the item's text.
 * As a background refresh listener it produces no background data. Each UI tick either re-queries
 * the grid or only re-applies local process info, depending on the Auto Refresh checkbox.
 */
public class OutgoingBatchPanel extends PanelLayout
        implements BackgroundRefreshListener<Object>, FilterApplier, TitleKeyed, ConsoleView, ComponentEventListener<ClickEvent<MenuItem>> {

    final Logger logger = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 1L;
    
    /**
     * Upper bound for Select All. countBatches enables that button only when the total matching
     * count is between 1 and this value inclusive, because selectAll on the multi-select model
     * selects every matching row, not just the visible page.
     */
    final protected static int maxSelectableRows = 10000;

    protected ISymmetricEngine engine;

    protected Grid<OutgoingBatch> batchGrid;

    boolean pendingFlag = false;
    
    /**
     * Quick channel filter whose values are "<Any>" or a channel id. It has no items until
     * refreshChannelFilter fills it during onRefresh.
     */
    protected Select<String> channelSelect;
    
    /**
     * Typed Object because it holds either one of the three pseudo-status strings or a Status
     * constant. refreshBatches compares both kinds with equals, and containsErrorStatus relies on
     * the constant form.
     */
    protected Select<Object> statusSelect;
    
    protected Checkbox showSystemBox;

    protected Span rowsReturnedLabel;

    protected String engineName;

    /**
     * Set by onRefresh and never reset, so from then on every refreshBatches call rebuilds the
     * criteria driven by the toolbar. Before the first onRefresh, the dropdowns are not turned
     * into criteria at all.
     */
    protected boolean filtersDirty = false;

    protected boolean initialRefresh = true;

    /**
     * While true, updateActionButtons and background UI refreshes do nothing. Bulk selection
     * changes set it, so the menu state is computed once after the last select call instead of
     * once per row.
     */
    protected boolean updatingSelection;

    protected ChangeBatchMenuBar batchActions;

    /**
     * Reloaded by refreshChannelFilter each time the channel dropdown is rebuilt.
     */
    protected List<NodeChannel> nodeChannels;
    
    /**
     * Node cache keyed by node id, used by the External Id column. It is repopulated in
     * refreshBatches only while reloadConfig is true.
     */
    protected Map<String, Node> nodesById;
    
    protected HorizontalLayout toolbar;
    
    protected List<FilterTagLayout> tagLayouts;
    
    /**
     * The filter list handed to the data provider. Quick-filter and advanced-filter criteria share
     * this one list, and the provider keeps a reference to it. Mutating it in place therefore
     * affects the next query, and applyFilters replaces it with the caller's list object.
     */
    protected List<FilterCriterion> activeFilters;
    
    /**
     * Criterion added by the channel dropdown. It is kept so refreshBatches can remove that exact
     * instance before adding a replacement.
     */
    protected FilterCriterion channelCriterion;
    
    /**
     * Criterion added by the status dropdown. It is null when the dropdown is "<Any>" or IG, or
     * right after setAdvancedMode clears the filters.
     */
    protected FilterCriterion statusCriterion;
    
    /**
     * Built once, when the system-channel checkbox is first seen unchecked during a rebuild, and
     * set back to null when the box is checked.
     */
    protected FilterCriterion systemChannelCriterion;
    
    /**
     * Used in place of a status list when the status dropdown is IG, matching the ignored flag
     * instead. Being final, the same instance is removed and re-added on every rebuild.
     */
    protected final FilterCriterion ignoredCriterion = new FilterCriterion("ignored", true, FilterCriterion.FilterOption.EQUALS);
    
    protected Button clearFiltersButton;
    
    protected Button selectAllButton;
    
    /**
     * Advanced-filter editor for node ids, created by addAdvancedFilterButton. refreshBatches
     * fills its choices while reloadConfig is true.
     */
    protected UnroutedLabelSelect nodeFilter;
    
    /**
     * Advanced-filter editor for channel ids. It is refilled by refreshBatches and by the
     * system-channel checkbox listener.
     */
    protected PropertyFilterField channelIdFilter;

    /**
     * The last page returned by the service. The grid, applyProcessInfo and the remote status
     * handlers all work on these same objects, so status changes written into them show on the
     * next render or refreshItem.
     */
    private List<OutgoingBatch> cachedBatches;

    /**
     * Batches that remote status messages reported on, keyed by node batch id. Remote callbacks
     * write to it and reach the grid through UI.access, while fetches read it; a concurrent map
     * lets both sides touch it. trackBatchStatus clears it before each remote round.
     */
    private Map<String, OutgoingBatch> activeBatches = new ConcurrentHashMap<>();

    /**
     * Together with lastOffset, this records the window of cachedBatches. A request for a
     * different offset or limit forces a new query even when refresh is false.
     */
    private int lastLimit;
    
    private int lastOffset;
    
    /**
     * Time of the last remote status round. It throttles remote polling to at most one round per
     * second.
     */
    private long lastTrackTime;
    
    /**
     * The last count from the service. It is reused when countBatches runs without refresh, and it
     * is shown by updateRowsReturned.
     */
    private int totalCount;
    
    /**
     * Mirrors the Auto Refresh checkbox. When it is false, background ticks only overlay process
     * info, and the data provider reuses cached rows unless a refresh is forced.
     */
    private boolean autoRefresh = true;
    
    /**
     * True until onRefresh finishes, and true again after onExit. While true, refreshBatches
     * reloads nodes and refills the node and channel choices of the advanced filter.
     */
    private boolean reloadConfig = true;

    public OutgoingBatchPanel(final ConsoleController controller) {
        // Passes no title key and a description; every component is built later in init.
        super(controller, null, "Browse outgoing data that has been captured and routed to specific nodes.");
    }

    @Override
    public void init() {
        // The null check makes init build the panel only once, so repeated calls do nothing.
        if (batchGrid == null) {
            engine = controller.getSymmetricEngine();
                      
            //Filter bar.
            toolbar = new HorizontalLayout();
            toolbar.getElement().setAttribute("theme", "spacing");
            
            Button refreshButton = ButtonFactory.createIconButton(IconPaths.REFRESH);
            // The refresh button forces a service query regardless of the Auto Refresh setting.
            refreshButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> refreshBatches(true));
            toolbar.add(refreshButton);
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, refreshButton);
            
            //Auto Refresh Checkbox
            Checkbox autoRefreshBox = new Checkbox(controller.getMessage("Auto Refresh"));
            autoRefreshBox.setValue(true);
            // Toggling reinstalls the data provider with forceRefresh false. With auto refresh now
            // off, the new provider queries only when the page window changes, and counts stay at
            // the last totalCount.
            autoRefreshBox.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) rawEvent -> {
                autoRefresh = autoRefreshBox.getValue();
                refreshBatches(false);
            });
            toolbar.add(autoRefreshBox);
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, autoRefreshBox);
            
            //"Clear filters" button.
            clearFiltersButton = new Button("Clear Filters");
            clearFiltersButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> setAdvancedMode(false));
            clearFiltersButton.setVisible(false);
            toolbar.add(clearFiltersButton);
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, clearFiltersButton);
            
            //Channel Dropdown
            nodeChannels = controller.getSymmetricEngine().getConfigurationService().getNodeChannels(false);
            channelSelect = new Select<>();
            channelSelect.setLabel(controller.getMessage("Channels"));
            channelSelect.setWidth("16em");
            channelSelect.setEmptySelectionAllowed(false);
            // Any channel change rebuilds the criteria and re-queries, although filtersDirty must
            // already be set for the choice to affect the criteria.
            channelSelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) rawEvent -> {
                refreshBatches(true);
            });
            toolbar.add(channelSelect);
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, channelSelect);
            
            //Status Dropdown
            List<Object> statusList = new ArrayList<>();
            statusList.add("<Any>");
            statusList.add("<Not Ok>");
            statusList.add("<In Progress>");
            for (Status status : AbstractBatch.Status.values()) {
                statusList.add(status);
            }

            statusSelect = new Select<>();
            statusSelect.setItems(statusList);
            statusSelect.setLabel(controller.getMessage("Status"));
            statusSelect.setWidth("16em");
            statusSelect.setEmptySelectionAllowed(false);
            // The default is set before the listener is attached, so it does not trigger a refresh
            // during init.
            statusSelect.setValue("<In Progress>");
            statusSelect.addValueChangeListener(
                    (HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<Object>, Object>> & Serializable) rawEvent ->
            {
                refreshBatches(true);});
            toolbar.add(statusSelect);
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, statusSelect);
           
            //"Advanced filter" button.
            addAdvancedFilterButton();
  
            //Vertical Rule
            Span separator = new Span("");
            separator.setClassName("vrule");
            separator.setWidth(null);
            separator.setHeight("44px");
            toolbar.add(separator);
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, separator);

            //Action Button(s)
            batchActions = new ChangeBatchMenuBar(controller, this, true, true, true, true);
            // The bar is added to the toolbar only when at least one of its items is visible.
            if (!batchActions.allItemsHidden()) {
                toolbar.add(batchActions);
            }
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, batchActions);

            //Spacer
            toolbar.addAndExpand(new Span());

            //Show system info checkbox.
            showSystemBox = new Checkbox(controller.getMessage("Show system channels"));
            // The initial value is the inverse of the console.web.hide.system.info parameter. It
            // is set before the listener is attached, so it does not fire here.
            showSystemBox.setValue(!controller.getSymmetricEngine().getParameterService().is("console.web.hide.system.info"));
            // Checking the box resets the channel dropdown to "<Any>", and that value change
            // triggers its own refresh. In both directions onRefresh then rebuilds the channel
            // dropdown and the grid. The advanced channel editor gets the full channel list, minus
            // the five system channel ids when the box is unchecked.
            showSystemBox.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) event -> {
                if (event.getValue()) {
                    channelSelect.setValue("<Any>");
                }
                // Called with no parameters, so none of onRefresh's parameter branches apply; it
                // only sets filtersDirty, rebuilds the channel list and refreshes.
                onRefresh();  
                List<Object> channelIds = new ArrayList<>();
                for (String channel : ButtonFactory.toChannelIdList(controller.getSymmetricEngine().getConfigurationService().getNodeChannels(false))) {
                    channelIds.add(channel);
                }
                if (!event.getValue()) {

                    channelIds.remove("heartbeat");
                    channelIds.remove("config");
                    channelIds.remove("monitor");
                    channelIds.remove("dynamic");
                    channelIds.remove("system");
                }
                channelIdFilter.setItems(channelIds);
            });
            toolbar.add(showSystemBox);
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, showSystemBox);
            
            //Column visibility toggle button.
            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            toolbar.add(columnVisibilityToggler);
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);
            
            //Add filter bar to main panel
            content.add(toolbar);

            // Built from the bean class, so every OutgoingBatch property gets a column keyed by
            // its property name. The lines below remove and replace some of these columns and
            // relabel others by key.
            batchGrid = new Grid<OutgoingBatch>(OutgoingBatch.class);
            batchGrid.setSizeFull();
            batchGrid.setSelectionMode(Grid.SelectionMode.MULTI);
            batchGrid.setColumnReorderingAllowed(true);

            // Every selection change recomputes the menu, unless updatingSelection is suppressing
            // it during a bulk change.
            batchGrid.addSelectionListener((SelectionListener<Grid<OutgoingBatch>, OutgoingBatch> & Serializable) event -> updateActionButtons());

            // A click on any cell makes that row the only selection. A click in the details column
            // also records a console event with this node as source and target and opens the batch
            // window.
            batchGrid.addItemClickListener((ComponentEventListener<ItemClickEvent<OutgoingBatch>> & Serializable) event -> {
                if (event != null && event.getItem() != null && event.getColumn() != null) {
                    OutgoingBatch item = event.getItem();
                    batchGrid.deselectAll();
                    batchGrid.select(item);
                    if (event.getColumn().getKey().equals("details")) {
                        String currentNodeId = controller.getSymmetricEngine().getNodeId();
                        controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), 
                                "View outgoing batch", currentNodeId, currentNodeId, item.getNodeId(), item.getNodeBatchId()));
                        new BatchWindow<OutgoingBatch>(controller, item).open();
                    }
                }
            });

            //Keep the selection column frozen.
            batchGrid.addAttachListener((ComponentEventListener<AttachEvent> & Serializable) event -> {
                // Runs on each attach, because the selection column element only exists in the
                // browser once the grid is attached. Re-attaching the panel re-applies the frozen
                // state.
                batchGrid.getElement().executeJs("this.querySelector('vaadin-grid-flow-selection-column').frozen = true", new Serializable[0]);
            });

            // The bean's batchId column is replaced below by a text column that is frozen;
            // fileCounts and tableCounts are not shown at all.
            batchGrid.removeColumnByKey("batchId");
            batchGrid.removeColumnByKey("fileCounts");
            batchGrid.removeColumnByKey("tableCounts");

            //Batch Id
            batchGrid.addColumn((ValueProvider<OutgoingBatch, String>) batch -> {
                String id = String.valueOf(batch.getBatchId());
                id = id.replace(",", "");
                return id;
                }
                ).setKey("batchId").setHeader(controller.getMessage("Batch Id")).setFrozen(true);

            batchGrid.removeColumnByKey("lastUpdatedTime");

            //Last updated time.
            batchGrid.addColumn((ValueProvider<OutgoingBatch, String>) batch -> {
                return ButtonFactory.formatDate(controller, batch.getLastUpdatedTime(), true);
                }
                ).setKey("lastUpdatedTime").setHeader(controller.getMessage("Last Updated"));

            batchGrid.removeColumnByKey("createTime");

            //Create time.
            batchGrid.addColumn((ValueProvider<OutgoingBatch, String>) batch -> {
                return ButtonFactory.formatDate(controller, batch.getCreateTime(), true);
                }
                ).setKey("createTime").setHeader(controller.getMessage("Created"));

            // A chart icon that is red for ER batches and a fixed color otherwise. Its click is
            // handled by the grid's item click listener through the key "details", not by the icon
            // itself.
            batchGrid.addColumn(new ComponentRenderer<>((SerializableFunction<OutgoingBatch, com.vaadin.flow.component.Component>) batch -> {
                Icon icon = new Icon(VaadinIcon.BAR_CHART);
                if (batch.getStatus() != Status.ER) {
                    icon.setColor("#1676F3");
                }
                else {
                    icon.setColor("red");
                }
                icon.setClassName("mouse_pointer");
                return icon;
            })).setKey("details").setHeader("Details")
                .setPartNameGenerator((SerializableFunction<OutgoingBatch, String> & Serializable) value -> "align-center")
                .setWidth("80px").setSortable(false).setFrozen(true);

            batchGrid.removeColumnByKey("nodeId");
            
            // Node id "-1" marks an unrouted batch and is displayed with the localized "Unrouted"
            // text.
            batchGrid.addColumn((ValueProvider<OutgoingBatch, String>) batch -> {
                String nodeId = batch.getNodeId();
                if (nodeId.equals("-1")) {
                    nodeId = controller.getMessage("Unrouted");
                }
                return nodeId;
                }
            ).setKey("nodeId").setHeader(controller.getMessage("Node Id")).setFrozen(true);

            // Empty until the first refreshBatches runs with reloadConfig set; until then the
            // External Id column falls back to node ids.
            nodesById = new HashMap<String, Node>();

            // Shows the cached node's external id. A node id missing from nodesById shows the node
            // id itself, for example "store-7" when that node is not in the cache, and "-1" shows
            // "Unrouted". The column is not sortable, because the value does not come from the
            // batch row.
            batchGrid.addColumn((ValueProvider<OutgoingBatch, String>) batch -> {
                String externalId = "";
                String nodeId = batch.getNodeId();
                if (!nodeId.equals("-1")) {
                    Node node = nodesById.get(nodeId);
                    if (node != null) {
                        externalId = nodesById.get(nodeId).getExternalId();
                    } else {
                        externalId = nodeId;
                    }
                } else {
                    externalId = controller.getMessage("Unrouted");
                }
                return externalId;
                }
            ).setKey("externalId").setHeader(controller.getMessage("External Id")).setSortable(false);

            // OK shows a green check, with "(Ignored)" when ignoreCount is above zero, or
            // otherwise "(n Ignored)" when ignoreRowCount is above zero. ER shows a red icon with
            // the status text. LD, QY and SE show progress, and every other status shows only its
            // text.
            batchGrid.addColumn(new ComponentRenderer<>((SerializableFunction<OutgoingBatch, Span>) batch -> {
                Label label = new Label();
                if (batch.getStatus() == Status.OK) {
                    Icon icon = new Icon(VaadinIcon.CHECK);
                    icon.setColor("green");
                    label.setLeftIcon(icon);
                    if (batch.getIgnoreCount() > 0) {
                        label.setText("(Ignored)");

                    } 
                    else if (batch.getIgnoreRowCount() > 0) {
                        label.setText("(" + batch.getIgnoreRowCount() + " Ignored)");
                    }
                } else if (batch.getStatus() == Status.ER) {
                    Icon icon = new Icon(VaadinIcon.CLOSE_CIRCLE_O);
                    icon.setColor("red");
                    label.setLeftIcon(icon);
                    label.setText(batch.getStatus().toString());
                } 
                else {
                    
                    if (batch.getStatus() == Status.LD || batch.getStatus() == Status.QY || batch.getStatus() == Status.SE) {
    
                        long processedRowCount = batch.getProcessedRowCount();
                        // Percent of rows processed. For example, 250 of 1000 rows gives 25.0,
                        // which renders "Loading: 25%" with the bar at 0.25. Any nonzero processed
                        // count over a zero row count divides to infinity and lands in the
                        // at-or-above-100 branch.
                        double percent = (double) processedRowCount / (double) batch.getDataRowCount() * 100.0;
                        if (percent >= 100.0) {
                            // An LD batch at 100 percent renders only the green check, the same as
                            // OK. QY and SE batches are clamped to 100 and keep their progress
                            // bar.
                            if (batch.getStatus() == Status.LD) {
                                Icon icon = new Icon(VaadinIcon.CHECK);
                                icon.setColor("green");
                                label.setLeftIcon(icon);
                                return label;
                            } else {
                                percent = 100.0;
                            }
                        }
                        String status = batch.getStatus().toString();
                        
                        if (batch.getStatus() == Status.QY) {
                            status = "Extracting";
                        } else if (batch.getStatus() == Status.SE) {
                            status = "Transferring";
                        } else if (batch.getStatus() == Status.LD) {
                            status = "Loading";
                        } 
                        
                        ProgressBar progressBar = new ProgressBar();
                        progressBar.setValue(percent / 100.0);
                        // The cast truncates, so 99.9 shows "99%". The bar value is the fraction
                        // between 0 and 1.
                        return new Span(new HorizontalLayout(new Span(status + ": " + (int) percent + "%"), progressBar));
    
                    } else {
                        label.setText(batch.getStatus().toString());
                    }
                }
                return label;
                })).setKey("batchStatus").setHeader(controller.getMessage("Status")).setSortable(false).setAutoWidth(true);

            // The ignored style wins for IG status, any ignored rows, or unrouted batches.
            // Otherwise error-flagged rows get the marked style, and all other rows get no part
            // name.
            batchGrid.setPartNameGenerator(
                    ((SerializableFunction<OutgoingBatch, String> & Serializable) batch -> {
                        if (batch.getStatus() == Status.IG || batch.getIgnoreCount() > 0 || batch.getNodeId().equals("-1")) {
                            return "v-grid-row-ignored";
                        } else if (batch.isErrorFlag()) {
                            return "v-grid-row-marked";
                        }
                        return null;
            }));

            // Relabels the remaining bean columns through the message lookup; the keys are the
            // OutgoingBatch property names.
            batchGrid.getColumnByKey("channelId").setHeader(controller.getMessage("Channel Id"));
            batchGrid.getColumnByKey("dataRowCount").setHeader(controller.getMessage("Rows"));
            batchGrid.getColumnByKey("summary").setHeader(controller.getMessage("Tables"));
            batchGrid.getColumnByKey("routerMillis").setHeader(controller.getMessage("Router Time (ms)"));
            batchGrid.getColumnByKey("networkMillis").setHeader(controller.getMessage("Network Time (ms)"));
            batchGrid.getColumnByKey("filterMillis").setHeader(controller.getMessage("Filter Time (ms)"));
            batchGrid.getColumnByKey("loadId").setHeader(controller.getMessage("Load Id"));
            batchGrid.getColumnByKey("loadMillis").setHeader(controller.getMessage("Load Time (ms)"));
            batchGrid.getColumnByKey("extractMillis").setHeader(controller.getMessage("Extract Time (ms)"));
            batchGrid.getColumnByKey("byteCount").setHeader(controller.getMessage("Byte Count"));
            batchGrid.getColumnByKey("sentCount").setHeader(controller.getMessage("Sent Count"));
            batchGrid.getColumnByKey("extractCount").setHeader(controller.getMessage("Extract Count"));
            batchGrid.getColumnByKey("extractJobFlag").setHeader(controller.getMessage("Extract Job Flag"));
            batchGrid.getColumnByKey("loadCount").setHeader(controller.getMessage("Load Count"));
            batchGrid.getColumnByKey("ignoreCount").setHeader(controller.getMessage("Ignore Count"));
            batchGrid.getColumnByKey("reloadRowCount").setHeader(controller.getMessage("Reload Row Count"));
            batchGrid.getColumnByKey("dataInsertRowCount").setHeader(controller.getMessage("Insert Row Count"));
            batchGrid.getColumnByKey("dataUpdateRowCount").setHeader(controller.getMessage("Update Row Count"));
            batchGrid.getColumnByKey("dataDeleteRowCount").setHeader(controller.getMessage("Delete Row Count"));
            batchGrid.getColumnByKey("otherRowCount").setHeader(controller.getMessage("Other Row Count"));
            batchGrid.getColumnByKey("lastUpdatedHostName").setHeader(controller.getMessage("Last Updated on Host"));
            batchGrid.getColumnByKey("transformExtractMillis").setHeader(controller.getMessage("Transform Extract Time (ms)"));
            batchGrid.getColumnByKey("transformLoadMillis").setHeader(controller.getMessage("Transform Load Time (ms)"));


            //Add hidden columns that can be toggled
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractStartTime"), "Extract Start Time")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadStartTime"), "Load Start Time")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("transferStartTime"), "Transfer Start Time")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("externalId"), controller.getMessage("External Id"))
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("routerMillis"), controller.getMessage("Router Time (ms)"))
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("networkMillis"), controller.getMessage("Network Time (ms)"))
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("filterMillis"), controller.getMessage("Filter Time (ms)"))
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadId"), controller.getMessage("Load Id"))
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadMillis"), controller.getMessage("Load Time (ms)"))
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractMillis"), controller.getMessage("Extract Time (ms)"))
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("byteCount"), controller.getMessage("Byte Count"))
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("sentCount"), controller.getMessage("Sent Count"))
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractCount"), controller.getMessage("Extract Count"))
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractJobFlag"), controller.getMessage("Extract Job Flag"))
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadCount"), controller.getMessage("Load Count"))
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("ignoreCount"), controller.getMessage("Ignore Count"))
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("reloadRowCount"), controller.getMessage("Reload Row Count"))
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("dataInsertRowCount"), controller.getMessage("Insert Row Count"))
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("dataUpdateRowCount"), controller.getMessage("Update Row Count"))
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("dataDeleteRowCount"), controller.getMessage("Delete Row Count"))
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractRowCount"), "Extract Row Count")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractInsertRowCount"), "Extract Insert Row Count")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractUpdateRowCount"), "Extract Update Row Count")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractDeleteRowCount"), "Extract Delete Row Count")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("otherRowCount"), controller.getMessage("Other Row Count"))
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("lastUpdatedHostName"), controller.getMessage("Last Updated on Host"))
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("commonFlag"), "Common Flag")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadFlag"), "Load Flag")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("createBy"), "Create By")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("sqlCode"), "Sql Code")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("sqlState"), "Sql State")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("sqlMessage"), "Sql Message")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("errorFlag"), "Error Flag")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("failedDataId"), "Failed Data Id")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("stagedLocation"), "Staged Location")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadRowCount"), "Load Row Count")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadInsertRowCount"), "Load Insert Row Count")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadUpdateRowCount"), "Load Update Row Count")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadDeleteRowCount"), "Load Delete Row Count")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("fallbackInsertCount"), "Fallback Insert Count")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("fallbackUpdateCount"), "Fallback Update Count")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("conflictWinCount"), "Conflict Win Count")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("conflictLoseCount"), "Conflict Lose Count")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("ignoreRowCount"), "Ignore Row Count")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("missingDeleteCount"), "Missing Delete Count")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("skipCount"), "Skip Count")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("transformExtractMillis"), "Transform Extract Millis")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("transformLoadMillis"), "Transform Load Millis")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("nodeBatchId"), "Node Batch Id")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("tableExtractedCount"), "Table Extracted Count")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("tableLoadedCount"), "Table Loaded Count")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("failedLineNumber"), "Failed Line Number")
                .setVisible(false);

            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("bulkLoaderFlag"), "Bulk Load Flag")
                .setVisible(false);

            // Hidden because the batchStatus column renders the status instead. It is not
            // registered with the toggler, so users cannot bring it back.
            batchGrid.getColumnByKey("status").setVisible(false);


            batchGrid.getColumnByKey("summary").setWidth("180px");

            // processedRowCount and threadId are not shown; processedRowCount only feeds the
            // progress rendering.
            batchGrid.removeColumnByKey("processedRowCount");
            batchGrid.removeColumnByKey("threadId");

            for (Grid.Column<OutgoingBatch> column : batchGrid.getColumns()) {
                column.setResizable(true);
            }

            // Lists every remaining column after the removals above. Vaadin's setColumnOrder
            // rejects a list that does not contain all columns, so adding or removing a column
            // earlier in init means updating this list too.
            batchGrid.setColumnOrder(Arrays.asList(batchGrid.getColumnByKey("details"), 
                    batchGrid.getColumnByKey("batchId"),
                    batchGrid.getColumnByKey("nodeId"), 
                    batchGrid.getColumnByKey("channelId"),
                    batchGrid.getColumnByKey("batchStatus"), 
                    batchGrid.getColumnByKey("dataRowCount"),
                    batchGrid.getColumnByKey("summary"), 
                    batchGrid.getColumnByKey("lastUpdatedTime"),
                    batchGrid.getColumnByKey("createTime"), 
                    batchGrid.getColumnByKey("byteCount"), 
                    batchGrid.getColumnByKey("commonFlag"),
                    batchGrid.getColumnByKey("createBy"), 
                    batchGrid.getColumnByKey("dataDeleteRowCount"), 
                    batchGrid.getColumnByKey("errorFlag"), 
                    batchGrid.getColumnByKey("externalId"), 
                    batchGrid.getColumnByKey("extractCount"), 
                    batchGrid.getColumnByKey("extractDeleteRowCount"), 
                    batchGrid.getColumnByKey("extractInsertRowCount"), 
                    batchGrid.getColumnByKey("extractJobFlag"), 
                    batchGrid.getColumnByKey("extractRowCount"), 
                    batchGrid.getColumnByKey("extractStartTime"), 
                    batchGrid.getColumnByKey("extractMillis"), 
                    batchGrid.getColumnByKey("extractUpdateRowCount"), 
                    batchGrid.getColumnByKey("failedDataId"), 
                    batchGrid.getColumnByKey("failedLineNumber"), 
                    batchGrid.getColumnByKey("fallbackInsertCount"), 
                    batchGrid.getColumnByKey("fallbackUpdateCount"), 
                    batchGrid.getColumnByKey("conflictWinCount"), 
                    batchGrid.getColumnByKey("conflictLoseCount"),
                    batchGrid.getColumnByKey("filterMillis"), 
                    batchGrid.getColumnByKey("ignoreCount"), 
                    batchGrid.getColumnByKey("ignoreRowCount"), 
                    batchGrid.getColumnByKey("dataInsertRowCount"), 
                    batchGrid.getColumnByKey("lastUpdatedHostName"), 
                    batchGrid.getColumnByKey("loadCount"), 
                    batchGrid.getColumnByKey("loadDeleteRowCount"), 
                    batchGrid.getColumnByKey("loadFlag"), 
                    batchGrid.getColumnByKey("loadId"), 
                    batchGrid.getColumnByKey("loadInsertRowCount"), 
                    batchGrid.getColumnByKey("loadRowCount"),
                    batchGrid.getColumnByKey("loadStartTime"), 
                    batchGrid.getColumnByKey("loadMillis"), 
                    batchGrid.getColumnByKey("loadUpdateRowCount"), 
                    batchGrid.getColumnByKey("missingDeleteCount"),
                    batchGrid.getColumnByKey("networkMillis"), 
                    batchGrid.getColumnByKey("nodeBatchId"), 
                    batchGrid.getColumnByKey("otherRowCount"), 
                    batchGrid.getColumnByKey("reloadRowCount"), 
                    batchGrid.getColumnByKey("routerMillis")
                    , batchGrid.getColumnByKey("sentCount")
                    , batchGrid.getColumnByKey("skipCount")
                    , batchGrid.getColumnByKey("sqlCode")
                    , batchGrid.getColumnByKey("sqlMessage")
                    , batchGrid.getColumnByKey("sqlState")
                    , batchGrid.getColumnByKey("stagedLocation")
                    , batchGrid.getColumnByKey("status")
                    , batchGrid.getColumnByKey("tableExtractedCount")
                    , batchGrid.getColumnByKey("tableLoadedCount")
                    , batchGrid.getColumnByKey("transferStartTime")
                    , batchGrid.getColumnByKey("transformExtractMillis")
                    , batchGrid.getColumnByKey("transformLoadMillis")
                    , batchGrid.getColumnByKey("dataUpdateRowCount")
                    , batchGrid.getColumnByKey("bulkLoaderFlag")
                    ));

            // The provider used until the first refreshBatches always queries the service (refresh
            // true). With no filter set, the criteria passed to the service are null.
            CallbackDataProvider<OutgoingBatch, List<FilterCriterion>> callbackDataProvider = 
                    DataProvider.fromFilteringCallbacks(
                    (CallbackDataProvider.FetchCallback<OutgoingBatch, List<FilterCriterion>> & Serializable) query 
                        -> fetchBatches(query.getOffset(), query.getLimit(), query.getFilter().orElse(null), query.getSortOrders(), true).stream(),
                    (CallbackDataProvider.CountCallback<OutgoingBatch, List<FilterCriterion>> & Serializable) query 
                        -> countBatches(query.getFilter().orElse(null), true));
        
            // Wrapping with a configurable filter lets refreshBatches and the tag close handlers
            // push activeFilters with setFilter.
            ConfigurableFilterDataProvider<OutgoingBatch, Void, List<FilterCriterion>> dataProvider = callbackDataProvider.withConfigurableFilter();
            activeFilters = new ArrayList<FilterCriterion>();

            batchGrid.setItems(dataProvider);

            content.addAndExpand(batchGrid);

            HorizontalLayout hlayout = new HorizontalLayout();
            content.add(hlayout);

            selectAllButton = ButtonFactory.createLinkButton(controller.getMessage("Select All"));
            hlayout.add(selectAllButton);
            // updatingSelection is held around selectAll so the many selection events do not each
            // recompute the menu; the menu is computed once afterwards.
            selectAllButton.addClickListener((com.vaadin.flow.component.ComponentEventListener<ClickEvent<Button>> & Serializable) event -> 
            {updatingSelection = true;
            ((AbstractGridMultiSelectionModel<OutgoingBatch>) batchGrid.getSelectionModel()).selectAll();
            updatingSelection = false;
            updateActionButtons();});

            Button selectNoneLink = ButtonFactory.createLinkButton(controller.getMessage("Select None"));
            hlayout.add(selectNoneLink);
            // deselectAll fires the grid's selection listener, which refreshes the menu state.
            selectNoneLink.addClickListener((com.vaadin.flow.component.ComponentEventListener<ClickEvent<Button>> & Serializable) event -> batchGrid.deselectAll());


            hlayout.addAndExpand(new Span());
            hlayout.setWidth("99%");

            // Starts at 0 and is overwritten by updateRowsReturned on every count.
            rowsReturnedLabel = new Span(controller.getMessage("Rows Returned") + ": " + 0);
            rowsReturnedLabel.setSizeUndefined();
            hlayout.add(rowsReturnedLabel);
            
        }
    }

    @Override
    public String getTitleKey() {
        return "Outgoing Batches";
    }

    /**
     * Rebuilds the toolbar criteria when filtersDirty is set, then installs a fresh data provider
     * so the grid re-queries, and finally restores the previous selection. forceRefresh is
     * captured by the new provider's callbacks. A false value lets them reuse cachedBatches and
     * totalCount, unless Auto Refresh is on or the page window changed.
     */
    protected void refreshBatches(boolean forceRefresh) {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        
        // Node reload happens only on the first refresh after entering the view, so nodes
        // registered later are not seen until the view is re-entered.
        if (reloadConfig) {
            List<Node> nodes = controller.getSymmetricEngine().getNodeService().findAllNodes(true);
            nodesById.clear();
            for (Node node : nodes) {
                nodesById.put(node.getNodeId(), node);
            }
        }

        if (filtersDirty) {
            String selectedChannel = channelSelect.getValue();
            List<String> selectedChannels = new ArrayList<>();
            if (!"<Any>".equals(selectedChannel)) {
                selectedChannels.add(selectedChannel);
                // The criterion is replaced only when the selected channel differs from its first
                // value. For example, switching from "default" to "reload" removes the old
                // instance and adds a new one, while reselecting "default" leaves the list
                // untouched.
                if (channelCriterion == null || channelCriterion.getValues() == null
                        || channelCriterion.getValues().get(0) == null ||
                        !channelCriterion.getValues().get(0).equals(selectedChannel)) {
                    activeFilters.remove(channelCriterion);
                    channelCriterion = new FilterCriterion("channelId", selectedChannel, FilterOption.EQUALS);
                    activeFilters.add(channelCriterion);
                }
            } else {
                activeFilters.remove(channelCriterion);
                channelCriterion = null;
            }
            
            // The IG criterion is always taken out first, so it stays in the list only when IG is
            // selected this time.
            activeFilters.remove(ignoredCriterion);
            Object selectedStatus = statusSelect.getValue();
            List<Object> selectedStatuses = new ArrayList<>();
            if (!"<Any>".equals(selectedStatus) && !Status.IG.equals(selectedStatus)) {
                if ("<Not Ok>".equals(selectedStatus)) {
                    // "<Not Ok>" expands to the string form of every Status constant except OK and
                    // IG, keeping enum declaration order.
                    for (Status status : Status.values()) {
                        if (!status.equals(Status.OK) && !status.equals(Status.IG)) {
                            selectedStatuses.add(status.toString());
                        }
                    }
                } else if ("<In Progress>".equals(selectedStatus)) {
                    selectedStatuses.add(Status.ER.toString());
                    selectedStatuses.add(Status.LD.toString());
                    selectedStatuses.add(Status.QY.toString());
                    selectedStatuses.add(Status.SE.toString());
                } else {
                    selectedStatuses.add(selectedStatus.toString());
                }
                // List.equals compares element by element in order, so the same set of statuses in
                // another order would still replace the criterion.
                if (statusCriterion == null || !statusCriterion.getValues().equals(selectedStatuses)) {
                    activeFilters.remove(statusCriterion);
                    statusCriterion = new FilterCriterion("status", selectedStatuses, FilterOption.IN_LIST);
                    activeFilters.add(statusCriterion);
                }
            }
            else {
                activeFilters.remove(statusCriterion);
                statusCriterion = null;
                // IG is matched through the ignored flag rather than a status criterion.
                if (Status.IG.equals(selectedStatus)) {
                    activeFilters.add(ignoredCriterion);
                }
            }
            
            if (!showSystemBox.getValue()) {
                // The excluded list is built once and reused, so removing it from activeFilters
                // later matches by the same instance.
                if (systemChannelCriterion == null) {
                    List<Object> systemChannelIds = new ArrayList<>();
                    systemChannelIds.add("heartbeat");
                    systemChannelIds.add("config");
                    systemChannelIds.add("system");
                    systemChannelIds.add("monitor");
                    systemChannelIds.add("dynamic");
                    systemChannelCriterion = new FilterCriterion("channelId", systemChannelIds, FilterOption.NOT_IN_LIST);
                }
                // The contains check stops repeated rebuilds from adding the criterion more than
                // once.
                if (!activeFilters.contains(systemChannelCriterion)) {
                    activeFilters.add(systemChannelCriterion);
                }
            }
            else {
                activeFilters.remove(systemChannelCriterion);
                systemChannelCriterion = null;
            }
        }
        
        // The selection is copied before setItems installs the new provider, so the same items can
        // be re-selected afterwards.
        List<OutgoingBatch> selectedBatches = batchGrid.getSelectedItems().stream().collect(Collectors.toList());

        this.engine = engine;

        int batchCount = selectedBatches.size();
        // Selection events stay suppressed until the last re-select. For three selected batches,
        // the calls at i=0 and i=1 are silent, and at i=2 the flag is cleared first so that one
        // event recomputes the menu.
        if (batchCount > 0) {
            updatingSelection = true;
        }
        // forceRefresh || autoRefresh is evaluated on each query, so it reads the current
        // autoRefresh value at that time, not the value when the provider was built.
        CallbackDataProvider<OutgoingBatch, List<FilterCriterion>> callbackDataProvider = 
                DataProvider.fromFilteringCallbacks(
                (CallbackDataProvider.FetchCallback<OutgoingBatch, List<FilterCriterion>> & Serializable) query 
                    -> fetchBatches(query.getOffset(), query.getLimit(), query.getFilter().orElse(null), query.getSortOrders(), forceRefresh || autoRefresh).stream(),
                (CallbackDataProvider.CountCallback<OutgoingBatch, List<FilterCriterion>> & Serializable) query 
                    -> countBatches(query.getFilter().orElse(null), forceRefresh || autoRefresh));
        
        ConfigurableFilterDataProvider<OutgoingBatch, Void, List<FilterCriterion>> dataProvider = callbackDataProvider.withConfigurableFilter();
        // The provider is handed the activeFilters list itself, so later in-place changes to that
        // list apply on the next query.
        dataProvider.setFilter(activeFilters);
        batchGrid.setItems(dataProvider);
        
        if (batchCount > 0) {
            for (int i = 0; i < batchCount; i++) {
                if (i == batchCount - 1) {
                    updatingSelection = false;
                }
                batchGrid.select(selectedBatches.get(i));
            }
        }
        // Refills the advanced editors only while reloadConfig is true. "-1" is appended so
        // unrouted batches can be filtered.
        if (reloadConfig) {
            List<Object> nodeIds = new ArrayList<>();
            for (Node node : nodesById.values()) {
                nodeIds.add(node.getNodeId());
            }
            nodeIds.add("-1");
            nodeFilter.setItems(nodeIds);
            
            List<Object> channelIds = new ArrayList<>();
            for (String channel : ButtonFactory.toChannelIdList(controller.getSymmetricEngine().getConfigurationService().getNodeChannels(false))) {
                channelIds.add(channel);
            }
            // These ids follow the console.web.hide.system.info parameter, not the checkbox; the
            // checkbox listener applies its own removal.
            if (controller.getSymmetricEngine().getParameterService().is("console.web.hide.system.info")) {

                channelIds.remove("heartbeat");
                channelIds.remove("config");
                channelIds.remove("system");
                channelIds.remove("monitor");
                channelIds.remove("dynamic");
            }
            channelIdFilter.setItems(channelIds);
        }
    }
    
    /**
     * Serves cachedBatches without a call when refresh is false, a page is cached, and the offset
     * and limit match the last call. For example, scrolling from offset 0 to 50 with limit 50
     * forces a query anyway. Only the first sort order is sent, as its property name and direction
     * text, or nulls when unsorted. Each real query runs trackBatchStatus on the new page.
     */
    private List<OutgoingBatch> fetchBatches(int offset, int limit, List<FilterCriterion> filter, List<QuerySortOrder> sortOrders, boolean refresh) {
        if (refresh || cachedBatches == null || limit != lastLimit || offset != lastOffset) {

            lastLimit = limit;
            lastOffset = offset;

            if (!sortOrders.isEmpty()) {
                QuerySortOrder sortOrder = sortOrders.get(0);
                cachedBatches = controller.getSymmetricEngine().getOutgoingBatchService().listOutgoingBatchesWithLimit(offset, limit, filter, sortOrder.getSorted(), sortOrder.getDirection().toString());
            }
            else {
                cachedBatches = controller.getSymmetricEngine().getOutgoingBatchService().listOutgoingBatchesWithLimit(offset, limit, filter, null, null);
            }
            trackBatchStatus();
        }
        return cachedBatches;
    }

    /**
     * Queries the count only on refresh, otherwise it returns the last totalCount. It also updates
     * the rows label and enables Select All only for 1 to maxSelectableRows rows, so 0 rows or
     * 12000 rows both disable it.
     */
    private int countBatches(List<FilterCriterion> filter, boolean refresh) {
        if (refresh) {
            totalCount = controller.getSymmetricEngine().getOutgoingBatchService().countOutgoingBatchesWithLimit(filter);
        }
        updateRowsReturned();
        selectAllButton.setEnabled(totalCount > 0 && totalCount <= maxSelectableRows);
        return totalCount;
    }

    /**
     * Builds the dropdown list as "<Any>" followed by the sorted channel ids, without the system
     * ids when the box is unchecked. Items are reassigned only when some id is not yet in the
     * dropdown; removed ids alone never trigger a reassignment.
     */
    protected void refreshChannelFilter() {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        nodeChannels = engine.getConfigurationService().getNodeChannels(false);
        List<String> channels = ButtonFactory.toChannelIdList(nodeChannels);
        Collections.sort(channels);

        List<String> channelList = new ArrayList<>();
        channelList.add("<Any>");
        for (String channel : channels) {
            channelList.add(channel);
        }
        
        if (!showSystemBox.getValue()) {
            channelList.remove("heartbeat");
            channelList.remove("config");
            channelList.remove("system");
            channelList.remove("monitor");
            channelList.remove("dynamic");
        }
        
        //Only re-assign items if there are new ones.
        boolean isChanged = false;
        for (String channelId : channelList) {
            if (channelSelect.getItemPosition(channelId) == -1) {
                isChanged = true;
                break;
            }
        }
        
        if (isChanged) {
            // The current value is saved first so it can be restored after setItems. If that
            // channel disappeared, the value falls back to "<Any>". Either setValue call can fire
            // the channel listener and refresh the grid.
            String channelValue = channelSelect.getValue();
    
            channelSelect.setItems(channelList);
            if (channelList.contains(channelValue)) {
                channelSelect.setValue(channelValue);
            } else {
                channelSelect.setValue("<Any>");
            }
        }
    }

    /**
     * Finds the first string parameter that starts with "batchId" and splits it on colons. For
     * example, "batchId:100:200" yields [100, 200]. A part that is not a number throws
     * NumberFormatException, and null is returned when no such parameter exists.
     */
    protected List<Long> parseBatchIdRange(Object[] params) {
        if (params != null) {
            for (Object object : params) {
                if (object instanceof String && ((String) object).startsWith("batchId")) {
                    String[] batches = ((String) object).split(":");
                    long startId = Long.valueOf(batches[1]);
                    long endId = Long.valueOf(batches[2]);
                    List<Long> batchIds = new ArrayList<>();
                    batchIds.add(startId);
                    batchIds.add(endId);
                    return batchIds;
                }
            }
        }
        return null;
    }

    /**
     * Routes the navigation parameters in a fixed order: a load id, then an ER status constant,
     * then a batch id range, then a file-sync or node-batch string in the first parameter. Only
     * the first match applies. Every path ends with a forced refresh and a menu update, and then
     * reloadConfig is cleared so later refreshes skip the node and channel reload.
     */
    @Override
    public void onRefresh(Object... params) {
        // Set before anything else, so the dropdown changes made below are turned into criteria.
        filtersDirty = true;
        refreshChannelFilter();

        String strLoadId = parseLoadId(params);

        if (strLoadId != null) {
            List<FilterCriterion> filters = new ArrayList<FilterCriterion>();
            // The load id text is parsed as a long; a value that is not numeric throws
            // NumberFormatException.
            filters.add(new FilterCriterion("loadId", Long.parseLong(strLoadId), FilterOption.EQUALS));
            applyFilters(filters);
        }
        else if (containsErrorStatus(params)) {
            // Setting the dropdown fires its listener, which refreshes the grid with the status
            // criterion for ER.
            statusSelect.setValue(Status.ER);
        }
        else if (parseBatchIdRange(params) != null) {
            List<FilterCriterion> filters = new ArrayList<FilterCriterion>();
            List<Object> batches = new ArrayList<Object>();
            // The range is parsed a second time here. The service returns the batches whose ids
            // fall in it, and their ids become an IN_LIST criterion.
            List<Long> ids = parseBatchIdRange(params);
            for (OutgoingBatch batch : controller.getSymmetricEngine().getOutgoingBatchService().getOutgoingBatchRange(ids.get(0), ids.get(1)).getBatches()) {
                batches.add(batch.getBatchId());
             }
            filters.add(new FilterCriterion("batchId", batches, FilterOption.IN_LIST));
            applyFilters(filters);    
        }
        else if (params != null && params.length > 0) {
            showSystemBox.setValue(true);
            channelSelect.setValue("<Any>");
            statusSelect.setValue("<Any>");
            List<FilterCriterion> filters = new ArrayList<FilterCriterion>();
            // The "fileSync…" form also reads params[1] as the lower bound for lastUpdatedTime. A
            // "Pending" suffix excludes OK and IG, a "Completed" suffix keeps only OK and IG, and
            // any other suffix adds no status criterion.
            if (params[0].toString().startsWith("fileSync")) {
                List<Object> fileSyncChannelList =
                        controller.getSymmetricEngine().getConfigurationService().getFileSyncChannels()
                              .stream().map(Channel::getChannelId).collect(Collectors.toList());
                filters.add(new FilterCriterion("channelId", fileSyncChannelList, FilterOption.IN_LIST));
                filters.add(new FilterCriterion("lastUpdatedTime", params[1], FilterOption.GREATER_EQUAL));
                List<Object> statusList = new ArrayList<Object>();
                statusList.add(Status.OK.toString());
                statusList.add(Status.IG.toString());
                if (params[0].toString().endsWith("Pending")) {
                    filters.add(new FilterCriterion("status", statusList, FilterOption.NOT_IN_LIST));
                }
                else if (params[0].toString().endsWith("Completed")) {
                    filters.add(new FilterCriterion("status", statusList, FilterOption.IN_LIST));
                }
                applyFilters(filters);
            }
            else {
                // Treats the first parameter as node id, hyphen, batch id, splitting at the last
                // hyphen. For example, "store-7-42" gives node "store-7" and batch 42. With no
                // hyphen, or a hyphen only at position 0, nothing is filtered.
                int batchIdIndex = params[0].toString().lastIndexOf("-");
                if (batchIdIndex > 0) {
                    String nodeId = params[0].toString().substring(0, batchIdIndex);
                    String batchId = params[0].toString().substring(batchIdIndex + 1);
                    filters.add(new FilterCriterion("nodeId", nodeId, FilterOption.EQUALS));
                    filters.add(new FilterCriterion("batchId", Long.parseLong(batchId), FilterOption.EQUALS));
                    applyFilters(filters);
                }
            }
        }

        refreshBatches(true);
        updateActionButtons();
        engineName = controller.getSymmetricEngine().getEngineName();
        reloadConfig = false;
    }

    /**
     * Returns the text after the first "=" of the first string parameter that starts with
     * "loadId=". For example, "loadId=17" gives "17".
     */
    protected String parseLoadId(Object[] params) {
        if (params != null) {
            for (Object object : params) {
                if (object instanceof String && ((String) object).startsWith("loadId=")) {
                    return ((String) object).split("=")[1];
                }
            }            
        }
        return null;
    }

    /**
     * Matches only the ER enum constant by identity; the string "ER" does not count.
     */
    protected boolean containsErrorStatus(Object[] statuses) {
        if (statuses != null && statuses.length > 0) {
            for (Object object : statuses) {
                if (object == Status.ER) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        reloadConfig = true;
        return true;
    }

    /**
     * Derives the menu state from the whole selection and does nothing while updatingSelection is
     * set. Ignore is allowed only if no selected batch is OK or IG. Clear is allowed only if every
     * selected batch is error-flagged. Ignore Row is allowed if any error-flagged batch has a
     * failed line number. The menu bar decides what each flag enables.
     */
    protected void updateActionButtons() {
        if (!updatingSelection) {
            Collection<OutgoingBatch> selectedSet = batchGrid.getSelectedItems();
            INodeService nodeService = controller.getSymmetricEngine().getNodeService();

            boolean canIgnore = true;
            boolean canClear = true;
            boolean foundNonERBatch = false;
            boolean batchesSelected = false;
            boolean canIgnoreRow = false;
            // Send Schema starts true only when something is selected, and any batch without the
            // error flag turns it off for good.
            boolean canSendSchema = !selectedSet.isEmpty();
            boolean canResend = false;
            boolean foundNonResendBatch = false;

            for (OutgoingBatch batch : selectedSet) {
                batchesSelected = true;

                Status status = batch != null ? batch.getStatus() : null;
                if (batch == null || status.equals(Status.OK) || status.equals(Status.IG)) {
                    canIgnore = false;
                }
                if (batch == null || !batch.isErrorFlag()) {
                    canClear = false;
                    foundNonERBatch = true;
                    canSendSchema = false;
                }
                if (batch != null && batch.isErrorFlag()) {
                    if (batch.getFailedLineNumber() > 0) {
                        canIgnoreRow = true;
                    }

                    // Only error-flagged batches that are not load-flagged are checked. Each needs
                    // a failed data id above zero and a target node whose version is not older
                    // than "3.16.5". Once false, later batches cannot turn it back on.
                    if (canSendSchema && !batch.isLoadFlag()) {
                        if (batch.getFailedDataId() > 0) {
                            Node targetNode = nodeService.findNode(batch.getNodeId(), true);
                            canSendSchema = targetNode != null && !Version.isOlderThanVersion(
                                    targetNode.getSymmetricVersion(), "3.16.5");
                        } else {
                            canSendSchema = false;
                        }
                    }
                }

                // Resend is allowed only when every selected batch has ignored rows or an ignored
                // count and a channel id without "reload" in any case. The sticky
                // foundNonResendBatch keeps it false after the first batch that fails.
                if ((batch.getIgnoreCount() > 0 || batch.getIgnoreRowCount() > 0)
                        && !batch.getChannelId().toLowerCase().contains("reload") && !foundNonResendBatch) {
                    canResend = true;
                } else {
                    foundNonResendBatch = true;
                    canResend = false;
                }
            }
            
            batchActions.updateItemStates(
                batchesSelected, 
                foundNonERBatch, 
                canIgnoreRow,
                canIgnore,
                canClear,
                canSendSchema, 
                canResend
            );
        }
    }    
    
    /**
     * Dispatches on the clicked item's visible text, so renaming a menu label means updating the
     * matching string here. Destructive actions go through confirm dialogs and workers; the others
     * run directly on the UI thread.
     */
    public void handleMenuAction(ClickEvent<MenuItem> event) {
        String action = event.getSource().getText();
        if (action.equals("Ignore Batch")) {
            showIgnoreBatchConfirm();
            
        } else if (action.equals("Clear Error")) {
            // Clears and saves the error flag only on error-flagged batches. The selection is then
            // dropped so the menu does not act on stale items after the refresh.
            for (OutgoingBatch batch : batchGrid.getSelectedItems()) {
                if (batch != null && batch.isErrorFlag()) {
                    batch.setErrorFlag(false);
                    controller.getSymmetricEngine().getOutgoingBatchService().updateOutgoingBatch(batch);
                }
            }
            batchGrid.deselectAll();
            refreshBatches(true);
        } else if (action.equals("Clear Staging")) {
            // Only error-flagged batches are processed. For each one, the staged file is looked up
            // in the "outgoing" area by staged location and batch id. Sent and extract counts are
            // reset and saved even when no file is found. clearedCount counts only successful
            // deletes, and it picks the notification and the event text.
            Collection<OutgoingBatch> set = batchGrid.getSelectedItems();
            IStagingManager stagingManager = controller.getSymmetricEngine().getStagingManager();
            int clearedCount = 0;
            for (OutgoingBatch batch : set) {
                if (batch != null && batch.isErrorFlag()) {
                    IStagedResource resource = stagingManager.find("outgoing",
                            batch.getStagedLocation(), batch.getBatchId());
                    if (resource != null) {
                        clearedCount += resource.delete() ? 1 : 0;
                    }
                    batch.setSentCount(0);
                    batch.setExtractCount(0);
                    controller.getSymmetricEngine().getOutgoingBatchService().updateOutgoingBatch(batch);
                }
            }
            String userId = controller.getConsoleUser().getUserId();
            Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Clear staging for batch", 
                    identity.getNodeId(), null, null, "clear count=" + clearedCount));
            notification(clearedCount > 0 ? 
                  "Staging was cleared for the selected batches."
                : "Unable to clear staging.  A selected batch may currently be processing.");
        } else if (action.equals("Clear Table Cache")) {
            // Resets the cached table model of the target platform.
            controller.getSymmetricEngine().getSymmetricDialect().getTargetPlatform().resetCachedTableModel();
            notification("Table metadata cache was cleared.");
        } else if (action.equals("Send Table Schema")) {
            // Delegates to the menu bar with the current selection; nothing is refreshed here.
            batchActions.sendTableSchema(batchGrid.getSelectedItems());
        } else if (action.equals("Ignore Row")) {
            showIgnoreRowConfirm();    
            
        } else if (action.equals("Resend Batch As Reload")) {
            showResendConfirm();
        }
    }
        
    protected void showResendConfirm() {
        // On confirm, ResendWorker runs inside a WorkerDialog driven by the background refresher
        // service; cancelling does nothing.
        new ConfirmDialog(controller.getMessage("Confirm"),
                controller.getMessage(
                        "For each selected batch, a new batch will be created as a reload of each row from the original batch. Continue?"),
                controller.getMessage("Ok"),
                (com.vaadin.flow.component.ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) event -> {
                    WorkerDialog<List<Long>> inProgressDialog = new WorkerDialog<>("Resending batch as reload...",
                            new ResendWorker(), controller.getBackgroundRefresherService());

                    inProgressDialog.show();
                }, controller.getMessage("Cancel"),
                (com.vaadin.flow.component.ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) event -> {
                }).open();
    }

    protected void showIgnoreBatchConfirm() {

        String message = controller.getMessage(
                "Warning: Data will be lost.\nIgnoring a batch means the data it contains will be ignored\nand the batch will be removed on the next purge.\nThis will cause future issues with synchronization.\nAre you sure?");

        // On confirm, IgnoreBatchWorker runs in a WorkerDialog; the grid refresh happens in that
        // worker's doUI.
        ConfirmDialog dialog = new ConfirmDialog(controller.getMessage("Confirm"), message,
                controller.getMessage("Ok"),
                (com.vaadin.flow.component.ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) event -> {
                    WorkerDialog<Object> inProgressDialog = new WorkerDialog<>(
                            "Ignoring batches...",
                            new IgnoreBatchWorker(), controller.getBackgroundRefresherService());

                    inProgressDialog.show();
                }, controller.getMessage("Cancel"),
                (com.vaadin.flow.component.ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) event -> {
                });

        dialog.open();
    }

    public void showIgnoreRowConfirm() {

        String message = controller.getMessage(
                "Are you sure you want to ignore a row?\nThis will cause data loss and could lead to further synchronization errors.");

        // On confirm, IgnoreRowWorker runs in a WorkerDialog; cancel has an empty handler.
        ConfirmDialog dialog = new ConfirmDialog(controller.getMessage("Confirm"), message,
                controller.getMessage("Ok"),
                (com.vaadin.flow.component.ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) event -> {
                    WorkerDialog<Object> inProgressDialog = new WorkerDialog<>("Ignoring row...",
                            new IgnoreRowWorker(), controller.getBackgroundRefresherService());

                    inProgressDialog.show();
                }, controller.getMessage("Cancel"),
                (com.vaadin.flow.component.ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) event -> {
                });

        dialog.open();

    }

    /**
     * Creates a reload batch for each selected batch, then selects the new batches.
     */
    class ResendWorker implements WorkerDialog.Worker<List<Long>> {

        @Override
        public List<Long> doWork() {
            List<Long> newBatchIds = new ArrayList<Long>();
            try {
                Collection<OutgoingBatch> set = batchGrid.getSelectedItems();
                Set<NodeBatchId> batchIds = new HashSet<>();
                for (OutgoingBatch batch : set) {
                    batchIds.add(new NodeBatchId(batch.getBatchId(), batch.getNodeId()));
                }

                Map<NodeBatchId, List<Batch>> newBatches = controller.getSymmetricEngine().getOutgoingBatchService()
                        .reloadBatches(batchIds, controller.getConsoleUser().getUserId());

                for (List<Batch> l : newBatches.values()) {
                    for (Batch newBatch : l) {
                        newBatchIds.add(newBatch.getBatchId());
                    }
                }
            } catch (Exception ex) {
                // A failure is logged and reported; the batches created before it stay.
                logger.error(ex.getMessage(), ex);
                notification("%s", "Failed to resend batch as reload.  Please check the log file for more details.");
            }
            return newBatchIds;
        }

        @Override
        public void doUI(List<Long> newBatchIds) {
            refreshBatches(true);
            // updatingSelection is held during the loop so the menu is recomputed once at the end.
            batchGrid.getSelectionModel().deselectAll();
            for (OutgoingBatch found : cachedBatches) {
                for (Long newBatchId : newBatchIds) {
                    if (found.getBatchId() == newBatchId) {
                        batchGrid.getSelectionModel().select(found);
                        updatingSelection = true;
                    }
                }
            }

            updatingSelection = false;
            updateActionButtons();
        }
    }

    /**
     * Ignores each selected batch that is not OK, stops the processes and remote nodes still
     * working on it, and records one console event for the run.
     */
    class IgnoreBatchWorker implements WorkerDialog.Worker<Object> {

        @Override
        public Object doWork() {
            Set<OutgoingBatch> set = batchGrid.getSelectedItems();
            // Assumes the controller is the MainWindow, which shows the progress of the ignore
            // run.
            MainWindow mainWindow = (MainWindow) controller;
            String engineName = controller.getSymmetricEngine().getEngineName();
            String userId = controller.getConsoleUser().getUserId();
            int totalBatches = set.size();
            // Progress is reported only when more than one batch is selected: once at 0, and then
            // after each batch, including batches that were skipped or failed.
            if (totalBatches > 1) {
                mainWindow.updateIgnoredBatchesProgress(engineName, 0, totalBatches);
            }
            IOutgoingBatchService batchService = controller.getSymmetricEngine().getOutgoingBatchService();
            StringBuilder batchIds = new StringBuilder();
            // Ends up holding the node of the last batch ignored. Only that one node id is
            // recorded in the console event, even when the batches span several nodes.
            String sourceNodeId = "";
            int batchNumber = 0;
            for (OutgoingBatch batch : set) {
                batchNumber++;
                try {
                    if (batch != null) {
                        batch = batchService.findOutgoingBatch(batch.getBatchId(), batch.getNodeId());
                        if (batch != null && batch.getStatus() != AbstractBatch.Status.OK) {
                            logger.info("Ignoring outgoing batch " + batch.getBatchId());
                            batchService.ignoreBatches(Collections.singleton(new NodeBatchId(batch.getBatchId(), batch.getNodeId())), userId);
                            // Interrupt any process still working on this batch, except initial load extracts
                            List<ProcessInfo> infos = controller.getSymmetricEngine()
                                    .getStatisticManager().getProcessInfos();
                            for (ProcessInfo info : infos) {
                                // A process is interrupted only when both its current batch id and
                                // its target node match; initial load extract processes are left
                                // running.
                                if (info.getCurrentBatchId() == batch.getBatchId()
                                        && info.getTargetNodeId().equals(batch.getNodeId())
                                        && !info.getProcessType().equals(ProcessType.INITIAL_LOAD_EXTRACT_JOB)) {
                                    logger.info("Sending interrupt to " + info.getKey().toString());
                                    info.getThread().interrupt();
                                }
                            }
                            // Also tells the target node to stop the batch through a "batchstop"
                            // message with the batch id.
                            controller.getRemoteStatusService().sendMessage(batch.getNodeId(),
                                    "batchstop " + batch.getBatchId());

                            // Builds a comma-separated id list without a trailing comma, for
                            // example "12,15".
                            if (batchIds.length() > 0) {
                                batchIds.append(",");
                            }
                            batchIds.append(batch.getBatchId());
                            sourceNodeId = batch.getNodeId();
                        }
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    notification("%s", "Failed to mark all selected batches as ignored.  Please check the log file for more details.");
                }
                if (totalBatches > 1) {
                    mainWindow.updateIgnoredBatchesProgress(engineName, batchNumber, totalBatches);
                }
            }

            // One event is recorded for the whole run, even when nothing was ignored and the id
            // list is empty.
            Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
            controller.getConsoleEventService().addEvent(
                    new ConsoleEvent(userId, "Ignore outgoing batch", identity.getNodeId(), identity.getNodeId(), sourceNodeId, batchIds.toString()));
            return null;
        }

        @Override
        public void doUI(Object data) {
            // Refreshes and drops the selection, since the selected items now have a changed
            // status.
            refreshBatches(true);
            batchGrid.getSelectionModel().deselectAll();
            updatingSelection = false;
            updateActionButtons();
        }
    }

    /**
     * Ignores the failing row of each selected error-flagged batch and records one console event
     * per batch.
     */
    class IgnoreRowWorker implements WorkerDialog.Worker<Object> {

        @Override
        public Object doWork() {
            String userId = controller.getConsoleUser().getUserId();
            for (OutgoingBatch batch : batchGrid.getSelectedItems()) {
                if (!batch.isErrorFlag()) {
                    continue;
                }
                String rowNumber = String.valueOf(batch.isLoadFlag() ? batch.getFailedLineNumber() : batch.getFailedDataId());
                try {
                    controller.getSymmetricEngine().getOutgoingBatchService().ignoreRowInBatch(batch, userId);
                    Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
                    controller.getConsoleEventService().addEvent(
                            new ConsoleEvent(userId, "Ignore row in outgoing batch", identity.getNodeId(), identity.getNodeId(), batch.getNodeId(), batch.getBatchId() + ":" + rowNumber));
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    notification("%s", "Failed to mark all selected rows as ignored.  Please check the log file for more details.");
                }
            }
            return null;
        }

        @Override
        public void doUI(Object data) {
            refreshBatches(true);
            batchGrid.getSelectionModel().deselectAll();
            updatingSelection = false;
            updateActionButtons();
        }
    }
    
    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_outgoing_batches";
    }
    
    /**
     * Registers five fixed editors (node, batch id, status, channel, create time) and two extra
     * ones (load id, last updated). A new window is built on each click but reuses these same
     * editor instances, and tags already applied are copied into it first.
     */
    protected void addAdvancedFilterButton() {
        List<FilterEditor> filters = new ArrayList<FilterEditor>();
        tagLayouts = new ArrayList<FilterTagLayout>();
        
        nodeFilter = new UnroutedLabelSelect("nodeId");
        filters.add(nodeFilter);
        
        FilterRow batchFilter = new FilterRow("batchId", true);
        filters.add(batchFilter);
        
        List<Object> statusValues = new ArrayList<>();
        // The advanced status editor offers the string form of each Status constant, without the
        // dropdown's pseudo-statuses.
        for (Status status : AbstractBatch.Status.values()) {
            statusValues.add(status.toString());
        }
        FilterCriterionPanel statusLayout = new FilterCriterionPanel("status", statusValues);
        filters.add(statusLayout);
        
        channelIdFilter = new PropertyFilterField("channelId");
        filters.add(channelIdFilter);
        
        DateRangeFilterField createFilter = new DateRangeFilterField(controller, "createTime");
        filters.add(createFilter);
        
        List<FilterEditor> additionalFilters = new ArrayList<FilterEditor>();
        FilterRow loadFilter = new FilterRow("loadId", true);
        additionalFilters.add(loadFilter);
        
        DateRangeFilterField lastUpdatedFilter = new DateRangeFilterField(controller, "lastUpdatedTime");
        additionalFilters.add(lastUpdatedFilter);
        

        Button advancedButton = new Button("Advanced Filter", (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            AdvancedFilterWindow window = new AdvancedFilterWindow(controller, filters, this);
            window.createDynamicFilters(additionalFilters);
            copyTagFilters(window);
            // Links the status panel's shortcut handling to the window that is about to open,
            // replacing any link to a previous window.
            statusLayout.setShortcutToggler(opened -> window.toggleShortcutListener(opened));
            window.open();   
            
        });

        toolbar.add(advancedButton);
        toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, advancedButton);
    }
    
    @Override
    public void applyFilters(List<FilterCriterion> filters) {
        if (filters.isEmpty()) {
            setAdvancedMode(false);
        }
        else {
            activeFilters = filters;
            for (FilterTagLayout tag : tagLayouts) {
                toolbar.remove(tag);
            }
            tagLayouts.clear();
            setAdvancedMode(true);
            
            if (systemChannelCriterion != null) {
                // Removed so no tag is built for it. The refreshBatches at the end adds it back
                // while the box is unchecked, because filtersDirty is set.
                filters.remove(systemChannelCriterion);
            }
            
            for (FilterCriterion filter : filters) {
                FilterTagLayout tagLayout = new FilterTagLayout(controller, filter);
                // Closing a tag removes its criterion from activeFilters, pushes the list to the
                // existing provider and refreshes. When the last tag is closed, advanced mode ends
                // and all criteria are cleared.
                tagLayout.addButtonClickListerner((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                    toolbar.remove(tagLayout);
                    tagLayouts.remove(tagLayout);
                    activeFilters.remove(filter);
                    ConfigurableFilterDataProvider<OutgoingBatch, Void, List<FilterCriterion>> dataProvider = 
                            (ConfigurableFilterDataProvider<OutgoingBatch, Void, List<FilterCriterion>>) batchGrid.getDataProvider();
                    dataProvider.setFilter(activeFilters);
                    batchGrid.setItems(dataProvider);
                    refreshBatches(true);
                    if (tagLayouts.isEmpty()) {
                        setAdvancedMode(false);
                    }
                    updateRowsReturned();

                    });
                // Tags go after the refresh button and the Auto Refresh box, in the order added.
                // For example, the third tag lands at index 4, ahead of the Clear Filters button.
                toolbar.addComponentAtIndex(2 + tagLayouts.size(), tagLayout);
                tagLayouts.add(tagLayout);
            }
            refreshBatches(true);
        }
    }
    
    private void updateRowsReturned() {
        
        int maxToSelect = controller.getSymmetricEngine().getParameterService().getInt("batch.screen.max.to.select");
        if (totalCount >= maxToSelect && maxToSelect > 0) {
            rowsReturnedLabel.setText(controller.getMessage("Limited To") + " " 
                    + totalCount + " " + controller.getMessage("Rows Returned"));
        }
        else {
            rowsReturnedLabel.setText(controller.getMessage("Rows Returned") + ": " + totalCount);
        }
    }
    
    /**
     * Advanced mode hides both dropdowns and shows Clear Filters, and the channel dropdown resets
     * to "<Any>" either way. Each setValue can fire that dropdown's listener and refresh the grid
     * on its own. The final refreshBatches rebuilds the criteria for the new mode.
     */
    protected void setAdvancedMode(boolean isAdvanced) {
        channelSelect.setVisible(!isAdvanced);
        channelSelect.setValue("<Any>");
        statusSelect.setVisible(!isAdvanced);
        clearFiltersButton.setVisible(isAdvanced);
        if (!isAdvanced) {
            statusSelect.setValue("<In Progress>");
            for (FilterTagLayout tag : tagLayouts) {
                toolbar.remove(tag);
            }
            tagLayouts.clear();
            // Clears the list in place, which is also the list the provider holds, so the tags and
            // quick criteria are wiped together.
            activeFilters.clear();
            // Nulling it makes the next refreshBatches build a new status criterion for "<In
            // Progress>" instead of assuming the cleared one is still in the list.
            statusCriterion = null;
        }
        else {
            statusSelect.setValue("<Any>");
        }
        refreshBatches(true);
    }
    
    /**
     * Preloads the window with the criterion of every tag currently shown, so the window reflects
     * the applied advanced filters.
     */
    protected void copyTagFilters(AdvancedFilterWindow window) {
        for (FilterTagLayout tag : tagLayouts) {
            window.applyFilter(tag.getFilterCriterion());
        }
    }
 
    /**
     * Indexes the SE and LD batches of the cached page by node batch id and by node and channel
     * joined with a colon. Remote states stored in activeBatches and local process info are
     * re-applied on every call. Remote polling happens at most once per second.
     */
    protected void trackBatchStatus() {

        ISymmetricEngine engine = controller.getSymmetricEngine();
        boolean useBatchPs = engine.getParameterService().is("batch.screen.use.batchps");
        Map<String, OutgoingBatch> batchesById = new HashMap<>();
        Map<String, List<OutgoingBatch>> batchesByNodeChannel = new HashMap<>();
        Set<String> nodeIds = new HashSet<>();
        for (OutgoingBatch batch : cachedBatches) {
            if (batch.getStatus() == Status.SE || batch.getStatus() == Status.LD) {
                batchesById.put(batch.getNodeBatchId(), batch);
                nodeIds.add(batch.getNodeId());

                String nodeChannel = batch.getNodeId() + ":" + batch.getChannelId();
                List<OutgoingBatch> batches = batchesByNodeChannel.get(nodeChannel);
                if (batches == null) {
                    batches = new ArrayList<>();
                    batchesByNodeChannel.put(nodeChannel, batches);
                }
                batches.add(batch);
            }
        }

        applyActiveBatches(batchesById, batchesByNodeChannel);
        applyProcessInfo();

        // For example, two fetches 300 ms apart both get the stored states, but only the first
        // sends remote requests.
        if ((System.currentTimeMillis() - lastTrackTime) < 1000) {
            return;
        } else {
            lastTrackTime = System.currentTimeMillis();
        }
        
        // Cleared before a new round, so only states reported since this round can be re-applied
        // later.
        activeBatches.clear();

        IRemoteStatusService remoteStatusService = engine.getExtensionService()
                .getExtensionPoint(IRemoteStatusService.class);
        
        BatchStatusListener handler = new RemoteStatusHandler(batchesById, batchesByNodeChannel);
        BatchStatusListener handlerPs = new PsRemoteStatusHandler(batchesById, batchesByNodeChannel);
        BatchStatusFetcher remote = new BatchStatusFetcher(remoteStatusService);
        BatchStatusClient remotePs = new BatchStatusClient(remoteStatusService);

        Map<String, String> batchIdsByNode = null;
        
        for (String nodeId : nodeIds) {
            Node node = engine.getNodeService().findNode(nodeId, true);
            if (node != null) {
                // Nodes not older than "3.12.11" are polled through the batch ps client, but only
                // when the batch.screen.use.batchps parameter is on. Other nodes get the
                // comma-joined id list through the status fetcher. Nodes missing from the node
                // service are skipped.
                if (useBatchPs && !Version.isOlderThanVersion(node.getSymmetricVersion(), "3.12.11")) {
                    log.debug("Track node {} batchps", nodeId);
                    remotePs.requestBatchStatus(nodeId, handlerPs);
                } else {
                    // The id grouping is built lazily, at most once per round, and only if some
                    // node needs it.
                    if (batchIdsByNode == null) {
                        batchIdsByNode = groupBatchIdsByNode(batchesById.values());
                    }
                    String batchIds = batchIdsByNode.get(nodeId);
                    log.debug("Track node {} batchstatus {}", nodeId, batchIds);
                    remote.fetchBatchStatus(nodeId, batchIds, handler);
                }
            }
        }
    }

    /**
     * Joins batch ids per node, each followed by a comma. For example, batches 5 and 9 for one
     * node give "5,9,".
     */
    private Map<String, String> groupBatchIdsByNode(Collection<OutgoingBatch> batches) {  
        Map<String, String> batchIdsByNode = new HashMap<>();
        for (OutgoingBatch batch : batches) {
            String batchIds = batchIdsByNode.get(batch.getNodeId());
            if (batchIds == null) {
                batchIds = batch.getBatchId() + ",";
            } else {
                batchIds += batch.getBatchId() + ",";
            }
            batchIdsByNode.put(batch.getNodeId(), batchIds);
        }
        return batchIdsByNode;
    }

    /**
     * Copies a stored remote state onto the freshly fetched batch only when both have the same
     * lastUpdatedTime. A batch row that changed since the message keeps the state it was fetched
     * with.
     */
    private void applyActiveBatches(final Map<String, OutgoingBatch> batchesById,
            Map<String, List<OutgoingBatch>> batchesByNodeChannel) {
        for (OutgoingBatch activeBatch : activeBatches.values()) {
            OutgoingBatch batch = batchesById.get(activeBatch.getNodeBatchId());
            if (batch != null && batch.getLastUpdatedTime().equals(activeBatch.getLastUpdatedTime())) {
                batch.setProcessedRowCount(activeBatch.getProcessedRowCount());
                batch.setStatus(activeBatch.getStatus());
                propagateLoadedStatus(batchesById, batchesByNodeChannel, batch);
            }
        }
    }
    
    /**
     * When the given batch is LD, every lower batch id in the same node and channel group is shown
     * as OK with its error details cleared. For example, if batches 10, 11 and 12 are tracked and
     * 12 is loading, 10 and 11 display OK. Only the SE and LD batches on the cached page are
     * affected. Each changed row is refreshed on the UI thread when the UI is attached.
     */
    private void propagateLoadedStatus(final Map<String, OutgoingBatch> batchesById,
            Map<String, List<OutgoingBatch>> batchesByNodeChannel, OutgoingBatch batch) {
        List<OutgoingBatch> batches = batchesByNodeChannel.get(batch.getNodeId() + ":" + batch.getChannelId());
        for (OutgoingBatch candidate : batches) {
            if (candidate.getBatchId() < batch.getBatchId() &&
                batch.getStatus() == Status.LD) {
                candidate.setStatus(Status.OK);
                candidate.setErrorFlag(false);
                candidate.setFailedDataId(0);
                candidate.setFailedLineNumber(0);
                UI ui = getUI().orElse(null);
                if (ui != null && ui.isAttached()) {
                    ui.access((Command & Serializable) () -> {
                        batchGrid.getDataProvider().refreshItem(candidate);
                    });
                }
            }
        }
    }

    /**
     * Uses local processes that are extracting or transferring a nonzero batch id. Their key is
     * the target node, a hyphen and the batch id, which must match the form of getNodeBatchId for
     * the lookup to hit. A matching batch becomes QY for extracting or SE for transferring and
     * takes the process's current data count as its processed rows.
     */
    private void applyProcessInfo() {
        List<ProcessInfo> processInfos = controller.getSymmetricEngine().getStatisticManager().getProcessInfos();
        Map<String, ProcessInfo> processInfoByBatch = new HashMap<>();
        for (ProcessInfo info : processInfos) {
            if (info.getCurrentBatchId() != 0 && (info.getStatus() == ProcessStatus.EXTRACTING
                    || info.getStatus() == ProcessStatus.TRANSFERRING)) {
                processInfoByBatch.put(info.getTargetNodeId() + "-" + info.getCurrentBatchId(), info);
            }
        }

        if (processInfoByBatch.size() > 0) {
            for (OutgoingBatch batch : cachedBatches) {
                ProcessInfo info = processInfoByBatch.get(batch.getNodeBatchId());
                if (info != null) {
                    batch.setStatus(info.getStatus() == ProcessStatus.EXTRACTING ? Status.QY : Status.SE);
                    batch.setProcessedRowCount(info.getCurrentDataCount());
                }
            }
        }
    }

    @Override
    public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
        return null;
    }

    @Override
    public void onBackgroundUIRefresh(Object backgroundData) {
        if (!updatingSelection) {
            if (autoRefresh) {
                refreshBatches(false);
            } else {
                applyProcessInfo();
            }
        }
        
    }

    @Override
    public void onUIError(Throwable ex) {
    }

    @Override
    public void onComponentEvent(ClickEvent<MenuItem> event) {
        handleMenuAction(event);
    }
    
    /**
     * Applies remote status messages to the tracked batch objects of one round. currentBatch is
     * overwritten on each message, so the subclass can see which batch the last message matched.
     */
    class RemoteStatusHandler implements BatchStatusListener {

        protected Map<String, OutgoingBatch> batchesById = new HashMap<>();
        protected Map<String, List<OutgoingBatch>> batchesByNodeChannel = new HashMap<>();
        protected OutgoingBatch currentBatch;
        
        RemoteStatusHandler(Map<String, OutgoingBatch> batchesById, Map<String, List<OutgoingBatch>> batchesByNodeChannel) {
            // The constructor shares the maps built by trackBatchStatus, so updates land on the
            // same objects the grid shows.
            this.batchesById = batchesById;
            this.batchesByNodeChannel = batchesByNodeChannel;
        }
        
        @Override
        public void onMessage(final BatchStatus message) {
            // XX messages are dropped. Any other status name must be a Status constant, because it
            // is converted with valueOf. Messages for batches outside the tracked set leave
            // currentBatch null.
            if (!message.getStatus().equals(Status.XX.name())) {
                currentBatch = batchesById.get(message.getNodeBatchId());
                if (currentBatch != null) {
                    currentBatch.setProcessedRowCount(message.getProcessedRowCount());
                    currentBatch.setStatus(Status.valueOf(message.getStatus()));
                    
                    log.debug("Remote batch {} status {} with {} rows processed", message.getNodeBatchId(), 
                            message.getStatus(), message.getProcessedRowCount());

                    // Stored so the next fetch can re-apply this state to a newly fetched copy
                    // through applyActiveBatches.
                    activeBatches.put(currentBatch.getNodeBatchId(), currentBatch);
                    UI ui = getUI().orElse(null);
                    if (ui != null && ui.isAttached()) {
                        ui.access((Command & Serializable) () -> {
                            if (currentBatch != null) {
                                batchGrid.getDataProvider().refreshItem(currentBatch);
                            }
                        });
                    }
                }
            }
        }
    }
    
    /**
     * Adds loaded-status propagation right after each matched message. The plain handler leaves
     * that step to applyActiveBatches on a later fetch.
     */
    class PsRemoteStatusHandler extends RemoteStatusHandler {

        PsRemoteStatusHandler(Map<String, OutgoingBatch> batchesById,
                Map<String, List<OutgoingBatch>> batchesByNodeChannel) {
            super(batchesById, batchesByNodeChannel);
        }
        
        @Override
        public void onMessage(final BatchStatus message) {
            super.onMessage(message);
            
            // Propagation runs only when the message matched a tracked batch.
            if (currentBatch != null) {
                propagateLoadedStatus(batchesById, batchesByNodeChannel, currentBatch);
            }
        }
    }

}
