/*
 * Shows a sortable, filterable grid of node communication rows for the communication types a
 * subclass supplies, plus a summary of available threads and of distinct nodes and channels. init
 * builds the widgets once and guards this with a null check on the grid. onRefresh then fetches
 * rows from the engine's node communication service and applies the node filter typed into the
 * text field. It pushes the kept rows and their counts into the grid and both labels. The refresh
 * button and the filter field both call onRefresh, and onRefresh uses the grid and labels that
 * init creates, so init must run first.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.model.NodeCommunication;
import org.norsator.symmetric.model.NodeCommunication.CommunicationType;
import org.norsator.symmetric.service.INodeCommunicationService;
import org.norsator.vaadin.ui.common.ColumnVisibilityToggler;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ConsoleView;
import com.norsator.symmetric.console.ui.common.IconPaths;
import com.norsator.symmetric.console.ui.common.PanelLayout;
import com.norsator.symmetric.console.ui.common.TitleKeyed;

/**
 * Subclasses decide only which communication types are listed; building the layout, refreshing and
 * summarising are shared here.
 */
public abstract class AbstractCommunicationPanel extends PanelLayout implements TitleKeyed, ConsoleView {

    private static final long serialVersionUID = 1L;

    /**
     * Shown in the Status column for a row whose isLocked() is true; any other row shows the idle
     * text below.
     */
    protected static final String RUNNING_STATUS = "Running";

    protected static final String IDLE_STATUS = "Idle";

    protected Grid<NodeCommunication> communicationGrid;

    protected Span summaryLabel;

    private Span queueCountLabel;

    /**
     * Stays null until the filter field first changes value, so refreshes before then pass null as
     * the filter to CommonUiUtils.isFilteredOut.
     */
    private String nodeFilter = null;

    public AbstractCommunicationPanel(ConsoleController controller, String captionLabel) {
        super(controller, null, captionLabel);
    }

    @Override
    public void init() {
        // The grid is created last inside this block, so a second call to init finds it set and
        // adds no duplicate labels, search bar or columns.
        if (communicationGrid == null) {

            summaryLabel = new Span();
            content.add(summaryLabel);

            HorizontalLayout searchPanel = new HorizontalLayout();
            searchPanel.setSpacing(true);
            Button refreshNow = ButtonFactory.createIconButton(IconPaths.REFRESH);
            // The intersection cast makes the lambda Serializable, in line with the Serializable
            // Vaadin component it is attached to; the same cast is used for every listener and
            // value provider below.
            refreshNow.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                onRefresh();
            });
            searchPanel.add(refreshNow);
            queueCountLabel = new Span();
            // addAndExpand gives the count label the spare width, which pushes the filter field
            // and column toggler to the far end of the bar.
            searchPanel.addAndExpand(queueCountLabel);
            searchPanel.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, queueCountLabel);

            TextField filterField = new TextField();
            filterField.setPlaceholder("Filter Nodes");
            filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
            // With LAZY mode and a 200 ms timeout, the listener fires once typing pauses for 200
            // ms rather than on every keystroke, so each pause costs one service query.
            filterField.setValueChangeMode(ValueChangeMode.LAZY);
            filterField.setValueChangeTimeout(200);
            filterField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
                // The value is kept in a field so that later refreshes from the button apply the
                // same filter.
                nodeFilter = filterField.getValue();
                onRefresh();
            });
            searchPanel.add(filterField);

            // Each column is registered with the toggler together with its caption, so the user
            // can show or hide it by name.
            ColumnVisibilityToggler columnVisibilityToggler = new ColumnVisibilityToggler();
            searchPanel.add(columnVisibilityToggler);

            content.add(searchPanel);

            communicationGrid = new Grid<>();
            communicationGrid.setColumnReorderingAllowed(true);
            columnVisibilityToggler.addColumn(communicationGrid.addColumn((ValueProvider<NodeCommunication, String> & Serializable) node-> node.getNodeId())
                    .setHeader(controller.getMessage("Node Id")), controller.getMessage("Node Id"));
            columnVisibilityToggler.addColumn(communicationGrid.addColumn((ValueProvider<NodeCommunication, String> & Serializable) node -> node.getQueue())
                    .setHeader(controller.getMessage("Channel Id")), controller.getMessage("Channel Id"));
            // Any communication type whose name begins with FILE shows as File; every other type
            // shows as Database.
            columnVisibilityToggler.addColumn(communicationGrid.addColumn((ValueProvider<NodeCommunication, String> & Serializable) node -> node.getCommunicationType().toString().startsWith("FILE") ? "File" : "Database")
                    .setHeader(controller.getMessage("Type")), controller.getMessage("Type"));
            columnVisibilityToggler.addColumn(communicationGrid.addColumn((ValueProvider<NodeCommunication, String> & Serializable) node -> node.isLocked() ? RUNNING_STATUS
                    : IDLE_STATUS).setHeader(controller.getMessage("Status")), controller.getMessage("Status"));
            columnVisibilityToggler.addColumn(communicationGrid.addColumn((ValueProvider<NodeCommunication, String> & Serializable) node -> node.getLockingServerId())
                    .setHeader(controller.getMessage("Server Id")), controller.getMessage("Server Id"));
            // The cell shows formatted text, but the comparator sorts on the raw Date, so ordering
            // follows time rather than the text of the formatted string.
            columnVisibilityToggler.addColumn(communicationGrid.addColumn((ValueProvider<NodeCommunication, String> & Serializable) node -> ButtonFactory.formatDate(controller, node.getLockTime(), true))
                    .setHeader(controller.getMessage("Current Start Time"))
                    .setComparator((ValueProvider<NodeCommunication, Date> & Serializable) node -> node.getLockTime()), controller.getMessage("Current Start Time"));
            columnVisibilityToggler.addColumn(communicationGrid.addColumn((ValueProvider<NodeCommunication, String> & Serializable) node -> ButtonFactory.formatDate(controller, node.getLastLockTime(), true))
                    .setHeader(controller.getMessage("Last Start Time"))
                    .setComparator((ValueProvider<NodeCommunication, Date> & Serializable) node -> node.getLastLockTime()), controller.getMessage("Last Start Time"));
            // Numeric columns are shown as strings but sorted by their Long value; as text "1000"
            // would sort before "900", as a number 900 comes first.
            columnVisibilityToggler.addColumn(communicationGrid.addColumn((ValueProvider<NodeCommunication, String> & Serializable) node -> Long.toString(node.getLastLockMillis()))
                    .setHeader(controller.getMessage("Last Period (ms)"))
                    .setComparator((ValueProvider<NodeCommunication, Long> & Serializable) node -> node.getLastLockMillis()), controller.getMessage("Last Period (ms)"));
            columnVisibilityToggler.addColumn(communicationGrid.addColumn((ValueProvider<NodeCommunication, String> & Serializable) node -> Long.toString(node.getFailCount()))
                    .setHeader(controller.getMessage("Consecutive Failures"))
                    .setComparator((ValueProvider<NodeCommunication, Long> & Serializable) node -> node.getFailCount()), controller.getMessage("Consecutive Failures"));
            columnVisibilityToggler.addColumn(communicationGrid.addColumn((ValueProvider<NodeCommunication, String> & Serializable) node -> Long.toString(node.getAverageSuccessPeriod()))
                    .setHeader(controller.getMessage("Average Success Period (ms)"))
                    .setComparator((ValueProvider<NodeCommunication, Long> & Serializable) node -> node.getAverageSuccessPeriod()), controller.getMessage("Average Success Period (ms)"));
            columnVisibilityToggler.addColumn(communicationGrid.addColumn((ValueProvider<NodeCommunication, String> & Serializable) node -> Long.toString(node.getAverageFailurePeriod()))
                    .setHeader(controller.getMessage("Average Failure Period (ms)"))
                    .setComparator((ValueProvider<NodeCommunication, Long> & Serializable) node -> node.getAverageFailurePeriod()), controller.getMessage("Average Failure Period (ms)"));
            // Covers every column added above, including the ones without an explicit comparator,
            // which then sort on their displayed text.
            for (Grid.Column<NodeCommunication> column : communicationGrid.getColumns()) {
                column.setResizable(true).setSortable(true);
            }
            communicationGrid.setSizeFull();
            content.addAndExpand(communicationGrid);
        }
    }

    protected abstract CommunicationType[] getCommunicationTypes();

    @Override
    public void onRefresh(Object... params) {
        INodeCommunicationService nodeCommunicationService = controller.getSymmetricEngine().getNodeCommunicationService();
        CommunicationType[] types = getCommunicationTypes();
        // Threads are summed over every listed type before any filtering, so the filter never
        // changes this figure; for example, types with 3 and 2 available threads give 5.
        int availableThreads = 0;
        List<NodeCommunication> communications = new ArrayList<NodeCommunication>();
        for (CommunicationType type : types) {
            availableThreads += nodeCommunicationService.getAvailableThreads(type);
            communications.addAll(nodeCommunicationService.listAll(type));
        }
        int displayCount = 0;
        // These sets hold distinct queue names and node ids among kept rows, so repeats collapse
        // into one entry; a null node id also counts as one entry in nodes.
        Set<String> channelThreads = new HashSet<String>();
        Set<String> nodes = new HashSet<String>();
        List<NodeCommunication> filteredComs = new ArrayList<NodeCommunication>();
        for (NodeCommunication nodeCommunication : communications) {
            String nodeId = nodeCommunication.getNodeId();
            // A row is kept when its node id is null or when the node filter does not filter it
            // out; only kept rows feed the grid and the counts below.
            if (nodeId == null || !CommonUiUtils.isFilteredOut(nodeId, nodeFilter)) {
                String channelThread = nodeCommunication.getQueue();
                channelThreads.add(channelThread);
                nodes.add(nodeId);
                displayCount++;
                filteredComs.add(nodeCommunication);
            }
        }

        // The selection is read before setItems replaces the grid's data so it can be restored
        // afterwards; only the first captured item is selected again.
        Set<NodeCommunication> selectedItems = communicationGrid.getSelectedItems();
        communicationGrid.setItems(filteredComs);
        if (!selectedItems.isEmpty()) {
            communicationGrid.select(selectedItems.iterator().next());
        }
        // Exactly one thread uses the singular message; zero and every larger count use the plural
        // one.
        if (availableThreads == 1) {
            summaryLabel.setText(controller.getMessage("There is %d thread available for communicating with %d nodes on %d channels.",
                    availableThreads, nodes.size(), channelThreads.size()));
        } else {
            summaryLabel.setText(controller.getMessage("There are %d threads available for communicating with %d nodes on %d channels.",
                    availableThreads, nodes.size(), channelThreads.size()));
        }
        // displayCount always equals filteredComs.size(), so this reports the rows now in the
        // grid, not the total fetched before filtering.
        queueCountLabel.setText(displayCount + " node communication queues");
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        return true;
    }
}
