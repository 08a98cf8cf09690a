/*
 * Dashboard widget that summarises file sync batches updated within a recent time window: counts
 * of pending and completed files, the number of distinct nodes, and a sortable grid of the
 * batches. The amount, period and direction filters each ask the controller to refresh the
 * dashboard. setEngine reads the enable flag, the file sync channel ids and the matching batches,
 * and computes the counts and the grid order into fields. reload then pushes those fields into the
 * headers and grid, and chooses between the batch layout and an explanatory empty message, so
 * setEngine must run before reload. Clicking a count box or a grid row opens the matching Manage
 * batches view.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.Grid.Column;
import com.vaadin.flow.component.grid.Grid.SelectionMode;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent.Alignment;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.FlexLayout.FlexWrap;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.textfield.TextFieldVariant;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Channel;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ButtonFactory;

/**
 * Vaadin panel dashboard widget used to display file sync batch activity.
 *
 */
public class FileSyncPanel extends AbstractDashboardPanel {
    
    private static final long serialVersionUID = 1L;
    
    private H3 pendingHeader = new H3();
    private H3 completedHeader;
    private H3 nodeHeader;
    
    private TextField amountField;
    private Select<String> periodSelect;
    private Select<String> directionSelect;
    
    private Grid<AbstractBatch> batchGrid;
    
    private VerticalLayout batchLayout;
    private VerticalLayout emptyLayout;
    
    /**
     * Set by setEngine and read by reload; channelIds is only assigned when file sync is enabled,
     * and reload only reads it in that case.
     */
    private boolean fileSyncEnabled;
    private List<String> channelIds;
    
    /**
     * Totals of extracted file counts per batch, not batch counts; nodeCount is the number of
     * distinct node ids among the loaded batches.
     */
    private int pendingCount;
    private int completedCount;
    private int nodeCount;
    
    /**
     * Starts as an empty list, so the grid is empty until setEngine has loaded batches.
     */
    private List<? extends AbstractBatch> batches = new ArrayList<AbstractBatch>();
    
    /**
     * Constructor
     * 
     * @param controller
     *            the controller that will handle the panels interactions
     */
    public FileSyncPanel(ConsoleController controller) {
        super("File Sync Activity", controller);
        
        VerticalLayout pendingLayout = createCountLayout(pendingHeader, new Span("Pending"), "fileSyncPending");
        completedHeader = new H3();
        VerticalLayout completedLayout = createCountLayout(completedHeader, new Span("Completed"), "fileSyncCompleted");
        nodeHeader = new H3();
        VerticalLayout nodeLayout = createCountLayout(nodeHeader, new Span("Nodes"), "fileSyncAll");
        FlexLayout countPanel = new FlexLayout(pendingLayout, completedLayout, nodeLayout);
        countPanel.setFlexWrap(FlexWrap.WRAP);
        countPanel.setWidthFull();
        countPanel.expand(pendingLayout, completedLayout, nodeLayout);
        
        amountField = new TextField();
        // A whole number of hours or days is expected here; getStartDate resets any non-numeric
        // entry back to "1".
        amountField.setValue("1");
        amountField.setWidth("3em");
        amountField.addThemeVariants(TextFieldVariant.LUMO_SMALL);
        amountField.addValueChangeListener(e -> controller.refreshDashboard());
        
        List<String> periodSizeList = new ArrayList<>();
        periodSizeList.add(controller.getMessage("Hours"));
        periodSizeList.add(controller.getMessage("Days"));
        periodSelect = new Select<String>();
        // The items are localized messages, and getStartDate compares the selected value with the
        // localized "Days" text, so the two must stay in step.
        periodSelect.setItems(periodSizeList);
        periodSelect.setValue(controller.getMessage("Hours"));
        periodSelect.setWidth("95px");
        periodSelect.getStyle().set("margin-right", "16px");
        periodSelect.getElement().getThemeList().add("small");
        periodSelect.setEmptySelectionAllowed(false);
        periodSelect.addValueChangeListener(e -> controller.refreshDashboard());
        
        List<String> directionList = new ArrayList<>();
        // These values are not localized because setEngine and openBatchView compare them with the
        // literal "Outgoing" and "Incoming".
        directionList.add("Outgoing");
        directionList.add("Incoming");
        directionSelect = new Select<String>();
        directionSelect.setItems(directionList);
        directionSelect.setValue("Outgoing");
        directionSelect.setWidth("120px");
        directionSelect.getElement().getThemeList().add("small");
        directionSelect.setEmptySelectionAllowed(false);
        directionSelect.addValueChangeListener(e -> controller.refreshDashboard());
        
        FlexLayout filterPanel = new FlexLayout(amountField, periodSelect, directionSelect);
        filterPanel.setFlexWrap(FlexWrap.WRAP);
        filterPanel.getElement().setAttribute("theme", "spacing");
        
        ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
        columnVisibilityToggler.getStyle().set("margin-top", "0");
        
        batchGrid = new Grid<AbstractBatch>();
        batchGrid.setMinHeight("200px");
        batchGrid.setSelectionMode(SelectionMode.NONE);
        batchGrid.addClassNames("nohscroll", "dashboard");
        batchGrid.getElement().getThemeList().add("compact");
        
        columnVisibilityToggler.addColumn(batchGrid.addColumn(AbstractBatch::getSummary).setHeader("Filename").setSortable(true), "Filename");
        columnVisibilityToggler.addColumn(batchGrid.addColumn(AbstractBatch::getExtractRowCount).setHeader("Files").setSortable(true), "Files").setVisible(false);
        // Sorting uses the raw byte count rather than the formatted text, so a 2 KB file sorts
        // above a 900 byte one even though "900" would sort after "2" as text.
        columnVisibilityToggler.addColumn(batchGrid.addColumn(item -> ButtonFactory.formatFileSize(item.getByteCount())).
                setComparator(Comparator.comparing(AbstractBatch::getByteCount)).setHeader("Bytes"), "Bytes");
        columnVisibilityToggler.addColumn(batchGrid.addColumn(AbstractBatch::getNodeId).setHeader("Node").setSortable(true), "Node");
        columnVisibilityToggler.addColumn(batchGrid.addColumn(item -> ButtonFactory.formatDate(controller, item.getLastUpdatedTime())).
                setComparator(Comparator.comparing(AbstractBatch::getLastUpdatedTime)).setHeader("Last Updated"), "Last Updated");
        // OK and IG batches show a green check, ER batches a red circle, and any other status a
        // refresh icon as still in progress.
        columnVisibilityToggler.addColumn(batchGrid.addComponentColumn(item -> {
            if (AbstractBatch.Status.OK.equals(item.getStatus()) || AbstractBatch.Status.IG.equals(item.getStatus())) {
                Icon icon = new Icon(VaadinIcon.CHECK);
                icon.setColor("green");
                return icon;
            } else if (AbstractBatch.Status.ER.equals(item.getStatus())) {
                Icon icon = new Icon(VaadinIcon.CLOSE_CIRCLE_O);
                icon.setColor("red");
                return icon;
            } else {
                return new Icon(VaadinIcon.REFRESH);
            }
        }).setHeader("Status"), "Status");
        
        // This must come after every addColumn call, because only the columns present at this
        // point are made resizable.
        for (Column<AbstractBatch> column : batchGrid.getColumns()) {
            column.setResizable(true);
        }
        
        batchGrid.addItemClickListener(e -> {
            // Opens the batch view filtered by this batch's node-batch id, with no start date.
            openBatchView(e.getItem().getNodeBatchId(), null);
        });
        
        batchLayout = new VerticalLayout(filterPanel, columnVisibilityToggler, batchGrid);
        batchLayout.setSpacing(false);
        batchLayout.setPadding(false);
        batchLayout.getStyle().set("overflow-y", "auto");
        batchLayout.setHorizontalComponentAlignment(Alignment.END, columnVisibilityToggler);
        batchLayout.expand(batchGrid);
        
        emptyLayout = new VerticalLayout();
        emptyLayout.setSpacing(false);
        emptyLayout.setDefaultHorizontalComponentAlignment(Alignment.CENTER);
        
        // Only the header and count boxes are added here; reload later places either batchLayout
        // or emptyLayout in the remaining space.
        contentLayout.add(createInfoHeader("File Sync Activity", new Span(), new Icon(VaadinIcon.FILE)),
                countPanel);
        contentLayout.setSpacing(false);
        
    }
    
    /**
     * Builds one clickable count box; a click opens the Manage view for the given screen key,
     * limited to batches since the current start date.
     */
    private VerticalLayout createCountLayout(H3 header, Span span, String batchScreenKey) {
        header.getStyle().set("margin", "0");
        span.getStyle().set("margin", "0");
        VerticalLayout countLayout = new VerticalLayout(header, span);
        countLayout.addClassNames("pseudo-link", "link-box");
        countLayout.setWidth("33%");
        countLayout.addClickListener(e -> {
            openBatchView(batchScreenKey, getStartDate());
        });
        return countLayout;
    }
    
    /**
     * Chooses the incoming or outgoing batches screen from the direction filter, then uses the
     * dated form of goToView only when a start date is given.
     */
    private void openBatchView(String key, Date date) {
        String direction = controller.getMessage("Outgoing Batches");
        if ("Incoming".equals(directionSelect.getValue())) {
            direction = controller.getMessage("Incoming Batches");
        }
        if (date != null) {
            controller.goToView(controller.getMessage("Manage"), direction, key, date);
        } else {
            controller.goToView(controller.getMessage("Manage"), direction, key);
        }
    }
    
    @Override
    public void refresh() {
    }
    
    /**
     * Reloads everything from the engine and overwrites the counts and batch list that reload will
     * display; the enable flag comes from the controller's engine, while channels and batches come
     * from the passed engine.
     */
    @Override
    public void setEngine(ISymmetricEngine engine) {
        // Reset first so that a disabled feature or no channels leaves an empty list instead of
        // the previous results.
        batches = new ArrayList<AbstractBatch>();
        
        fileSyncEnabled = controller.getSymmetricEngine().getParameterService().is("file.sync.enable");
        if (fileSyncEnabled) {
            channelIds = engine.getConfigurationService().getFileSyncChannels().stream()
                    .map(Channel::getChannelId).collect(Collectors.toList());
            if (!channelIds.isEmpty()) {
                // Any value other than "Outgoing" lists incoming batches.
                boolean isOutgoing = "Outgoing".equals(directionSelect.getValue());
                Date startAtLastUpdateTime = getStartDate();
                if (isOutgoing) {
                    batches = engine.getOutgoingBatchService().listOutgoingBatches(new ArrayList<>(),
                            channelIds, new ArrayList<>(), new ArrayList<>(0), -1l, startAtLastUpdateTime, -1, true);
                } else {
                    batches = engine.getIncomingBatchService().listIncomingBatches(new ArrayList<>(),
                            channelIds, new ArrayList<>(), new ArrayList<>(0), null, startAtLastUpdateTime, -1, true);
                }
            }
        }
        pendingCount = 0;
        completedCount = 0;
        Set<String> nodeIdSet = new HashSet<String>();
        // A batch counts as completed when its status is OK or IG and as pending otherwise, ER
        // included. For example, an OK batch with 3 files and an ER batch with 2 files on another
        // node give completed 3, pending 2 and nodes 2.
        for (AbstractBatch batch : batches) {
            if (AbstractBatch.Status.OK.equals(batch.getStatus()) || AbstractBatch.Status.IG.equals(batch.getStatus())) {
                completedCount += batch.getExtractRowCount();
            } else {
                pendingCount += batch.getExtractRowCount();
            }
            nodeIdSet.add(batch.getNodeId());
        }
        nodeCount = nodeIdSet.size();
        
        // Completed batches first, then pending, then errors; ties ordered by last update time
        batches.sort(new Comparator<AbstractBatch>() {
            @Override
            public int compare(AbstractBatch batch0, AbstractBatch batch1) {
                // Each side is ranked -1 for OK or IG, +1 for ER and 0 otherwise, and the ranks
                // are compared in ascending order; an ER batch against an OK batch gives 1 versus
                // -1, so the OK batch sorts first.
                int batch0Value = 0;
                if (AbstractBatch.Status.ER.equals(batch0.getStatus())) {
                    batch0Value += 1;
                } else if (AbstractBatch.Status.OK.equals(batch0.getStatus()) || AbstractBatch.Status.IG.equals(batch0.getStatus())) {
                    batch0Value -= 1;
                }
                int batch1Value = 0;
                if (AbstractBatch.Status.ER.equals(batch1.getStatus())) {
                    batch1Value += 1;
                } else if (AbstractBatch.Status.OK.equals(batch1.getStatus()) || AbstractBatch.Status.IG.equals(batch1.getStatus())) {
                    batch1Value -= 1;
                }
                return Integer.compare(batch0Value, batch1Value);
            }
        }.thenComparing(AbstractBatch::getLastUpdatedTime));
    }
    
    /**
     * Works out the start of the window as now minus the amount times one hour (3600000 ms) or one
     * day (86400000 ms). For example, 3 Days gives 3 × 86400000 = 259200000 ms before now.
     */
    public Date getStartDate() {
        int scaleFactor = 3600000;
        if (controller.getMessage("Days").equals(periodSelect.getValue())) {
            scaleFactor = 3600000 * 24;
        }
        try {
            // The cast makes the multiplication use long arithmetic; 30 days is 2592000000 ms,
            // which is larger than Integer.MAX_VALUE (2147483647) and would wrap around as an int.
            return new Date(System.currentTimeMillis() - Integer.parseInt(amountField.getValue()) * (long) scaleFactor);
        } catch (NumberFormatException e) {
            // Writing "1" back into the field also fires its change listener, and the window falls
            // back to a single hour or day.
            setValueWithSessionLock(amountField, "1");
            return new Date(System.currentTimeMillis() - scaleFactor);
        }
    }
    
    /**
     * Changes the field while holding the Vaadin session lock of the field's UI, or of the current
     * UI when the field is not attached; the unlock in finally runs even if setValue throws.
     */
    private void setValueWithSessionLock(TextField component, String value) {
        try {
            component.getUI().orElse(UI.getCurrent()).getSession().getLockInstance().lock();
            component.setValue(value);
        } finally {
            component.getUI().orElse(UI.getCurrent()).getSession().getLockInstance().unlock();
        }
    }
    
    @Override
    public void reload() {
        // Shows only what the last setEngine call computed; nothing here queries the engine.
        pendingHeader.setText(String.valueOf(pendingCount));
        completedHeader.setText(String.valueOf(completedCount));
        nodeHeader.setText(String.valueOf(nodeCount));
        // The grid is given a copy, so later reassignment of batches does not change the rows
        // already shown.
        batchGrid.setItems(new ArrayList<AbstractBatch>(batches));
        
        // The message says disabled when the flag is off, and says no channels when the feature is
        // enabled but has no file sync channels configured.
        if (!fileSyncEnabled || channelIds.isEmpty()) {
            emptyLayout.removeAll();
            H3 innerText = new H3();
            innerText.getStyle().set("margin-left", "0");
            HorizontalLayout innerLayout = new HorizontalLayout(innerText);
            innerLayout.setDefaultVerticalComponentAlignment(Alignment.CENTER);
            if (!fileSyncEnabled) {
                innerText.setText(controller.getMessage("File Sync is currently disabled."));
            } else {
                innerText.setText(controller.getMessage("There are no channels configured for File Sync."));
            }
            emptyLayout.addAndExpand(innerLayout);
            // Swaps which of the two layouts fills the space below the count boxes, and expands it
            // to take the free height.
            contentLayout.replace(batchLayout, emptyLayout);
            contentLayout.expand(emptyLayout);
        } else {
            contentLayout.replace(emptyLayout, batchLayout);
            contentLayout.expand(batchLayout);
        }
    }
}
