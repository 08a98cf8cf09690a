/*
 * Shows incoming batches in a multi-select grid that a maintainer can filter, inspect and act on.
 * Quick channel and status selects, a system-channel checkbox and advanced filter tags all feed
 * one list of filter criteria, activeFilters. refreshData turns that list into a fresh callback
 * data provider whose fetch and count callbacks go through fetchBatches and countBatches. Those
 * methods query the incoming batch service and cache the last page and count, so repeated or
 * unforced calls reuse them. syncBatchStatuses lays live process progress over the cached rows.
 * init must build the components before onRefresh, refreshData or the background refresh hooks
 * run.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.MainWindow;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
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
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.provider.QuerySortOrder;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.SerializableFunction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessType;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.FilterCriterion.FilterOption;
import org.norsator.symmetric.service.IDataLoaderService;
import org.norsator.symmetric.service.IIncomingBatchService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsator.symmetric.console.ui.common.AdvancedFilterWindow;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.DateRangeFilterField;
import com.norsator.symmetric.console.ui.common.FilterApplier;
import com.norsator.symmetric.console.ui.common.FilterCriterionPanel;
import com.norsator.symmetric.console.ui.common.FilterEditor;
import com.norsator.symmetric.console.ui.common.FilterRow;
import com.norsator.symmetric.console.ui.common.FilterTagLayout;
import com.norsator.symmetric.console.ui.common.IconPaths;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.PropertyFilterField;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.norsator.symmetric.console.ui.common.UnroutedLabelSelect;
import com.norsator.symmetric.console.ui.common.WorkerDialog;

@SuppressWarnings("serial")
public class IncomingBatchPanel extends PanelLayout implements BackgroundRefreshListener<Object>, FilterApplier,
    TitleKeyed, ConsoleView, ComponentEventListener<ClickEvent<MenuItem>> {

    final Logger logger = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 1L;

    /**
     * Upper bound for the Select All link: countBatches enables it only when the current count is
     * between 1 and this value.
     */
    protected final static int selectAllLimit = 10000;

    protected ISymmetricEngine symmetricEngine;
    /**
     * Doubles as the build guard for init: components are created only while this is still null.
     */
    protected Grid<IncomingBatch> batchGrid;
    protected boolean initialized = false;
    protected Select<String> channelSelect;
    protected Select<Object> statusSelect;
    protected Checkbox showSystemChannels;
    protected Span rowCountLabel;
    /**
     * Engine name recorded at the end of onRefresh; refreshChannelSelect keeps the chosen channel
     * only when the engine has not changed since then.
     */
    protected String lastEngineName;
    protected boolean refreshed = false;
    /**
     * While true, updateActionButtons and onBackgroundUIRefresh do nothing; it is raised around
     * bulk selection changes so the menu states are computed once at the end.
     */
    protected boolean suppressSelectionEvents;
    protected ChangeBatchMenuBar batchActions;
    /**
     * Node id to Node, filled by onRefresh when nodesNeedReload is set; the External Id column
     * reads it and falls back to the raw node id for nodes it lacks.
     */
    protected Map<String, Node> nodesById;

    protected HorizontalLayout toolbar;
    protected List<FilterTagLayout> filterTags;
    /**
     * The single list handed to the data provider as its filter. The quick controls add and remove
     * their own criteria in it, while applyFilters replaces it with the advanced filter list.
     */
    protected List<FilterCriterion> activeFilters;
    /**
     * Criterion owned by the channel select, kept so the same object can later be found and
     * removed from activeFilters.
     */
    protected FilterCriterion channelFilter;
    /**
     * Criterion owned by the status select; it holds the status names as an IN_LIST match.
     */
    protected FilterCriterion statusFilter;
    /**
     * NOT_IN_LIST criterion on the five system channel ids; it is present in activeFilters only
     * while the Show system channels box is unchecked.
     */
    protected FilterCriterion systemChannelFilter;
    /**
     * Used in place of a status criterion when the status select is set to IG; refreshData removes
     * it on every run and adds it back only for that choice.
     */
    protected final FilterCriterion ignoredBatchFilter =
        new FilterCriterion("ignored", true, FilterCriterion.FilterOption.EQUALS);

    protected Button clearFiltersButton;
    protected Button selectAllButton;
    protected UnroutedLabelSelect nodeIdFilter;
    protected PropertyFilterField channelIdFilter;

    /**
     * Last fetched page with its offset, limit, filters and sort, plus the last count, reused when
     * a refresh is not forced.
     */
    private List<IncomingBatch> cachedBatches;
    /**
     * Copy of the criteria used for the cached page, so later in-place edits of activeFilters
     * still count as a change.
     */
    private List<FilterCriterion> cachedCriteria;
    private String cachedSort;
    private int cachedLimit;
    private int cachedOffset;
    /**
     * Last count from the service; it changes only on a forced countBatches call and stays 0 until
     * the first one.
     */
    private int cachedCount;
    /**
     * Mirrors the Auto Refresh box. When true, the callbacks built by refreshData always query the
     * service, and background refreshes rebuild the data provider instead of only syncing
     * statuses.
     */
    private boolean autoRefresh = true;
    /**
     * True at start and after onExit. onRefresh then reloads the node map, and refreshData reloads
     * the advanced node and channel filter items; onRefresh clears it as its last step.
     */
    private boolean nodesNeedReload = true;

    /**
     * Builds no components; init does that.
     */
    public IncomingBatchPanel(final ConsoleController controller) {
        super(controller, null, "Browse incoming batches that are being loaded or have been loaded.");
    }

    @Override
    public void init() {
        // Everything below runs once; later init calls find batchGrid set and return without
        // change.
        if (batchGrid == null) {
            symmetricEngine = controller.getSymmetricEngine();
            toolbar = new HorizontalLayout();
            toolbar.getElement().setAttribute("theme", "spacing");

            Button refreshButton = ButtonFactory.createIconButton(IconPaths.REFRESH);
            refreshButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
                // Forces a service round trip for both the page and the count.
                refreshData(true);
            });
            toolbar.add(refreshButton);
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, refreshButton);

            // The refresh checkbox only affects this tab
            Checkbox autoRefreshBox = new Checkbox(controller.getMessage("Auto Refresh"));
            autoRefreshBox.setValue(true);
            // Unchecking makes later unforced fetches reuse the cached page and count;
            // refreshData(false) reinstalls the provider so its callbacks pick up the new setting.
            autoRefreshBox.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) e -> {
                autoRefresh = autoRefreshBox.getValue();
                refreshData(false);
            });
            toolbar.add(autoRefreshBox);
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, autoRefreshBox);

            clearFiltersButton = new Button("Clear Filters");
            clearFiltersButton.addClickListener((ComponentEventListener<ClickEvent<Button>>& Serializable) e -> {
                // Leaving advanced mode clears all tags and active filters and resets both quick
                // selects to <Any>.
                setAdvancedMode(false);
            });
            // Shown only in advanced mode; setAdvancedMode toggles it.
            clearFiltersButton.setVisible(false);
            toolbar.add(clearFiltersButton);
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, clearFiltersButton);

            channelSelect = new Select<>();
            channelSelect.setLabel(controller.getMessage("Channels"));
            channelSelect.setWidth("16em");
            // Items are filled later by refreshChannelSelect. Any value change, including the
            // resets in setAdvancedMode, forces a refresh.
            channelSelect.setEmptySelectionAllowed(false);
            channelSelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) e -> {
                refreshData(true);
            });
            toolbar.add(channelSelect);
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, channelSelect);

            // The two string choices come first, then every Status constant, which is why the
            // select is typed Object; refreshData tells them apart with equals.
            List<Object> statusList = new ArrayList<Object>();
            statusList.add("<Any>");
            statusList.add("<Not Ok>");
            for (Status status : Status.values()) {
                statusList.add(status);
            }
            statusSelect = new Select<>();
            statusSelect.setItems(statusList);
            statusSelect.setLabel(controller.getMessage("Status"));
            statusSelect.setWidth("16em");
            statusSelect.setEmptySelectionAllowed(false);
            // Set before the listener is added, so this default does not start a refresh during
            // init. In refreshData, <Not Ok> becomes an IN_LIST of every status name except OK.
            statusSelect.setValue("<Not Ok>");
            statusSelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<Object>, Object>> & Serializable) e -> {
                refreshData(true);
            });
            toolbar.add(statusSelect);
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, statusSelect);

            // Puts the Advanced Filter button on the toolbar right after the status select.
            createAdvancedFilters();

            Span separator = new Span();
            separator.setClassName("vrule");
            separator.setWidth(null);
            separator.setHeight("44px");
            toolbar.add(separator);
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, separator);

            // The menu is added only when at least one of its items is visible;
            // updateActionButtons later drives its item states from the selection.
            batchActions = new ChangeBatchMenuBar(controller, this, false, true, false, false);
            if (!batchActions.allItemsHidden()) {
                toolbar.add(batchActions);
            }
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, batchActions);

            // The expanding empty span pushes the controls that follow to the right edge of the
            // toolbar.
            toolbar.addAndExpand(new Span());

            showSystemChannels = new Checkbox(controller.getMessage("Show system channels"));
            // Default is based on console.web.hide.system.info parameter
            showSystemChannels.setValue(
                    !controller.getSymmetricEngine().getParameterService().is("console.web.hide.system.info"));
            showSystemChannels.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) e -> {
                // onRefresh with no parameters reloads the channel select and runs
                // refreshData(true), which adds or drops the system channel criterion to match the
                // box.
                this.onRefresh();

                // Load channel ids with or without sys, heartbeat, monitor, etc., depending on checkbox
                List<Object> channelIds = new ArrayList<Object>();
                for (String channel : ButtonFactory.toChannelIdList(
                        controller.getSymmetricEngine().getConfigurationService().getNodeChannels(false))) {
                    channelIds.add(channel);
                }
                // When unchecked, the five system channel ids are also left out of the advanced
                // channel filter's items.
                if (!e.getValue()) {
                    channelIds.remove("heartbeat");
                    channelIds.remove("config");
                    channelIds.remove("monitor");
                    channelIds.remove("dynamic");
                    channelIds.remove("system");
                }
                channelIdFilter.setItems(channelIds);
            });
            toolbar.add(showSystemChannels);
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, showSystemChannels);

            // Collects the optional columns registered below so the user can show or hide them.
            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            toolbar.add(columnVisibilityToggler);
            toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, columnVisibilityToggler);

            content.add(toolbar);

            // Building from the bean class creates one column per property, keyed by property
            // name. Columns replaced below reuse the same keys, so the getColumnByKey lookups and
            // the column order still find them.
            batchGrid = new Grid<IncomingBatch>(IncomingBatch.class);
            batchGrid.setSizeFull();
            batchGrid.setSelectionMode(Grid.SelectionMode.MULTI);
            batchGrid.setColumnReorderingAllowed(true);
            // A click on any cell makes that row the only selection. A click in the details column
            // also records a console event and opens the batch window for the row.
            batchGrid.addItemClickListener((ComponentEventListener<ItemClickEvent<IncomingBatch>>& Serializable) e -> {
                if (e != null && e.getItem() != null && e.getColumn() != null) {
                    IncomingBatch item = e.getItem();
                    batchGrid.deselectAll();
                    batchGrid.select(item);

                    if (e.getColumn().getKey().equals("details")) {
                        String currentNodeId = controller.getSymmetricEngine().getNodeId();
                        controller.getConsoleEventService().addEvent(new ConsoleEvent(
                                controller.getConsoleUser().getUserId(), "View incoming batch", currentNodeId,
                                item.getNodeId(), currentNodeId, item.getNodeBatchId()));

                        new BatchWindow<IncomingBatch>(controller, item).open();
                    }
                }
            });
            // Runs on each attach, because the selection column element must be in the page before
            // the script can find it.
            batchGrid.addAttachListener((ComponentEventListener<AttachEvent> & Serializable) e -> {
                // Freeze the selection checkbox column through javascript
                batchGrid.getElement().executeJs(
                        "this.querySelector('vaadin-grid-flow-selection-column').frozen = true");
            });
            // These bean columns are dropped; batchId is re-added just below as a text column
            // under the same key.
            batchGrid.removeColumnByKey("batchId");
            batchGrid.removeColumnByKey("fileCounts");
            batchGrid.removeColumnByKey("tableCounts");
            Grid.Column<IncomingBatch> column = batchGrid.addColumn(e -> {
                String id = String.valueOf(e.getBatchId());
                id.replace(",", "");
                return id;
            });
            // Frozen along with details and nodeId, so the identifying columns stay in view while
            // scrolling.
            column.setKey("batchId").setHeader(controller.getMessage("Batch Id")).setFrozen(true);

            batchGrid.removeColumnByKey("lastUpdatedTime");
            batchGrid.addColumn(e -> {
                // Dates go through ButtonFactory.formatDate instead of the bean's default
                // rendering.
                return ButtonFactory.formatDate(controller, e.getLastUpdatedTime(), true);
            }).setKey("lastUpdatedTime").setHeader(controller.getMessage("Last Updated"));

            batchGrid.removeColumnByKey("createTime");
            batchGrid.addColumn(e -> {
                return ButtonFactory.formatDate(controller, e.getCreateTime(), true);
            }).setKey("createTime").setHeader(controller.getMessage("Created"));

            // The details icon is red for ER batches and blue for all others; the cell part name
            // centers it, and the column is frozen and cannot be sorted.
            batchGrid.addColumn(new ComponentRenderer<>(
                    (SerializableFunction<IncomingBatch, Icon>) e -> {
                        Icon icon = new Icon(VaadinIcon.BAR_CHART);
                        if (e.getStatus() != Status.ER) {
                            icon.setColor("#1676F3");
                        } else {
                            icon.setColor("red");
                        }
                        icon.setClassName("mouse_pointer");
                        return icon;
                    })).setKey("details").setHeader("Details").setPartNameGenerator((SerializableFunction<IncomingBatch, String>) e -> {
                        return "align-center";
                    }).setWidth("80px").setSortable(false).setFrozen(true);

            batchGrid.removeColumnByKey("nodeId");
            batchGrid.addColumn(e -> {
                String nodeId = e.getNodeId();
                // Node id -1 marks an unrouted batch and is shown with the localized Unrouted
                // label.
                if (nodeId.equals("-1")) {
                    nodeId = controller.getMessage("Unrouted");
                }
                return nodeId;
            }).setKey("nodeId").setHeader(controller.getMessage("Node Id")).setFrozen(true);

            nodesById = new HashMap<>();
            column = batchGrid.addColumn(e -> {
                String externalId = "";
                String nodeId = e.getNodeId();
                // External id comes from nodesById. A node missing from the map shows its node id,
                // and unrouted batches show Unrouted.
                if (!nodeId.equals("-1")) {
                    Node node = nodesById.get(nodeId);
                    if (node != null) {
                        externalId = nodesById.get(nodeId).getExternalId();
                    }
                    else {
                        externalId = nodeId;
                    }
                }
                else {
                    externalId = controller.getMessage("Unrouted");
                }
                return externalId;
            });
            // Hidden by default and not sortable, because the value is computed here instead of
            // read from a batch property.
            columnVisibilityToggler.addColumn(
                    column.setKey("externalId").setHeader(controller.getMessage("External Id")).setSortable(false),
                    controller.getMessage("External Id")).setVisible(false);

            // Status cell rendering. OK gets a green check, plus an ignored note when something
            // was ignored. ER gets a red icon and text. LD with a nonzero row total gets a
            // progress bar. Any other status shows only its code.
            column = batchGrid.addColumn(new ComponentRenderer<Span, IncomingBatch>(e -> {
                Label label = new Label();
                if (e.getStatus() == Status.OK) {
                    Icon icon = new Icon(VaadinIcon.CHECK);
                    icon.setColor("green");
                    label.setLeftIcon(icon);
                    // A whole-batch ignore count takes precedence: the label shows (Ignored);
                    // otherwise a row ignore count of 3 shows (3 Ignored).
                    if (e.getIgnoreCount() > 0) {
                        label.setText("(Ignored)");
                    } else if (e.getIgnoreRowCount() > 0) {
                        label.setText("(" + e.getIgnoreRowCount() + " Ignored)");
                    }
                } else if (e.getStatus() == Status.ER) {
                    Icon icon = new Icon(VaadinIcon.CLOSE_CIRCLE_O);
                    icon.setColor("red");
                    label.setLeftIcon(icon);
                    label.setText(e.getStatus().toString());
                } else if ((e.getStatus() == Status.LD) && e.getDataRowCount() != 0) {
                    long processedRowCount = e.getProcessedRowCount();
                    double percent = processedRowCount / (double) e.getDataRowCount() * 100;

                    // Processed counts can reach or pass the row total. At 100 percent or more the
                    // cell shows only a green check, with no text.
                    if (percent >= 100) {
                        // At or over 100%, consider it done and show a green checkmark.
                        Icon icon = new Icon(VaadinIcon.CHECK);
                        icon.setColor("green");
                        label.setLeftIcon(icon);
                        return label;
                    }

                    ProgressBar progressBar = new ProgressBar();
                    progressBar.setValue(percent / 100);
                    return new Span(new HorizontalLayout(new Span(e.getStatus().toString() + ": " + (int) percent + "%"), progressBar));
                } else {
                    label.setText(e.getStatus().toString());
                }
                return label;
            })).setKey("batchStatus").setHeader(controller.getMessage("Status")).setSortable(false).setAutoWidth(true);

            // Row styling: IG status, any ignore count or an unrouted node gets the ignored style,
            // which wins over the marked style for error-flagged rows.
            batchGrid.setPartNameGenerator((SerializableFunction<IncomingBatch, String>) e -> {
                if(e.getStatus() == IncomingBatch.Status.IG || e.getIgnoreCount() > 0 || e.getNodeId().equals("-1")) {
                    return "v-grid-row-ignored";
                } else if(e.isErrorFlag()) {
                    return "v-grid-row-marked";
                } else {
                    return null;
                }
            });
            // Replaces the generated headers of bean columns with localized text.
            batchGrid.getColumnByKey("channelId").setHeader(controller.getMessage("Channel Id"));
            batchGrid.getColumnByKey("loadRowCount").setHeader(controller.getMessage("Rows"));
            batchGrid.getColumnByKey("summary").setHeader(controller.getMessage("Tables"));
            batchGrid.getColumnByKey("lastUpdatedHostName").setHeader(controller.getMessage("Last Updated on Host"));
            batchGrid.getColumnByKey("networkMillis").setHeader(controller.getMessage("Network Time (ms)"));
            batchGrid.getColumnByKey("filterMillis").setHeader(controller.getMessage("Filter Time (ms)"));
            batchGrid.getColumnByKey("loadMillis").setHeader(controller.getMessage("Database Load Time (ms)"));
            batchGrid.getColumnByKey("extractMillis").setHeader(controller.getMessage("Extract Time (ms)"));
            batchGrid.getColumnByKey("routerMillis").setHeader(controller.getMessage("Router Time (ms)"));
            batchGrid.getColumnByKey("byteCount").setHeader(controller.getMessage("Byte Count"));
            batchGrid.getColumnByKey("skipCount").setHeader(controller.getMessage("Skip Count"));
            batchGrid.getColumnByKey("failedRowNumber").setHeader(controller.getMessage("Failed Row Num"));
            batchGrid.getColumnByKey("fallbackUpdateCount").setHeader(controller.getMessage("Fallback Update Count"));
            batchGrid.getColumnByKey("ignoreCount").setHeader(controller.getMessage("Ignore Count"));
            batchGrid.getColumnByKey("fallbackInsertCount").setHeader(controller.getMessage("Fallback Insert Count"));
            batchGrid.getColumnByKey("missingDeleteCount").setHeader(controller.getMessage("Missing Delete Count"));
            batchGrid.getColumnByKey("ignoreRowCount").setHeader(controller.getMessage("Ignore Row Count"));

            // Columns that don't appear by default, but can be toggled by user
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("ignoreRowCount"), controller.getMessage("Ignore Row Count")).setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadInsertRowCount"), "Load Insert Row Count").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadUpdateRowCount"), "Load Update Row Count").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadDeleteRowCount"), "Load Delete Row Count").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("networkMillis"), controller.getMessage("Network Time (ms)")).setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("filterMillis"), controller.getMessage("Filter Time (ms)")).setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadMillis"), controller.getMessage("Database Load Time (ms)")).setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("routerMillis"), controller.getMessage("Router Time (ms)")).setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractMillis"), controller.getMessage("Extract Time (ms)")).setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("ignoreCount"), controller.getMessage("Ignore Count")).setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("byteCount"), controller.getMessage("Byte Count")).setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("skipCount"), controller.getMessage("Skip Count")).setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("failedRowNumber"), controller.getMessage("Failed Row Num")).setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("fallbackUpdateCount"), controller.getMessage("Fallback Update Count")).setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("fallbackInsertCount"), controller.getMessage("Fallback Insert Count")).setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("conflictWinCount"), controller.getMessage("Conflict Win Count")).setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("conflictLoseCount"), controller.getMessage("Conflict Lose Count")).setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("missingDeleteCount"), controller.getMessage("Missing Delete Count")).setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("lastUpdatedHostName"), controller.getMessage("Last Updated on Host")).setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("transformExtractMillis"), "Transform Extract Millis").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("transformLoadMillis"), "Transform Load Millis").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("commonFlag"), "Common Flag").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("createBy"), "Create By").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("sqlCode"), "Sql Code").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("sqlState"), "Sql State").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("sqlMessage"), "Sql Message").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("errorFlag"), "Error Flag").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("failedDataId"), "Failed Data Id").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("stagedLocation"), "Staged Location").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("dataRowCount"), "Data Row Count").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("dataInsertRowCount"), "Data Insert Row Count").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("dataUpdateRowCount"), "Data Update Row Count").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("dataDeleteRowCount"), "Data Delete Row Count").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractRowCount"), "Extract Row Count").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractInsertRowCount"), "Extract Insert Row Count").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractUpdateRowCount"), "Extract Update Row Count").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractDeleteRowCount"), "Extract Delete Row Count").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("otherRowCount"), "Other Row Count").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("reloadRowCount"), "Reload Row Count").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadId"), "Load Id").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadCount"), "Load Count").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("loadFlag"), "Load Flag").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("sentCount"), "Sent Count").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("retry"), "Retry").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("startTime"), "Start Time").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("failedLineNumber"), "Failed Line Number").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("extractCount"), "Extract Count").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("persistable"), "Persistable").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("nodeBatchId"), "Node Batch Id").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("tableExtractedCount"), "Table Extracted Count").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("tableLoadedCount"), "Table Loaded Count").setVisible(false);
            columnVisibilityToggler.addColumn(batchGrid.getColumnByKey("bulkLoaderFlag"), "Bulk Load Flag").setVisible(false);

            // Other tweaks
            batchGrid.getColumnByKey("summary").setWidth("180px");
            // The bean status column stays in the grid but hidden, because batchStatus renders the
            // status.
            batchGrid.getColumnByKey("status").setVisible(false);
            // Processed row count is shown only through the progress display in batchStatus.
            batchGrid.removeColumnByKey("processedRowCount");

            // Runs after every custom column is added, so those columns are resizable too.
            for (Grid.Column<IncomingBatch> col : batchGrid.getColumns()) {
                col.setResizable(true);
            }
            // details, batchId and nodeId lead the order, which keeps the three frozen columns
            // together at the left.
            batchGrid.setColumnOrder(Arrays.asList(
                    new Grid.Column[] { batchGrid.getColumnByKey("details"), batchGrid.getColumnByKey("batchId"),
                        batchGrid.getColumnByKey("nodeId"), batchGrid.getColumnByKey("channelId"),
                        batchGrid.getColumnByKey("batchStatus"), batchGrid.getColumnByKey("summary"),
                        batchGrid.getColumnByKey("loadRowCount"), batchGrid.getColumnByKey("lastUpdatedTime"),
                        batchGrid.getColumnByKey("createTime"), batchGrid.getColumnByKey("byteCount"),
                        batchGrid.getColumnByKey("commonFlag"), batchGrid.getColumnByKey("createBy"),
                        batchGrid.getColumnByKey("loadMillis"), batchGrid.getColumnByKey("dataDeleteRowCount"),
                        batchGrid.getColumnByKey("dataInsertRowCount"), batchGrid.getColumnByKey("dataRowCount"),
                        batchGrid.getColumnByKey("dataUpdateRowCount"), batchGrid.getColumnByKey("errorFlag"),
                        batchGrid.getColumnByKey("externalId"), batchGrid.getColumnByKey("extractCount"),
                        batchGrid.getColumnByKey("extractDeleteRowCount"),
                        batchGrid.getColumnByKey("extractInsertRowCount"), batchGrid.getColumnByKey("extractRowCount"),
                        batchGrid.getColumnByKey("extractMillis"), batchGrid.getColumnByKey("extractUpdateRowCount"),
                        batchGrid.getColumnByKey("failedDataId"), batchGrid.getColumnByKey("failedLineNumber"),
                        batchGrid.getColumnByKey("failedRowNumber"), batchGrid.getColumnByKey("fallbackInsertCount"),
                        batchGrid.getColumnByKey("fallbackUpdateCount"), batchGrid.getColumnByKey("conflictWinCount"),
                        batchGrid.getColumnByKey("conflictLoseCount"), batchGrid.getColumnByKey("filterMillis"),
                        batchGrid.getColumnByKey("ignoreCount"), batchGrid.getColumnByKey("ignoreRowCount"),
                        batchGrid.getColumnByKey("lastUpdatedHostName"), batchGrid.getColumnByKey("loadCount"),
                        batchGrid.getColumnByKey("loadDeleteRowCount"), batchGrid.getColumnByKey("loadFlag"),
                        batchGrid.getColumnByKey("loadId"), batchGrid.getColumnByKey("loadInsertRowCount"),
                        batchGrid.getColumnByKey("loadUpdateRowCount"), batchGrid.getColumnByKey("missingDeleteCount"),
                        batchGrid.getColumnByKey("networkMillis"), batchGrid.getColumnByKey("nodeBatchId"),
                        batchGrid.getColumnByKey("otherRowCount"), batchGrid.getColumnByKey("persistable"),
                        batchGrid.getColumnByKey("reloadRowCount"), batchGrid.getColumnByKey("retry"),
                        batchGrid.getColumnByKey("routerMillis"), batchGrid.getColumnByKey("sentCount"),
                        batchGrid.getColumnByKey("skipCount"), batchGrid.getColumnByKey("sqlCode"),
                        batchGrid.getColumnByKey("sqlMessage"), batchGrid.getColumnByKey("sqlState"),
                        batchGrid.getColumnByKey("stagedLocation"), batchGrid.getColumnByKey("startTime"),
                        batchGrid.getColumnByKey("status"), batchGrid.getColumnByKey("tableExtractedCount"),
                        batchGrid.getColumnByKey("tableLoadedCount"), batchGrid.getColumnByKey("transformExtractMillis"),
                        batchGrid.getColumnByKey("transformLoadMillis"), batchGrid.getColumnByKey("bulkLoaderFlag") }));

            // Every selection change recomputes the batch menu states, unless
            // suppressSelectionEvents is set.
            batchGrid.addSelectionListener((SelectionListener<Grid<IncomingBatch>, IncomingBatch> & Serializable) e -> {
                updateActionButtons();
            });

            // This first provider forces both the fetch and the count and carries no filter, so
            // the queries get a null criteria list until refreshData installs its own provider.
            CallbackDataProvider<IncomingBatch, List<FilterCriterion>> callbackDataProvider =
                    DataProvider.fromFilteringCallbacks((CallbackDataProvider.FetchCallback<IncomingBatch, List<FilterCriterion>> & Serializable) q -> {
                        return fetchBatches(q.getOffset(), q.getLimit(), q.getFilter().orElse(null), q.getSortOrders(), true).stream();
                    }, (CallbackDataProvider.CountCallback<IncomingBatch, List<FilterCriterion>> & Serializable) q -> {
                        return countBatches(q.getFilter().orElse(null), true);
                    });

            ConfigurableFilterDataProvider<IncomingBatch, Void, List<FilterCriterion>> dataProvider =
                    callbackDataProvider.withConfigurableFilter();
            // Created here, before any refreshData call, because refreshData edits this list in
            // place.
            activeFilters = new ArrayList<FilterCriterion>();
            batchGrid.setItems(dataProvider);
            content.addAndExpand(batchGrid);

            HorizontalLayout hlayout = new HorizontalLayout();
            content.add(hlayout);

            selectAllButton = ButtonFactory.createLinkButton(controller.getMessage("Select All"));
            hlayout.add(selectAllButton);
            selectAllButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
                // With the flag raised, the selection listener's call to updateActionButtons does
                // nothing; the states are recomputed once after selectAll.
                suppressSelectionEvents = true;
                ((AbstractGridMultiSelectionModel<IncomingBatch>) batchGrid.getSelectionModel()).selectAll();
                suppressSelectionEvents = false;
                updateActionButtons();
            });

            Button selectNoneLink = ButtonFactory.createLinkButton(controller.getMessage("Select None"));
            hlayout.add(selectNoneLink);
            selectNoneLink.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
                // deselectAll fires the selection listener, which updates the menu states.
                batchGrid.deselectAll();
            });

            hlayout.addAndExpand(new Span());
            hlayout.setWidth("99%");
            // updateRowsLabel rewrites this text whenever countBatches runs.
            rowCountLabel = new Span(controller.getMessage("Rows Returned") + ": " + 0);
            rowCountLabel.setSizeUndefined();
            hlayout.add(rowCountLabel);
        }
    }

    @Override
    public String getTitleKey() {
        return "Incoming Batches";
    }

    /**
     * Turns the quick controls into criteria in activeFilters and keeps any advanced criteria
     * already there. It then installs a new data provider, puts back the previous selection and,
     * when nodesNeedReload is set, reloads the advanced filter items. forceRefresh, or
     * autoRefresh, decides whether the new callbacks bypass the cached page and count.
     */
    protected void refreshData(boolean forceRefresh) {
        ISymmetricEngine engine = controller.getSymmetricEngine();

        // Selected channels
        String selectedChannel = channelSelect.getValue();
        List<String> selectedChannels = new ArrayList<String>();
        // A new channel criterion replaces the old one only when the chosen channel differs from
        // the value it holds; <Any> removes it entirely.
        if (!"<Any>".equals(selectedChannel)) {
            selectedChannels.add(selectedChannel);
            // Only create a new criterion if it changed
            if (channelFilter == null || channelFilter.getValues() == null ||
                    channelFilter.getValues().get(0) == null ||
                    !channelFilter.getValues().get(0).equals(selectedChannel)) {
                activeFilters.remove(channelFilter);
                channelFilter = new FilterCriterion("channelId", selectedChannel, FilterOption.EQUALS);
                activeFilters.add(channelFilter);
            }
        } else {
            activeFilters.remove(channelFilter);
            channelFilter = null;
        }

        // Selected status
        activeFilters.remove(ignoredBatchFilter);
        Object selectedStatus = statusSelect.getValue();
        List<Object> selectedStatuses = new ArrayList<Object>();
        // <Not Ok> yields every status name except OK, and a single status yields just its name.
        // <Any> and IG add no status criterion; IG adds ignoredBatchFilter instead.
        if (!"<Any>".equals(selectedStatus) && !Status.IG.equals(selectedStatus)) {
            if ("<Not Ok>".equals(selectedStatus)) {
                for (Status status : Status.values()) {
                    if (!status.equals(Status.OK)) {
                        selectedStatuses.add(status.toString());
                    }
                }
            } else {
                selectedStatuses.add(selectedStatus.toString());
            }

            // Only create a new criterion if it changed
            if (statusFilter == null || !statusFilter.getValues().equals(selectedStatuses)) {
                activeFilters.remove(statusFilter);
                statusFilter = new FilterCriterion("status", selectedStatuses, FilterOption.IN_LIST);
                activeFilters.add(statusFilter);
            }
        } else {
            activeFilters.remove(statusFilter);
            statusFilter = null;
            if (Status.IG.equals(selectedStatus)) {
                activeFilters.add(ignoredBatchFilter);
            }
        }

        // System channel filter
        if (!showSystemChannels.getValue()) {
            // Only create a new criterion if it changed
            if (systemChannelFilter == null) {
                List<Object> systemChannelIds = new ArrayList<Object>();
                systemChannelIds.add("heartbeat");
                systemChannelIds.add("config");
                systemChannelIds.add("monitor");
                systemChannelIds.add("dynamic");
                systemChannelIds.add("system");
                systemChannelFilter = new FilterCriterion("channelId", systemChannelIds, FilterOption.NOT_IN_LIST);
            }
            if (!activeFilters.contains(systemChannelFilter)) {
                activeFilters.add(systemChannelFilter);
            }
        } else {
            activeFilters.remove(systemChannelFilter);
            systemChannelFilter = null;
        }

        // Copied before the new provider is installed so the same batches can be selected again
        // afterwards.
        List<IncomingBatch> selectedBatches = batchGrid.getSelectedItems().stream().collect(Collectors.toList());

        // Load up the data using filters
        this.symmetricEngine = engine;
        CallbackDataProvider<IncomingBatch, List<FilterCriterion>> callbackDataProvider =
                DataProvider.fromFilteringCallbacks((CallbackDataProvider.FetchCallback<IncomingBatch, List<FilterCriterion>> & Serializable) q -> {
                    // forceRefresh || autoRefresh is fixed when the callbacks are built. With both
                    // false, fetches for the same page, filters and sort return the cached list,
                    // and the count stays cached.
                    return fetchBatches(q.getOffset(), q.getLimit(), q.getFilter().orElse(null), q.getSortOrders(), forceRefresh || autoRefresh).stream();
                }, (CallbackDataProvider.CountCallback<IncomingBatch, List<FilterCriterion>> & Serializable) q -> {
                    return countBatches(q.getFilter().orElse(null), forceRefresh || autoRefresh);
                });

        ConfigurableFilterDataProvider<IncomingBatch, Void, List<FilterCriterion>> dataProvider =
                callbackDataProvider.withConfigurableFilter();
        // The provider keeps a reference to activeFilters itself, so later in-place edits take
        // effect on its next query.
        dataProvider.setFilter(activeFilters);
        batchGrid.setItems(dataProvider);

        // Restore selections
        int batchCount = selectedBatches.size();
        if (batchCount > 0) {
            suppressSelectionEvents = true;
            for (int i = 0; i < batchCount; i++) {
                if (i == batchCount - 1) {
                    suppressSelectionEvents = false;
                }
                batchGrid.select(selectedBatches.get(i));
            }
        }

        // Node ids
        if (nodesNeedReload) {
            List<Object> nodeIds = new ArrayList<>();
            for (Node node : controller.getSymmetricEngine().getNodeService().findAllNodes(true)) {
                nodeIds.add(node.getNodeId());
            }
            // Special case for unrouted batches
            nodeIds.add("-1");
            nodeIdFilter.setItems(nodeIds);

            // Channel ids
            List<Object> channelIds = new ArrayList<Object>();
            for (String channel : ButtonFactory.toChannelIdList(
                    controller.getSymmetricEngine().getConfigurationService().getNodeChannels(false))) {
                channelIds.add(channel);
            }
            // When console.web.hide.system.info is set, these five channel ids are left out of the
            // advanced channel filter's items.
            if (controller.getSymmetricEngine().getParameterService().is("console.web.hide.system.info")) {
                channelIds.remove("heartbeat");
                channelIds.remove("config");
                channelIds.remove("monitor");
                channelIds.remove("dynamic");
                channelIds.remove("system");
            }
            channelIdFilter.setItems(channelIds);
        }
    }

    /**
     * Returns the page at offset and limit for the given criteria and sort, calling the service
     * only when forced or when any of these differ from the cached call. Only the first sort order
     * is used. For example, a channelId ascending sort becomes the key "channelId ASCENDING" and
     * is passed to the service as that property and direction.
     */
    private List<IncomingBatch> fetchBatches(int offset, int limit, List<FilterCriterion> criteria, List<QuerySortOrder> sortOrders, boolean forceRefresh) {
        // This is meant to help prevent multiple calls for the same data
        String sort = sortOrders.isEmpty() ? null : sortOrders.get(0).getSorted() + " " + sortOrders.get(0).getDirection();
        if (forceRefresh || cachedBatches == null || limit != cachedLimit || offset != cachedOffset
                || !Objects.equals(criteria, cachedCriteria) || !Objects.equals(sort, cachedSort)) {
            cachedLimit = limit;
            cachedOffset = offset;
            // Stored as a copy so edits to the caller's list are seen as a change on the next
            // call.
            cachedCriteria = criteria == null ? null : new ArrayList<FilterCriterion>(criteria);
            cachedSort = sort;
            if (!sortOrders.isEmpty()) {
                QuerySortOrder queryOrder = sortOrders.get(0);
                cachedBatches = controller.getSymmetricEngine().getIncomingBatchService().listIncomingBatchesWithLimit(
                        offset, limit, criteria, queryOrder.getSorted(), queryOrder.getDirection().toString());
            } else {
                cachedBatches = controller.getSymmetricEngine().getIncomingBatchService().listIncomingBatchesWithLimit(
                        offset, limit, criteria, null, null);
            }
            // Live process state is laid over freshly loaded rows only; a cache hit returns the
            // rows as last synced.
            syncBatchStatuses();
        }
        return cachedBatches;
    }

    /**
     * Queries the service only when forced; otherwise it returns the last count, which is 0 before
     * any forced call. Each call also refreshes the row label and the Select All link.
     */
    private int countBatches(List<FilterCriterion> criteria, boolean forceRefresh) {
        if (forceRefresh) {
            cachedCount = controller.getSymmetricEngine().getIncomingBatchService().countIncomingBatchesWithLimit(criteria);
        }
        updateRowsLabel();
        selectAllButton.setEnabled(cachedCount > 0 && cachedCount <= selectAllLimit);
        return cachedCount;
    }

    /**
     * Builds the sorted channel list with <Any> first and drops the system ids when they are
     * hidden. The select's items are replaced only if some entry in the new list is missing from
     * it.
     */
    protected void refreshChannelSelect() {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        List<String> channels =
                ButtonFactory.toChannelIdList(engine.getConfigurationService().getNodeChannels(false));
        Collections.sort(channels);
        List<String> channelList = new ArrayList<String>();
        channelList.add("<Any>");
        for (String channel : channels) {
            channelList.add(channel);
        }
        if (!showSystemChannels.getValue()) {
            channelList.remove("heartbeat");
            channelList.remove("config");
            channelList.remove("monitor");
            channelList.remove("dynamic");
            channelList.remove("system");
        }

        boolean isChanged = false;
        for (String channelId : channelList) {
            if (channelSelect.getItemPosition(channelId) == -1) {
                isChanged = true;
                break;
            }
        }

        if (isChanged) {
            String channelValue = channelSelect.getValue();
            channelSelect.setItems(channelList);
            // The old value is kept only when the engine is unchanged and the item count matches
            // the channel count plus <Any>. For example, with 6 channels and 7 items the value is
            // kept; otherwise the select resets to <Any>, and its listener runs a forced refresh.
            if (channels.size() == channelSelect.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())
                    .size() - 1 && lastEngineName != null && lastEngineName.equals(engine.getEngineName())) {
                channelSelect.setValue(channelValue);
            } else {
                channelSelect.setValue("<Any>");
            }
        }
    }

    /**
     * Finds the first string parameter starting with batchId and reads its second and third
     * colon-separated parts as bounds: batchId:100:105 gives [100, 105]. Non-numeric parts throw
     * NumberFormatException, and no such parameter gives null.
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

    @Override
    public void onRefresh(Object... params) {
        refreshed = true;
        if (nodesNeedReload) {
            List<Node> nodes = controller.getSymmetricEngine().getNodeService().findAllNodes(true);
            nodesById.clear();
            for (Node node : nodes) {
                nodesById.put(node.getNodeId(), node);
            }
        }
        refreshChannelSelect();
        String strLoadId = getParamValue("loadId", params);
        if (strLoadId != null) {
            List<FilterCriterion> filters = new ArrayList<FilterCriterion>();
            // A loadId parameter filters to that load, narrowed to one node when a nodeId=
            // parameter is also present.
            filters.add(new FilterCriterion("loadId", Long.parseLong(strLoadId), FilterOption.EQUALS));
            String nodeId = getParamValue("nodeId", params);
            if (nodeId != null) {
                filters.add(new FilterCriterion("nodeId", nodeId, FilterOption.EQUALS));
            }
            applyFilters(filters);
        } else if (hasErrorStatusParam(params)) {
            statusSelect.setValue(Status.ER);
        } else if (parseBatchIdRange(params) != null) {
            List<FilterCriterion> filters = new ArrayList<>();
            List<Object> batches = new ArrayList<>();
            List<Long> ids = parseBatchIdRange(params);
            // The range is inclusive; 100 to 103 puts 4 ids into one IN_LIST criterion.
            for (Long id = ids.get(0) ; id <= ids.get(1); id++) {
                batches.add(id);
            }
            filters.add(new FilterCriterion("batchId", batches, FilterOption.IN_LIST));
            applyFilters(filters);
        } else if (params != null && params.length > 0) {
            // Resets the quick controls so they add no criteria of their own; each setValue that
            // changes a value also starts a refresh through its listener.
            showSystemChannels.setValue(true);
            channelSelect.setValue("<Any>");
            statusSelect.setValue("<Any>");
            List<FilterCriterion> filters = new ArrayList<FilterCriterion>();
            // A first parameter such as fileSyncPending or fileSyncCompleted filters to the file
            // sync channels, updated at or after params[1]. Pending excludes OK and IG batches,
            // Completed keeps only them, and any other suffix adds no status criterion.
            if (params[0].toString().startsWith("fileSync")) {
                List<Object> fileSyncChannelList = controller.getSymmetricEngine().getConfigurationService().getFileSyncChannels()
                        .stream().map(c -> c.getChannelId()).collect(Collectors.toList());
                filters.add(new FilterCriterion("channelId", fileSyncChannelList, FilterOption.IN_LIST));
                filters.add(new FilterCriterion("lastUpdatedTime", params[1], FilterOption.GREATER_EQUAL));
                List<Object> statusList = new ArrayList<>();
                statusList.add(Status.OK.toString());
                statusList.add(Status.IG.toString());
                if (params[0].toString().endsWith("Pending")) {
                    filters.add(new FilterCriterion("status", statusList, FilterOption.NOT_IN_LIST));
                } else if (params[0].toString().endsWith("Completed")) {
                    filters.add(new FilterCriterion("status", statusList, FilterOption.IN_LIST));
                }
                applyFilters(filters);
            } else {
                // Parameter in the form nodeId-batchId
                int batchIdIndex = params[0].toString().lastIndexOf("-");
                if (batchIdIndex > 0) {
                    String nodeId = params[0].toString().substring(0,batchIdIndex );
                    String batchId = params[0].toString().substring(batchIdIndex+1);
                    filters.add(new FilterCriterion("nodeId", nodeId, FilterOption.EQUALS));
                    filters.add(new FilterCriterion("batchId", Long.parseLong(batchId), FilterOption.EQUALS));
                    applyFilters(filters);
                }
            }
        }
        refreshData(true);
        updateActionButtons();
        // Recorded after the refresh so the next refreshChannelSelect can tell whether the engine
        // changed.
        lastEngineName = controller.getSymmetricEngine().getEngineName();
        // Cleared last so the refreshData call above still reloads the node and channel filter
        // items.
        nodesNeedReload = false;
    }

    /**
     * Returns the text after key= in the first matching string parameter. The split keeps only the
     * piece between the first and second equals sign, so loadId=a=b gives a.
     */
    protected String getParamValue(String paramKey, Object[] params) {
        if (params != null) {
            for (Object object : params) {
                if (object instanceof String && ((String) object).startsWith(paramKey + "=")) {
                    return ((String) object).split("=")[1];
                }
            }
        }
        return null;
    }

    protected void updateActionButtons() {
        if (!suppressSelectionEvents) {
            Collection<IncomingBatch> selectedSet = batchGrid.getSelectedItems();
            boolean isEnabled = true;
            boolean canIgnore = true;
            boolean foundNonERBatch = false;
            boolean batchesSelected = false;
            boolean canIgnoreRow = false;
            for (IncomingBatch batch : selectedSet) {
                batchesSelected = true;
                if (batch == null || !batch.isErrorFlag()) {
                    isEnabled = false;
                    foundNonERBatch = true;
                }
                Status status = batch.getStatus();
                if (batch == null || status.equals(Status.OK) || status.equals(Status.IG)) {
                    canIgnore = false;
                }
                if (batch.isErrorFlag() && batch.getFailedLineNumber() > 0) {
                    canIgnoreRow = true;
                }
            }
            batchActions.updateItemStates(batchesSelected, foundNonERBatch, canIgnoreRow, canIgnore, isEnabled, false, false);
        }
    }

    /**
     * Matches only the Status.ER constant itself, by identity; a string such as "ER" does not
     * count.
     */
    protected boolean hasErrorStatusParam(Object[] statuses) {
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
        nodesNeedReload = true;
        return true;
    }

    /**
     * Maps node channels to their channel ids in the same order.
     */
    protected List<String> toChannelIds(List<NodeChannel> channels) {
        List<String> channelIds = new ArrayList<String>(channels.size());
        for (NodeChannel nodeChannel : channels) {
            channelIds.add(nodeChannel.getChannelId());
        }
        return channelIds;
    }

    @Override
    public void onComponentEvent(ClickEvent<MenuItem> componentEvent) {
        handleMenuAction(componentEvent);
    }

    /**
     * The action names compared below must match the menu item text exactly; an unmatched text
     * does nothing.
     */
    public void handleMenuAction(ClickEvent<MenuItem> event) {
        String action = event.getSource().getText();
        boolean tableUpdated = false;
        if (action.equals("Ignore Batch")) {
            // Returns false at once; the confirmed work refreshes the grid from its own doUI, not
            // through the tableUpdated path.
            tableUpdated = ignoreSelectedBatches();
        } else if (action.equals("Clear Batch")) {
            // Each selected batch is re-read from the service and deleted only if it is not OK.
            // One console event records the comma-separated ids and the node of the last batch
            // deleted.
            Set<IncomingBatch> set = batchGrid.getSelectedItems();
            IIncomingBatchService batchService = controller.getSymmetricEngine().getIncomingBatchService();
            String userId = controller.getConsoleUser().getUserId();
            Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
            StringBuilder batchIds = new StringBuilder();
            String targetNodeId = null;
            for (IncomingBatch batch : set) {
                if (batch != null) {
                    batch = batchService.findIncomingBatch(batch.getBatchId(), batch.getNodeId());
                    if (batch != null && batch.getStatus() != Status.OK) {
                        batchService.deleteIncomingBatch(batch);
                        targetNodeId = batch.getNodeId();
                        tableUpdated = true;
                        if (batchIds.length() > 0) {
                            batchIds.append(",");
                        }
                        batchIds.append(batch.getBatchId());
                    }
                }
            }
            controller.getConsoleEventService().addEvent(
                    new ConsoleEvent(userId, "Clear incoming batch", identity.getNodeId(), identity.getNodeId(),
                            targetNodeId, batchIds.toString()));
        } else if (action.equals("Clear Error")) {
            // Clears only the error flag on the grid's batch object and saves it; the status is
            // left as it was.
            for (IncomingBatch batch : batchGrid.getSelectedItems()) {
                if (batch != null && batch.isErrorFlag()) {
                    batch.setErrorFlag(false);
                    controller.getSymmetricEngine().getIncomingBatchService().updateIncomingBatch(batch);
                    tableUpdated = true;
                }
            }
        } else if (action.equals("Clear Staging")) {
            // Only error-flagged batches are looked up in incoming staging. The success message
            // needs at least one resource that reported it was deleted.
            Set<IncomingBatch> set = batchGrid.getSelectedItems();
            IStagingManager stagingManager = controller.getSymmetricEngine().getStagingManager();
            int clearedCount = 0;
            for (IncomingBatch batch : set) {
                if (batch != null && batch.isErrorFlag()) {
                    IStagedResource resource = stagingManager.find(
                            "incoming", batch.getStagedLocation(), batch.getBatchId());
                    if (resource != null) {
                        clearedCount += resource.delete() ? 1 : 0;
                    }
                }
            }
            notification(clearedCount > 0 ?
                    "Staging was cleared for the selected batches." :
                    "Unable to clear staging.  A selected batch may currently be processing.");
        } else if (action.equals("Clear Table Cache")) {
            // Acts on the target platform's cached table model and ignores the selection.
            controller.getSymmetricEngine().getSymmetricDialect().getTargetPlatform().resetCachedTableModel();
            notification("Table metadata cache was cleared.");
        } else if (action.equals("Ignore Row")) {
            ignoreSelectedRow();
        }

        // Set only by Clear Batch and Clear Error, which change stored batches; the grid is then
        // cleared of selection and re-queried.
        if (tableUpdated) {
            batchGrid.deselectAll();
            refreshData(true);
        }
    }

    /**
     * Asks for confirmation, then runs the ignore through a WorkerDialog: doWork updates the
     * batches and doUI clears the selection and refreshes.
     */
    protected boolean ignoreSelectedBatches() {
        String message = controller.getMessage("Warning: Data will be lost.\n"
                + "Ignoring a batch means the data it contains will be ignored\n"
                + "and the batch will be removed on the next purge.\n"
                + "This will cause future issues with synchronization.\n"
                + "Are you sure?");

        new ConfirmDialog(
                controller.getMessage("Confirm"),
                message,
                controller.getMessage("Ok"),
                (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) e -> {
                    WorkerDialog<Object> inProgressDialog = new WorkerDialog<>("Ignoring batches...", new WorkerDialog.Worker<Object>() {
                        @Override
                        public Object doWork() {
                            Set<IncomingBatch> set = batchGrid.getSelectedItems();
                            MainWindow mainWindow = (MainWindow) controller;
                            String engineName = controller.getSymmetricEngine().getEngineName();
                            int totalBatches = set.size();

                            // Progress is reported only when more than one batch is selected,
                            // starting at 0 and stepping once per batch, null entries included.
                            if (totalBatches > 1) {
                                mainWindow.updateIgnoredBatchesProgress(engineName, 0, totalBatches);
                            }

                            IIncomingBatchService batchService = controller.getSymmetricEngine().getIncomingBatchService();

                            String sourceNodeId = "";
                            StringBuilder batchIds = new StringBuilder();

                            int batchNumber = 0;
                            for (IncomingBatch batch : set) {

                                batchNumber++;

                                if (batch != null) {

                                    // Get the updated batch
                                    batch = batchService.findIncomingBatch(batch.getBatchId(), batch.getNodeId());

                                    if (batch != null && batch.getStatus() != Status.OK) {
                                        log.info("Ignoring incoming batch " + batch.getBatchId());
                                        // The batch becomes IG with its error flag cleared. Then
                                        // any process running this batch for the same node, other
                                        // than an initial load extract, is interrupted, and the
                                        // batch's node is sent a batchstop message for this batch
                                        // id.
                                        batch.setStatus(Status.IG);
                                        batch.setErrorFlag(false);
                                        batchService.updateIncomingBatch(batch);
                                        List<ProcessInfo> infos = controller.getSymmetricEngine().getStatisticManager().getProcessInfos();
                                        for (ProcessInfo info : infos) {
                                            if (info.getCurrentBatchId() == batch.getBatchId() &&
                                                    info.getTargetNodeId().equals(batch.getNodeId()) &&
                                                    !info.getProcessType().equals(ProcessType.INITIAL_LOAD_EXTRACT_JOB)) {
                                                log.info("Sending interrupt to " + info.getKey().toString());
                                                info.getThread().interrupt();
                                            }
                                        }

                                        controller.getRemoteStatusService().sendMessage(batch.getNodeId(), "batchstop " +
                                                batch.getBatchId());
                                        sourceNodeId = batch.getNodeId();
                                        if (batchIds.length() > 0) {
                                            batchIds.append(",");
                                        }
                                        batchIds.append(batch.getBatchId());
                                    }
                                }

                                if (totalBatches > 1) {
                                    mainWindow.updateIgnoredBatchesProgress(engineName, batchNumber, totalBatches);
                                }
                            }

                            // One console event covers the whole run, with every ignored id and
                            // the node of the last batch handled.
                            String userId = controller.getConsoleUser().getUserId();
                            Node identity = controller.getSymmetricEngine().getNodeService().findIdentity();
                            controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Ignore incoming batch",
                                    identity.getNodeId(), identity.getNodeId(), sourceNodeId, batchIds.toString()));
                            return null;
                        }
                        @Override
                        public void doUI(Object result) {
                            batchGrid.deselectAll();
                            refreshData(true);
                            updateActionButtons();
                        }
                    }, controller.getBackgroundRefresherService());
                    inProgressDialog.show();
                },
                controller.getMessage("Cancel"),
                (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) e -> {
                }).open();
        return false;
    }

    /**
     * After confirmation, each selected non-null batch is passed to the data loader's
     * ignoreCurrentDataInError with the arguments shown. doUI then refreshes the grid but keeps
     * the selection.
     */
    protected void ignoreSelectedRow() {
        IDataLoaderService dataLoaderService = controller.getSymmetricEngine().getDataLoaderService();
        String message = controller.getMessage("Are you sure you want to ignore a row?\n"
                + "This will cause data loss and could lead to further synchronization errors.");
        new ConfirmDialog(
                controller.getMessage("Confirm"),
                message,
                controller.getMessage("Ok"),
                (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) e -> {
                    WorkerDialog<Object> inProgressDialog = new WorkerDialog<>("Ignoring row...", new WorkerDialog.Worker<Object>() {
                        @Override
                        public Object doWork() {
                            for (IncomingBatch batch : batchGrid.getSelectedItems()) {
                                if (batch != null) {
                                    dataLoaderService.ignoreCurrentDataInError(batch, false, -1);
                                }
                            }
                            return null;
                        }
                        @Override
                        public void doUI(Object result) {
                            refreshData(true);
                        }
                    }, controller.getBackgroundRefresherService());
                    inProgressDialog.show();
                },
                controller.getMessage("Cancel"),
                (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) e -> {
                }).open();
    }

    /**
     * Builds the advanced filter editors once. Each Advanced Filter click opens a new window over
     * these same editors, seeded with the current tags' criteria; the window reports its result
     * back through applyFilters.
     */
    protected void createAdvancedFilters() {
        List<FilterEditor> filters = new ArrayList<FilterEditor>();
        filterTags = new ArrayList<FilterTagLayout>();

        // Its items, the node ids plus -1, are loaded by refreshData when nodesNeedReload is set.
        nodeIdFilter = new UnroutedLabelSelect("nodeId");
        filters.add(nodeIdFilter);

        FilterRow batchFilter = new FilterRow("batchId", true);
        filters.add(batchFilter);

        List<Object> statusValues = new ArrayList<>();
        for (Status status : Status.values()) {
            statusValues.add(status.toString());
        }
        FilterCriterionPanel statusLayout = new FilterCriterionPanel("status", statusValues);
        filters.add(statusLayout);

        // Its channel items are set by refreshData and by the Show system channels listener.
        channelIdFilter = new PropertyFilterField("channelId");
        filters.add(channelIdFilter);

        DateRangeFilterField createFilter = new DateRangeFilterField(controller, "createTime");
        filters.add(createFilter);

        // Passed to the window as dynamic filters instead of the fixed editor list.
        List<FilterEditor> additionalFilters = new ArrayList<FilterEditor>();
        DateRangeFilterField lastUpdatedFilter = new DateRangeFilterField(controller, "lastUpdatedTime");
        additionalFilters.add(lastUpdatedFilter);

        Button advancedButton = new Button("Advanced Filter", (ComponentEventListener<ClickEvent<Button>>& Serializable) e -> {
            AdvancedFilterWindow window = new AdvancedFilterWindow(controller, filters, this);
            window.createDynamicFilters(additionalFilters);
            applyFilterTags(window);

            // Let the status layout toggle the window's shortcut listener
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
        } else {
            activeFilters = filters;

            // Clear existing tags
            for (FilterTagLayout tag : filterTags) {
                toolbar.remove(tag);
            }
            filterTags.clear();

            // Hides the quick selects and resets them to <Any>, and its forced refresh may add the
            // system channel criterion to this same list.
            setAdvancedMode(true);

            if (systemChannelFilter != null) {
                // Don't include system channel filter for display
                filters.remove(systemChannelFilter);
            }

            // Build the tag layouts
            for (final FilterCriterion filter : filters) {
                FilterTagLayout tagLayout = new FilterTagLayout(controller, filter);
                // Closing a tag removes its criterion from activeFilters and refreshes. Closing
                // the last tag leaves advanced mode, which also clears any remaining active
                // criteria.
                tagLayout.addButtonClickListerner((ComponentEventListener<ClickEvent<Button>>& Serializable) e -> {
                    toolbar.remove(tagLayout);
                    filterTags.remove(tagLayout);
                    activeFilters.remove(filter);
                    @SuppressWarnings("unchecked")
                    ConfigurableFilterDataProvider<IncomingBatch, Void, List<FilterCriterion>> dataProvider =
                        (ConfigurableFilterDataProvider<IncomingBatch, Void, List<FilterCriterion>>) batchGrid.getDataProvider();
                    dataProvider.setFilter(activeFilters);
                    batchGrid.setItems(dataProvider);
                    refreshData(true);
                    if (filterTags.isEmpty()) {
                        setAdvancedMode(false);
                    }
                });

                // Tags go after the refresh button and the Auto Refresh box, ahead of Clear
                // Filters. The first tag lands at index 2 and the second at 3.
                toolbar.addComponentAtIndex(2 + filterTags.size(), tagLayout);
                filterTags.add(tagLayout);
            }

            // Not forced, so the query runs only if autoRefresh is on or the page, criteria or
            // sort differ from the cache.
            refreshData(false);
        }
    }

    private void updateRowsLabel() {
        // With batch.screen.max.to.select at 1000 and a count of 1000, the label shows Limited To
        // 1000 Rows Returned; a limit of 0 or less always shows the plain count.
        int maxToSelect =
                controller.getSymmetricEngine().getParameterService().getInt("batch.screen.max.to.select");
        if (maxToSelect > 0 && cachedCount >= maxToSelect) {
            rowCountLabel.setText(controller.getMessage("Limited To") + " " + cachedCount + " " + controller.getMessage("Rows Returned"));
        } else {
            rowCountLabel.setText(controller.getMessage("Rows Returned") + ": " + cachedCount);
        }
    }

    /**
     * Quick selects are hidden in advanced mode and reset to <Any> in both modes. Leaving advanced
     * mode also removes all tags and clears activeFilters before the forced refresh rebuilds the
     * quick-control criteria.
     */
    protected void setAdvancedMode(boolean isAdvanced) {
        channelSelect.setVisible(!isAdvanced);
        channelSelect.setValue("<Any>");
        statusSelect.setVisible(!isAdvanced);
        statusSelect.setValue("<Any>");
        clearFiltersButton.setVisible(isAdvanced);
        if (!isAdvanced) {
            for (FilterTagLayout tag : filterTags) {
                toolbar.remove(tag);
            }
            filterTags.clear();
            activeFilters.clear();
        }
        refreshData(true);
    }

    /**
     * Seeds a newly opened advanced window with the criterion behind each current tag.
     */
    protected void applyFilterTags(AdvancedFilterWindow window) {
        for (FilterTagLayout tag : filterTags) {
            window.applyFilter(tag.getFilterCriterion());
        }
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_incoming_batches";
    }

    /**
     * Overlays live progress on cached rows. Processes are indexed by current batch id when they
     * are loading, or transferring with no end time yet. A cached batch in SE or LD with a
     * matching process takes that process's data count and its mapped status, such as PROCESSING
     * becoming LD. Only the cached objects change; nothing is written back.
     */
    protected void syncBatchStatuses() {
        List<ProcessInfo> processInfos = controller.getSymmetricEngine().getStatisticManager().getProcessInfos();
        Map<Long, ProcessInfo> processInfoByBatch = new HashMap<Long, ProcessInfo>();
        for (ProcessInfo info : processInfos) {
            if (info.getCurrentBatchId() != 0
                    && ((info.getProcessType() == ProcessType.PULL_JOB_LOAD ||
                            info.getProcessType() == ProcessType.PUSH_HANDLER_LOAD)
                            || ((info.getProcessType() == ProcessType.PULL_JOB_TRANSFER ||
                                    info.getProcessType() == ProcessType.PUSH_JOB_TRANSFER)
                                    && info.getEndTime() == null))) {
                // Keyed by batch id alone, so when two processes report the same id the one listed
                // later replaces the earlier.
                processInfoByBatch.put(info.getCurrentBatchId(), info);
            }
        }

        for (IncomingBatch batch : cachedBatches) {
            ProcessInfo info = processInfoByBatch.get(batch.getBatchId());
            if (info != null && (batch.getStatus() == Status.SE || batch.getStatus() == Status.LD)) {
                batch.setProcessedRowCount(info.getCurrentDataCount());
                // The valueOf of name round trip returns the same Status constant that
                // toBatchStatus produced.
                batch.setStatus(Status.valueOf(toBatchStatus(info.getStatus()).name()));
            }
        }
    }

    /**
     * Groups process states into batch states: the five active states map to LD, and any state not
     * listed maps to XX.
     */
    private Status toBatchStatus(ProcessInfo.ProcessStatus status) {
        switch (status) {
            case NEW:
                return Status.NE;
            case PROCESSING:
            case TRANSFERRING:
            case LOADING:
            case ACKING:
            case QUERYING:
                return Status.LD;
            case ERROR:
                return Status.ER;
            case OK:
                return Status.OK;
            default:
                return Status.XX;
        }
    }

    @Override
    public Object onBackgroundDataRefresh(ISymmetricEngine engine) {
        return null;
    }

    @Override
    public void onBackgroundUIRefresh(Object backgroundData) {
        if (!suppressSelectionEvents) {
            if (autoRefresh) {
                refreshData(false);
            } else {
                syncBatchStatuses();
            }
        }
    }

    @Override
    public void onUIError(Throwable ex) {
    }

}
