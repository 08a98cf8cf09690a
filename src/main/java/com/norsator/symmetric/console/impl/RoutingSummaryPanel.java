/*
 * Dashboard card that shows the five oldest and the five slowest routing nodes in two side-by-side
 * grids, with the average routing time in its header. The constructor creates the grids and the
 * label first, then calls setEngine to fetch the data and reload to show it. setEngine fetches
 * from the controller's console service, reload pushes the fetched lists and average into the
 * components, and refresh empties the lists in place.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class RoutingSummaryPanel extends AbstractDashboardPanel {

    private static final long serialVersionUID = 1L;

    private Grid<Node> oldestGrid;
    private Grid<Node> slowestGrid;

    /**
     * Replaced on each setEngine call by the service's lists and cleared in place by refresh.
     */
    List<Node> oldestNodes = new ArrayList<>();
    List<Node> slowestNodes = new ArrayList<>();
    /**
     * Average routing time in milliseconds, shown in averageLabel by reload through the short
     * duration formatter.
     */
    long averageRoutingMs;

    org.norsator.vaadin.ui.common.Label averageLabel;

    public RoutingSummaryPanel(final ConsoleController controller) {
        
        super("Routing Summary", controller);

        // Initialize Components
        oldestGrid = new Grid<>(Node.class);
        slowestGrid = new Grid<>(Node.class);
        averageLabel = new org.norsator.vaadin.ui.common.Label("");

        // reload writes to the grids and the label, so they must exist before this point;
        // setEngine has to run first so that reload has data to show.
        setEngine(controller.getSymmetricEngine());
        reload();

        // Create Layout
        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.add(createInfoHeader("Routing Summary", new org.norsator.vaadin.ui.common.Label("The slowest and oldest routing nodes."), new Icon(VaadinIcon.SPLIT)));
        headerLayout.add(averageLabel);
        headerLayout.setWidthFull();
        contentLayout.add(headerLayout);

        // Build Data Grids
        oldestGrid.removeAllColumns();
        slowestGrid.removeAllColumns();
        oldestGrid.addColumn(new ComponentRenderer<>(i -> oldestNodeDisplay(i)))
            .setHeader("Oldest").setFlexGrow(1).setKey("oldest");
        slowestGrid.addColumn(new ComponentRenderer<>(i -> slowestNodeDisplay(i)))
            .setHeader("Slowest").setFlexGrow(1).setKey("slowest");
        oldestGrid.setSizeFull();
        slowestGrid.setSizeFull();
        oldestGrid.addClassName("grid-no-borders");
        slowestGrid.addClassName("grid-no-borders");

        // Add Data Grids
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSizeFull();
        layout.add(oldestGrid);
        layout.add(slowestGrid);

        // Align Components
        contentLayout.expand(oldestGrid);
        contentLayout.expand(slowestGrid);
        contentLayout.add(layout);
        contentLayout.setSpacing(false);
    }

    @Override
    public void refresh() {
        oldestNodes.clear();
        slowestNodes.clear();
    }

    @Override
    public void setEngine(ISymmetricEngine engine) {
        
        // Both lists are capped at five nodes by the argument passed to the service.
        oldestNodes = controller.getProConsoleService().getOldestRoutingNodes(5);
        slowestNodes = controller.getProConsoleService().getSlowestRoutingNodes(5);
        averageRoutingMs = controller.getProConsoleService().getAverageRouting();

    }

    @Override
    public void reload() {

        // Each grid renders its list through its own ComponentRenderer column, one formatted Div
        // per node.
        oldestGrid.setItems(oldestNodes);
        slowestGrid.setItems(slowestNodes);
        averageLabel.setText(ButtonFactory.formatDurationLargestUnitOnlyShort(averageRoutingMs));

    }

    /**
     * Puts the node's average routing duration first and its id after it, with a leading space so
     * the two read as "duration id".
     */
    private static Div slowestNodeDisplay(Node item) {
        Div display = new Div();
        Span nodeId = new Span(" " + item.getNodeId());
        nodeId.addClassName("duration-unit");
        Span timeLabel = new Span(ButtonFactory.formatDurationLargestUnitOnlyShort(item.getRoutingAverageMs()));
        timeLabel.addClassName("duration-value");
        display.add(timeLabel, nodeId);
        return display;
    }

    /**
     * Elapsed time is now minus the last run, in milliseconds: a run 90000 ms before now passes
     * 90000 to the formatter, followed by " ago". The node must have a last-run time, because
     * getTime is called on it directly.
     */
    private static Div oldestNodeDisplay(Node item) {
        Div display = new Div();
        Span nodeId = new Span(" " + item.getNodeId());
        nodeId.addClassName("duration-unit");
        Span timeLabel = new Span(ButtonFactory.formatDurationLargestUnitOnlyShort(new Date().getTime() - item.getRoutingLastRun().getTime()) + " ago");
        timeLabel.addClassName("duration-value");
        display.add(timeLabel, nodeId);
        return display;
    }

}
