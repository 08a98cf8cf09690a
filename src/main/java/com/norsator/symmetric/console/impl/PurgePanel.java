/*
 * Dashboard panel with two grids side by side: the five nodes whose outgoing purge ran longest
 * ago, and the five with the slowest last outgoing purge. The header also shows the average purge
 * duration. setEngine fetches all three values from the controller's console service into fields,
 * and reload pushes them to the grids and label. The constructor calls both before it builds the
 * layout.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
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
import org.norsator.vaadin.ui.common.Label;

@SuppressWarnings({ "serial" })
public class PurgePanel extends AbstractDashboardPanel {
    
    private Grid<Node> oldestGrid;
    private Grid<Node> slowestGrid;
    List<Node> oldestNodes = new ArrayList<>();
    List<Node> slowestNodes = new ArrayList<>();    
    // Average purge time in milliseconds, which reload formats into durationLabel.
    long averagePurgeMs;
    Label durationLabel;
	
	public PurgePanel(final ConsoleController controller)  {

		super("Purge Summary", controller);
		
		oldestGrid = new Grid<>(Node.class);
		slowestGrid = new Grid<>(Node.class);
		// The label starts empty and must exist before reload, which sets its text.
		durationLabel = new Label("");

        setEngine(controller.getSymmetricEngine());

        reload();
        
        HorizontalLayout headerLayout = new HorizontalLayout();
        
        headerLayout.add(
    		createInfoHeader(
				"Purge Summary", 
				new Label("The slowest and oldest purge nodes."),
				new Icon(VaadinIcon.TRASH))
			);
        headerLayout.add(durationLabel);
        
        headerLayout.setWidthFull();
        
		contentLayout.add(headerLayout);
		
		// Formatted oldest item
		oldestGrid.removeAllColumns();
		// Both grids drop every bean column from Node, so each shows only the single rendered
		// column added below.
		slowestGrid.removeAllColumns();
		
		oldestGrid.addColumn(
	            new ComponentRenderer<>(
	                (Node item) -> { 
	                    Div display = new Div();
                        
                        Span nodeId = new Span(" " + item.getNodeId());
	                    nodeId.addClassName("duration-unit");

                        // The age is the current time minus the node's last outgoing purge run, in
                        // milliseconds. A run 90 minutes ago gives 5,400,000 ms, which is
                        // formatted to its largest unit and followed by ago.
                        Span timeLabel = new Span(
            	                ButtonFactory.formatDurationLargestUnitOnlyShort(new Date().getTime() - item.getPurgeOutgoingLastRun().getTime())
            	                	+ " ago");
                        timeLabel.addClassName("duration-value");
	                    
	                    // The time is added before the node id, so it reads first.
	                    display.add(timeLabel, nodeId);
	                    return display; 
	                }
	            )
	        )
            .setHeader("Oldest").setFlexGrow(1).setKey("oldest");
		
		slowestGrid.addColumn(
	            new ComponentRenderer<>(
	                (Node item) -> { 
	                    Div display = new Div();
                        
                        Span nodeId = new Span(" " + item.getNodeId());
	                    nodeId.addClassName("duration-unit");

                        // Shows the node's last outgoing purge duration in milliseconds, formatted
                        // the same way but with no suffix.
                        Span timeLabel = new Span(
            	                ButtonFactory.formatDurationLargestUnitOnlyShort(item.getPurgeOutgoingLastMs()));
                        timeLabel.addClassName("duration-value");
	                    
	                    display.add(timeLabel, nodeId);
	                    return display; 
	                }
	            )
	        )
            .setHeader("Slowest").setFlexGrow(1).setKey("slowest");

		oldestGrid.setSizeFull();
		slowestGrid.setSizeFull();
        oldestGrid.addClassName("grid-no-borders");
        slowestGrid.addClassName("grid-no-borders");
		
		HorizontalLayout layout = new HorizontalLayout();
		layout.setSizeFull();
		layout.add(oldestGrid);
		layout.add(slowestGrid);
		
	    contentLayout.expand(oldestGrid);
	    contentLayout.expand(slowestGrid);
	    
        contentLayout.add(layout);

        contentLayout.setSpacing(false);

	}

	@Override
	public void refresh() {

		// Empties both node lists without fetching again. The average and its label keep their
		// last values.
		oldestNodes.clear();		
		slowestNodes.clear();		
		
	}

	@Override
	public void setEngine(ISymmetricEngine engine) {

		// Each list is capped at five nodes by the argument passed to the service. The engine
		// parameter takes no part in these calls.
		oldestNodes = controller.getProConsoleService().getOldestPurgeNodes(5);
		slowestNodes = controller.getProConsoleService().getSlowestPurgeNodes(5);
		averagePurgeMs = controller.getProConsoleService().getAveragePurge();
		
	}

	@Override
	public void reload() {
		
		oldestGrid.setItems(oldestNodes);
		slowestGrid.setItems(slowestNodes);
		durationLabel.setText(ButtonFactory.formatDurationLargestUnitOnlyShort(averagePurgeMs));
		
	}
}
