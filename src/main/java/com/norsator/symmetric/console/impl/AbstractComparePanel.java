/*
 * Builds a console panel for data compares: a toolbar with refresh, compare, resubmit and cancel
 * controls sits above a multi-select grid of compare statuses. These live inside a tabbed panel
 * whose first tab holds the grid and whose later tabs show per-compare table details. Refresh has
 * two halves: onBackgroundDataRefresh loads statuses or hands off to the selected detail view, and
 * onBackgroundUIRefresh applies that result; onRefresh runs both in turn on the calling thread.
 * Subclasses supply the status queries, extra columns, grid tweaks and detail views through the
 * abstract hooks that init calls. The pendingCancels set is shared by the cancel handler, the
 * progress renderer and the button-state logic. init must run before any refresh, because the
 * refresh paths read the grid, checkboxes and tab panel that it creates.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.CompareStatus;
import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.IconPaths;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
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
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.TabSheet.EnhancedTab;
import org.norsator.vaadin.ui.common.TabbedApplicationPanel;

/**
 * Implements the item-click listener interface so that init can register the panel itself on the
 * grid, next to the lambda click listener.
 */
abstract public class AbstractComparePanel extends PanelLayout implements BackgroundRefreshListener<Object>, TitleKeyed, ConsoleView, ComponentEventListener<ItemClickEvent<CompareStatus>> {

    private static final long serialVersionUID = 1L;
    /**
     * Stays null until init runs, and init uses that null as its build-once flag.
     */
    protected Grid<CompareStatus> compareGrid;
    protected Checkbox activeOnlyCheckbox;
    protected Checkbox autoRefreshCheckbox;
    /**
     * Tab 0 is the main grid tab; every later tab is a closeable detail view titled "Compare ID
     * n", and that title doubles as its lookup key.
     */
    protected TabbedApplicationPanel tabPanel;
    /**
     * Names the engine the open detail tabs belong to; it is null until the first background
     * refresh, which then closes every detail tab.
     */
    protected String engineName;
    /**
     * Holds statuses cancelled from this panel before the store reports them cancelled. HashSet
     * lookups use CompareStatus equals and hashCode, so that decides whether a reloaded row
     * matches an entry.
     */
    protected Set<CompareStatus> pendingCancels = new HashSet<CompareStatus>();
    

    public AbstractComparePanel(final ConsoleController controller, final String description) {
        super(controller, null, description);
    }

    @Override
    public void init() {
        // A second call to init leaves the existing components untouched.
        if (compareGrid == null) {                        
            HorizontalLayout infoLayout = createInfoLayout();            
            // A subclass may return null to leave out the info row.
            if (infoLayout!=null) {
                content.addAndExpand(infoLayout);
            }

            HorizontalLayout searchPanel = new HorizontalLayout();
            searchPanel.setSpacing(true);
            Button refreshNow = ButtonFactory.createIconButton(IconPaths.REFRESH);
            refreshNow.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> onRefreshClicked(e));
            searchPanel.add(refreshNow);
            Button compareButton = new Button("Compare Data...");
            compareButton.getStyle().set("margin", "4px 16px");
            compareButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)e -> onCompareClicked(e));
            // The compare button is enabled only with both a valid license and write privilege. A
            // licensed user without write privilege gets a disabled button and no warning text.
            boolean validLicense = controller.getLicenseService().isLicensed();
            if(validLicense && controller.getConsoleUser().hasPrivilegeWrite("Compare Data")) {
                compareButton.setEnabled(true);
            } else {
                compareButton.setEnabled(false);
                if(!validLicense) 
                {
                    Span warningSpan = new Span();
                    warningSpan.setSizeUndefined();
                    warningSpan.setText("This feature is not enabled in your license key."
                        + "  Please contact sales@vendor.example for assistance.");
                    
                    warningSpan.setClassName("v-label-marked");
                    searchPanel.add(warningSpan);
                }
            }
            // Visibility depends on read privilege, while enabling depends on write privilege, so
            // a user with write but not read sees no button.
            if(controller.getConsoleUser().hasPrivilegeRead("Compare Data"))
                searchPanel.add(compareButton);
            
            Span separator = new Span();
            separator.setClassName("vrule");
            separator.setWidth(null);
            searchPanel.add(separator);

            Button resubmitButton = new Button("Resubmit");
            // Resubmit and Cancel start disabled and are only enabled by updateButtonStates once
            // rows are selected.
            resubmitButton.setEnabled(false);
            resubmitButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)e -> onResubmitClicked(e));
            if(controller.getConsoleUser().hasPrivilegeRead("Compare Data"))
                searchPanel.add(resubmitButton);
            Button cancelButton = new Button(message("Cancel"));
            cancelButton.setEnabled(false);
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)e -> onCancelClicked(e));

            // The Cancel button is shown on read privilege for "Cancel", but updateButtonStates
            // enables it only on write privilege for "Cancel".
            if(controller.getConsoleUser().hasPrivilegeRead("Cancel"))
                searchPanel.add(cancelButton);
            // The empty expanding span takes up the free width, which pushes the two checkboxes to
            // the right end of the toolbar.
            searchPanel.addAndExpand(new Span());
            activeOnlyCheckbox = new Checkbox("Active Only");
            // The listener is attached before setValue; any later toggle calls onRefresh, which
            // reloads the grid with the other status query.
            activeOnlyCheckbox.addValueChangeListener((HasValue.ValueChangeListener<ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable)e -> onActiveOnlyChanged(e));
            activeOnlyCheckbox.setValue(false);

            searchPanel.add(activeOnlyCheckbox);
            searchPanel.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, activeOnlyCheckbox);

            autoRefreshCheckbox = new Checkbox(controller.getMessage("Auto Refresh"));
            // Auto Refresh starts checked, so background refreshes reload the grid from the start.
            autoRefreshCheckbox.setValue(true);
            searchPanel.add(autoRefreshCheckbox);
            searchPanel.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, autoRefreshCheckbox);

            // The class-based Grid constructor creates a column for each CompareStatus bean
            // property. The property columns removed further down, and the "createTime" column
            // used for sorting, come from that.
            compareGrid = new Grid<>(CompareStatus.class);
            // A plain click replaces the whole selection with the clicked row.
            compareGrid.addItemClickListener((ComponentEventListener<ItemClickEvent<CompareStatus>> & Serializable)e-> onGridItemClick(e));                     
            Column<CompareStatus> idColumn = compareGrid.addColumn((ValueProvider<CompareStatus, Object> & Serializable)c->compareIdValue(c));
            idColumn.setKey("id");
            idColumn.setHeader("Compare Id");            
            Column<CompareStatus> sourceNodeColumn = compareGrid.addColumn((ValueProvider<CompareStatus, Object> & Serializable)c->sourceNodeValue(c));
            sourceNodeColumn.setKey("sourceNode");
            sourceNodeColumn.setHeader("Source Node");
            Column<CompareStatus> tablesColumn= compareGrid.addColumn((ValueProvider<CompareStatus, Object> & Serializable)c->tablesValue(c));
            tablesColumn.setKey("tables");
            tablesColumn.setHeader("Tables");
            // The progress cell is a component per row, built by buildStatusComponent, which shows
            // an icon or a progress bar depending on state.
            compareGrid.addColumn(new ComponentRenderer<>((SerializableFunction<CompareStatus, Span> & Serializable) c -> progressComponent(c))).setHeader("Progress").setKey("progress").setPartNameGenerator((SerializableFunction<CompareStatus, String> & Serializable)c -> progressPartName(c));                                    
            Column<CompareStatus> durationColumn = compareGrid.addColumn((ValueProvider<CompareStatus, Object> & Serializable)c->durationValue(c));
            durationColumn.setKey("duration");
            durationColumn.setHeader("Duration");
            Column<CompareStatus> detailsColumn = compareGrid.addColumn(new ComponentRenderer<>((SerializableFunction<CompareStatus, Icon> & Serializable) c -> detailsIcon(c)));
            detailsColumn.setKey("details");
            detailsColumn.setHeader("Details").setPartNameGenerator((SerializableFunction<CompareStatus, String> & Serializable)object -> detailsPartName(object));
            
            compareGrid.setSizeFull();
            // MULTI mode lets Cancel and Resubmit act on several rows, but a row click resets the
            // selection to that single row.
            compareGrid.setSelectionMode(SelectionMode.MULTI);
            compareGrid.getColumnByKey("details").setWidth("80px");      
            
            // addColumns runs before the removals and the resizable loop, so subclass columns are
            // also made resizable. configureGrid runs after, so it sees the final column set.
            addColumns();
            
            // These keys are auto-created bean property columns; Vaadin raises an error when a key
            // is absent, so CompareStatus must expose all of them.
            compareGrid.removeColumnByKey("completed");
            compareGrid.removeColumnByKey("cancelled");
            compareGrid.removeColumnByKey("lastUpdateTime");
            compareGrid.removeColumnByKey("endTime");
            compareGrid.removeColumnByKey("errorFlag");
            compareGrid.removeColumnByKey("tablesCompared");
            compareGrid.removeColumnByKey("tablesRequested");
            compareGrid.removeColumnByKey("lastUpdateBy");
            for (Column<CompareStatus> column : compareGrid.getColumns()) {
                column.setResizable(true);
            }            
            
            configureGrid();
            
            // This second click listener routes to handleItemClick, which additionally opens the
            // details tab when the click lands in the "details" column.
            compareGrid.addItemClickListener(this);
            List<GridSortOrder<CompareStatus>> sortOrderList = new ArrayList<GridSortOrder<CompareStatus>>();
            // Sorting with an empty order list leaves the grid unsorted until applyRefreshData
            // applies the createTime sort.
            compareGrid.sort(sortOrderList);
            compareGrid.setPartNameGenerator((SerializableFunction<CompareStatus, String> & Serializable)status -> rowPartName(status));            
            // Button states are recomputed on every selection change, including selection changes
            // made by refreshes and clicks.
            compareGrid.addSelectionListener((SelectionListener & Serializable)e -> updateButtonStates(cancelButton, resubmitButton, e));
            VerticalLayout loadsLayout = new VerticalLayout();
            loadsLayout.add(searchPanel, compareGrid);
            loadsLayout.expand(compareGrid);
            
            // Overrides tab removal so that closing the selected tab first selects its right
            // neighbour, or its left one if it is last. Example: with tabs [main, A, B], closing
            // selected A (index 1) selects index 2, B; closing selected B (index 2) selects index
            // 1. A lone tab leaves the selection alone.
            tabPanel = new TabbedApplicationPanel() {
                private static final long serialVersionUID = 1L;
                @Override
                public void remove(EnhancedTab tab) {
                    int tabCount = tabList.size();
                    if (tab.isSelected() && tabCount > 1) {
                        int index = tabList.indexOf(tab);
                        if (index < tabCount-1) {
                            tabs.setSelectedIndex(index+1);
                        } else {
                            tabs.setSelectedIndex(index-1);
                        }
                    }
                    // The selection is moved before removal so that the index arithmetic still
                    // refers to the old tab list.
                    tabs.remove(tab);
                    tabList.remove(tab);
                }
            };

            tabPanel.setMainTab("All Compare Statuses", new Icon(VaadinIcon.EXCHANGE), loadsLayout);
            tabPanel.setSizeFull();
            content.add(tabPanel);
            // Flex grow 30 gives the tab panel nearly all the free height next to the info row.
            content.setFlexGrow(30, tabPanel);
        }
    }
    
    /**
     * Resubmits each selected status by re-inserting every stored request for it as a fresh
     * request. The existing status rows are left as they are, and the new requests appear on the
     * next reload.
     */
    protected void resubmitSelected() {
        ICompareService cs =
                controller.getSymmetricEngine().getExtensionService().getExtensionPoint(
                        ICompareService.class);
        String nodeId = controller.getSymmetricEngine().getNodeId();
        Set<CompareStatus> selectedRows = compareGrid.getSelectedItems();
        if(selectedRows != null && selectedRows.size() > 0) {
            for(CompareStatus status : selectedRows) {
                List<CompareRequest> requests = cs.findCompareRequests(status.getSourceNodeId(), status.getCompareId());
                for(CompareRequest request : requests) {                    
                    // The detail text is built before the id is reset, so the event names the
                    // original compare id.
                    String eventDetail = "Resubmit compare ID " + request.getCompareId();
                    request.setCreateTime(new java.util.Date());
                    // An id of 0 marks the request as not yet assigned; the grid shows such rows
                    // as "?" with an hourglass or clock icon.
                    request.setCompareId(0);
                    request.setProcessed(false);
                    request.setCompleted(false);
                    request.setCancelled(false);
                    request.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    cs.insertCompareRequest(request);            
                    // Records one console event per inserted request, so a status with three
                    // stored requests logs three events.
                    controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
                            "Compare Requested", nodeId, nodeId, request.getTargetNodeId(), eventDetail));
                }
            }
            // Reloads only when something was selected, so the new requests show at once.
            onRefresh();
        }
    }
    
    /**
     * Picks a display by priority: cancelled, then pending cancel, then completed, then error,
     * then progress. Because of this order, a cancelled row that also carries the error flag shows
     * the ban icon, not the error text.
     */
    public Span buildStatusComponent(CompareStatus s) {

        Label label = new Label();
        if (s.isCancelled()) {
            Icon icon = new Icon(VaadinIcon.BAN);
            icon.setColor("red");
            label.setLeftIcon(icon);
        } else if (pendingCancels.contains(s)) {
            Icon icon = new Icon(VaadinIcon.MINUS_CIRCLE_O);
            icon.setColor("red");
            label.setLeftIcon(icon);
        } else if (s.isCompleted()) {
            Icon icon = new Icon(VaadinIcon.CHECK);
            icon.setColor("green");
            label.setLeftIcon(icon);
        } else if (s.isErrorFlag()) {
            Icon icon = new Icon(VaadinIcon.EXCLAMATION_CIRCLE);
            icon.setColor("red");
            label.setLeftIcon(icon);

            // The error case returns its own span holding the icon and a red "unhealthy" Error
            // text instead of the label.
            Span error = new Span("Error");
            error.setClassName(
                    "unhealthy"
                    );
            return new Span( new HorizontalLayout( icon, error));
        } else {
            
            // A row without an assigned compare id has no progress yet and gets an empty label.
            if (s.getCompareId() <= 0) {
                return label;
            }
            
            double percent = 0;
            String prefix;
            // Example: 3 of 8 tables compared gives 0.375, then 37.5, which DecimalFormat's
            // half-even rounding shows as "Comparing: 38%" with a bar at 0.375. When compared
            // meets or exceeds requested, the prefix becomes "Finalizing: " at 100, which is then
            // capped.
            if(s.getTablesRequested() > s.getTablesCompared()) {
                percent = (double)s.getTablesCompared() / s.getTablesRequested();
                prefix = "Comparing: ";
            } else {
                percent = 1;
                prefix = "Finalizing: ";
            }
            percent = percent * 100;
            
            // A NaN percentage produces a plain label instead of a bar.
            if (Double.isNaN(percent)) {
                return label;
            } else {
                // Never show 100% until the compare is marked completed
                if (percent >= 100) {
                    percent = 99;
                }
                // Clamps the value to the 0 to 99 range, so the bar never goes below empty.
                if (percent < 0) {
                    percent = 0;
                }
                Span percentComplete = new Span(prefix + (new DecimalFormat("###")).format(percent) + "%");

                ProgressBar progressBar = new ProgressBar();
                progressBar.setWidth("180px");
                // ProgressBar takes a fraction from 0 to 1, so the clamped percentage is divided
                // by 100; the largest value shown is 0.99.
                progressBar.setValue(percent / 100.0);

                return new Span( new HorizontalLayout( percentComplete, progressBar));
            }

        }
        return label;
    }

    /**
     * Resets the selection to the clicked row and opens a details tab only when the click was in
     * the "details" column. Every column reached here needs a non-null key, because getKey() is
     * dereferenced.
     */
    public void handleItemClick( ItemClickEvent<CompareStatus> event) {
        if (event != null && event.getItem() != null && event.getColumn() != null && compareGrid != null) {            
            compareGrid.deselectAll();
            if (event.getItem() != null) {
                compareGrid.select(event.getItem());
                if (event.getColumn().getKey().equals("details")) {
                    CompareStatus compareStatus = event.getItem();
                    showCompareDetails(compareStatus);
                }
            }

        }
    }    


    /**
     * Ignores null statuses and unassigned ids (0 or less). Because the tab title is the lookup
     * key, each compare gets at most one tab, and an existing tab is neither reselected nor
     * reloaded here.
     */
    protected void showCompareDetails( CompareStatus compareStatus) {
        if (compareStatus != null && compareStatus.getCompareId()>0) {
            String name = "Compare ID " + compareStatus.getCompareId();
            if (tabPanel.getTab(name) == null) {
                ICompareService cs =
                        controller.getSymmetricEngine().getExtensionService().getExtensionPoint(
                                ICompareService.class);
                List<CompareTableStatus> tableStatuses = cs.findCompareTableStatuses(compareStatus.getSourceNodeId(),                        
                        compareStatus.getCompareId());
                CompareDetailsView tableStatusDetail = createTableStatusPanel(tableStatuses, compareStatus, cs); 
                // Setting a null height lets the detail view size itself to its content.
                tableStatusDetail.setHeight(null);
                tabPanel.addCloseableTab(name, new Icon(VaadinIcon.LINE_CHART), tableStatusDetail, false);
            }
        }
    }    

    /**
     * Collects data off the UI thread for onBackgroundUIRefresh. Returns the detail view's data when
     * a detail tab is selected, and null when Auto Refresh is off.
     */
    @Override
    public Object onBackgroundDataRefresh(ISymmetricEngine engine) {            
        // When the engine changes, close every tab except the main one
        if (engineName==null || !engineName.equals(engine.getEngineName())) {
            // Collects every tab past index 0 first and removes them after the loop, so the tab
            // panel is not changed while its iterator walks it.
            Iterator<Component> i = tabPanel.iterator();
            int index = 0;
            Set<EnhancedTab> tabsToRemove = new HashSet<EnhancedTab>();
            while (i.hasNext()) {
                if (index > 0) {
                    tabsToRemove.add(tabPanel.getTab(index));
                }
                index++;
                i.next();
            }
            engineName = engine.getEngineName();
            for (EnhancedTab t : tabsToRemove) {
                tabPanel.remove(t);
            }
        }
        // With a detail tab selected, the data step is handed to that view, and Auto Refresh does
        // not gate it.
        EnhancedTab selectedTab = tabPanel.getSelectedTab();
        if (selectedTab.getComponent() instanceof CompareDetailsView) {
            CompareDetailsView tableStatusDetail =  (CompareDetailsView) selectedTab.getComponent();
            return tableStatusDetail.onBackgroundDataRefresh(engine);
        } else if (autoRefreshCheckbox.getValue()){
            
            List<CompareStatus> statuses = null;
            if (activeOnlyCheckbox.getValue()) {
                statuses = findActiveStatuses();
            } else {
                statuses = findAllStatuses();
            }

            // Counts statuses that are neither completed nor cancelled. Only when exactly one is
            // running is it passed on, so the UI step can open its details; with two running,
            // activeStatus is null and no tab is opened.
            CompareStatus activeStatus = null;
            int activeCount = 0;
            for (CompareStatus status : statuses) {
                if (!status.isCompleted() && !status.isCancelled()) {
                    activeStatus = status;
                    activeCount++;
                }
            }
            
            if(activeCount > 1)
               activeStatus = null;
            
            return new RefreshData(statuses, activeStatus);

        }

        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBackgroundUIRefresh(Object backgroundData) {
        // Repeats the tab check so the data goes to the same branch that built it; the grid is
        // updated only when grid data is present.
        EnhancedTab selectedTab = tabPanel.getSelectedTab();
        if (selectedTab.getComponent() instanceof CompareDetailsView) {
            CompareDetailsView loadDetail =  (CompareDetailsView) selectedTab.getComponent();
            loadDetail.onBackgroundUIRefresh(backgroundData);
        } else if (backgroundData instanceof RefreshData){
            RefreshData data = (RefreshData) backgroundData;
            applyRefreshData(data);                
            // showCompareDetails returns early for a null status or an already open tab, so most
            // refreshes add no tab.
            showCompareDetails(data.getActiveStatus());
        }

    }

    /**
     * Replaces the grid rows while keeping the user's selection. A null argument, or a grid not
     * yet built, is ignored.
     */
    protected void applyRefreshData(RefreshData data) {
        if (data == null || compareGrid == null) {
            return;
        }

        // The selection is captured before setItems, which resets the grid's selection.
        Set<CompareStatus> selected = compareGrid.getSelectedItems();               

        List<CompareStatus> statuses = data.getStatuses();
        // A non-empty list with a non-null first element replaces the rows and re-sorts them
        // newest first by the auto-created "createTime" column. A list whose first element is null
        // leaves the rows unchanged.
        if (statuses!=null && statuses.size()>0 && statuses.get(0)!=null) {            
            Set<CompareStatus> selectedItems = compareGrid.getSelectedItems();
            compareGrid.setItems(statuses);
            for (CompareStatus item : selectedItems) {
                compareGrid.select(item);
            }
            
            List<GridSortOrder<CompareStatus>> sortOrderList = new ArrayList<GridSortOrder<CompareStatus>>();
            sortOrderList.add(new GridSortOrder<CompareStatus>(compareGrid.getColumnByKey("createTime"), SortDirection.DESCENDING));
            compareGrid.sort(sortOrderList);            
        } else if (statuses==null || statuses.size()==0) {            
            compareGrid.setItems(new ArrayList<CompareStatus>());
        }
        // Reselects the captured rows after either branch. Rows that are no longer in the new list
        // simply stay unselected.
        for (CompareStatus item : selected) {
            compareGrid.select(item);
        }
    }

    @Override
    public void onUIError(Throwable ex) {
    }

    /**
     * Returns true without running exitClosure, so leaving the view is never blocked from here.
     */
    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }
    
    /**
     * May return null to omit the info row above the tabs.
     */
    abstract protected HorizontalLayout createInfoLayout();
    abstract protected void addColumns();
    abstract protected void configureGrid();
    /**
     * The full query, used when Active Only is unchecked; the active query below is used when it
     * is checked.
     */
    abstract protected List<CompareStatus> findAllStatuses();
    abstract protected List<CompareStatus> findActiveStatuses();
    /**
     * Builds the view for a "Compare ID n" tab. The service is passed in so the view can run its
     * own lookups.
     */
    abstract protected CompareDetailsView createTableStatusPanel(List<CompareTableStatus> tableStatuses,
            CompareStatus compareStatus, ICompareService cs);
    abstract protected String getPanelTitle();
    /**
     * Its result is passed to CompareWizardContext.setFromOutgoing when the compare wizard opens.
     */
    abstract protected boolean shouldIncludeAllTables();

    @Override
    public void onRefresh(Object... params) {
        // Runs both refresh halves on the calling thread. While Auto Refresh is unchecked, the
        // grid statuses are loaded here so the refresh button and Active Only toggle still reload.
        Object data = onBackgroundDataRefresh(controller.getSymmetricEngine());
        // Null here means either Auto Refresh is off on the main tab, or the selected detail view
        // itself returned null. The detail tab case is excluded so that grid data is never handed
        // to a detail view.
        if (data == null && !autoRefreshCheckbox.getValue()
                && !(tabPanel.getSelectedTab().getComponent() instanceof CompareDetailsView)) {
            data = new RefreshData(activeOnlyCheckbox.getValue() ? findActiveStatuses() : findAllStatuses(), null);
        }
        onBackgroundUIRefresh(data);
    }
    
    /**
     * Carries the data step's result to the UI step: the status list for the grid and the single
     * running status, or null. Being non-static, it holds a reference to the panel.
     */
    class RefreshData {
        
        protected List<CompareStatus> statuses;
        protected CompareStatus activeStatus;

        public RefreshData(List<CompareStatus> statuses, CompareStatus activeStatus) {
            this.statuses = statuses;
            this.activeStatus = activeStatus;
        }
        
        public List<CompareStatus> getStatuses() {
            return statuses;
        }
        
        public CompareStatus getActiveStatus() {
            return activeStatus;
        }
    }

    /**
     * Lets the panel itself serve as the grid click listener registered in init.
     */
    @Override
    public void onComponentEvent(ItemClickEvent<CompareStatus> event) {
        this.handleItemClick(event);       
    }
    

    /**
     * Cancel needs write privilege on "Cancel" and every selected row still running and not
     * pending. Resubmit needs write privilege on "Compare Data" and every selected row completed.
     * Example: one completed row plus one running row disables both buttons.
     */
    private void updateButtonStates(Button cancelButton, Button resubmitButton, SelectionEvent e) {
        boolean hasItems = !compareGrid.getSelectedItems().isEmpty();

        boolean canResubmit = hasItems && controller.getConsoleUser().hasPrivilegeWrite("Compare Data");
        boolean canCancel = hasItems && controller.getConsoleUser().hasPrivilegeWrite("Cancel");

        for (CompareStatus status : compareGrid.getSelectedItems()) {
            if (status.isCancelled() || pendingCancels.contains(status) || status.isCompleted()) {
                canCancel = false;
            }
            if(!status.isCompleted()) {
                canResubmit = false;
            }
        }

        cancelButton.setEnabled(canCancel);
        resubmitButton.setEnabled(canResubmit);
    }

    /**
     * Gives grid rows a CSS part name for styling. An error on an unfinished row takes precedence
     * over cancelled; null adds no part name.
     */
    private static String rowPartName(CompareStatus status) {
        if (status.isErrorFlag() && !status.isCompleted()) {
            return "marked";
        } else if (status.isCancelled()) {
            return "cancelled";
        }
        return null;
    }

    private static String detailsPartName(CompareStatus object) {
        return "align-center";
    }

    /**
     * Picks the details icon by state: an assigned id gives a clickable blue chart, and one
     * cancelled before assignment gives a plain chart. A request whose notBefore time is still
     * ahead gives a clock with that time as a tooltip; anything else gives an hourglass.
     */
    private static Icon detailsIcon(CompareStatus status) {
        Icon icon;

        if (status.getCompareId() > 0) {
            icon = new Icon(VaadinIcon.BAR_CHART);
            icon.setColor("#1676F3");
            icon.setClassName("mouse_pointer");
        } else if (status.isCancelled()) {
            icon = new Icon(VaadinIcon.BAR_CHART);
        } else if (status.getCompareRequest() != null && status.getCompareRequest().getNotBefore() != null && status.getCompareRequest().getNotBefore().after(new java.util.Date())) {
            icon = new Icon(VaadinIcon.CLOCK);
            icon.setTooltipText(status.getCompareRequest().getNotBefore().toString());
        } else {
            icon = new Icon(VaadinIcon.HOURGLASS);
        }
        return icon;
    }

    /**
     * Unassigned and cancelled rows show blank. A completed row with an end time shows end minus
     * create; otherwise "now" is the end, so a running compare's duration grows on each refresh.
     * Example: created 10:00:00 and ended 10:02:30 passes 150000 ms to the formatter.
     */
    private static Object durationValue(CompareStatus status) {
        Object retVal;
        if (status.getCompareId() <= 0) {
            retVal = "";
        } else if (status.isCancelled()) {
            retVal = "";
        } else {
            Date startDate = status.getCreateTime();
            Date endDate = ((status.isCompleted() || status.isCancelled()) && status.getEndTime() != null) ? status.getEndTime() : new Date();
            retVal = ButtonFactory.formatDurationFull(endDate.getTime() - startDate.getTime());
        }
        return retVal;
    }

    private static String progressPartName(CompareStatus object) {
        return "align-center";
    }

    private Span progressComponent(CompareStatus status) {
        return buildStatusComponent(status);
    }

    private static Object tablesValue(CompareStatus status) {
        // A zero request count shows "?", as the table total is not known yet.
        return status.getTablesRequested() == 0 ? "?" : status.getTablesRequested();
    }

    private static Object sourceNodeValue(CompareStatus status) {
        return status.getSourceNodeId();
    }

    private static Object compareIdValue(CompareStatus status) {
        Object retVal;
        // Ids of 0 or less belong to requests not yet assigned an id and show as "?".
        if (status.getCompareId() <= 0) {
            retVal = "?";
        } else {
            retVal = status.getCompareId();
        }
        return retVal;
    }

    /**
     * Replaces the selection with the clicked row; the raw event type is why the cast is needed.
     */
    private void onGridItemClick(ItemClickEvent event) {
        compareGrid.deselectAll();
        if (event != null && event.getItem() != null) {
            compareGrid.select((CompareStatus) event.getItem());
        }
    }

    private void onActiveOnlyChanged(ComponentValueChangeEvent e) {
        onRefresh();
    }

    /**
     * For each non-null selected row, asks the compare service to cancel it by source node and
     * compare id, logs a "Compare Cancelled" event and adds the row to pendingCancels. This makes
     * the progress cell show the minus-circle icon until the store reports it cancelled. A single
     * reload follows the loop.
     */
    private void onCancelClicked(ClickEvent e) {
        Set<CompareStatus> selectedRows = compareGrid.getSelectedItems();
        if(selectedRows != null && selectedRows.size() > 0) {
            boolean refresh = false;
            for (CompareStatus status : selectedRows) {
                if (status != null) {
                    refresh = true;
                    ICompareService cs = controller.getSymmetricEngine().getExtensionService().getExtensionPoint(ICompareService.class);
                    cs.cancelCompareRequest(status.getSourceNodeId(), status.getCompareId(), controller.getConsoleUser().getUserId());
                    controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Compare Cancelled",
                            controller.getSymmetricEngine().getNodeId(), status.getSourceNodeId(), status.getTargetNodeId(), 
                            "compareId=" + status.getCompareId()));
                    pendingCancels.add(status);
                }
            }
            if (refresh) {
                onRefresh();
            }
        }
    }

    private void onResubmitClicked(ClickEvent e) {
        resubmitSelected();
    }

    /**
     * Opens the compare wizard for this engine's node. The service is handed over both in the
     * context and in the constructor, and the context flag comes from the subclass hook.
     */
    private void onCompareClicked(ClickEvent e) {
        final ICompareService cs =
                controller.getSymmetricEngine().getExtensionService().getExtensionPoint(
                        ICompareService.class);

        CompareWizardContext context = new CompareWizardContext();
        context.setFromOutgoing(shouldIncludeAllTables());
        context.setCompareService(cs);
        CompareWizard wizard = new CompareWizard(controller, context, controller.getSymmetricEngine().getNodeId(), null, false, cs);
        wizard.open();

    }

    /**
     * Goes through onRefresh, so a manual refresh reloads the grid even while Auto Refresh is
     * unchecked.
     */
    private void onRefreshClicked(ClickEvent e) {
        onRefresh();
    }
}
