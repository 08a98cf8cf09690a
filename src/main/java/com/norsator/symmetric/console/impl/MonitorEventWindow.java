/*
 * Builds a resizable dialog listing monitor events in a grid, one row per event after duplicates
 * are merged. The constructor sorts the incoming events by severity, passes them through
 * mergeEvents, then builds the columns: a bean grid trimmed to a few properties, plus custom
 * Severity, Message and Occurred columns. The Message renderer decodes each event's JSON details
 * with the Gson instance from ButtonFactory and picks a layout by event type. For batch errors it
 * delegates to addBatchDetails, which turns one incoming batch into four styled rows.
 */
package com.norsator.symmetric.console.impl;

import com.google.gson.Gson;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.NativeLabel;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.IncomingBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorEventWindow extends BaseDialog {

    private static final long serialVersionUID = 1L;

    protected final Logger log = LoggerFactory.getLogger(getClass());
    final Logger logger = LoggerFactory.getLogger(getClass());
    
    protected Map<String,AbstractBatch> batches = new HashMap<String,AbstractBatch>();

	/**
	 * The caller's collection is never modified; the sorted and merged result is what the grid
	 * shows.
	 */
	public MonitorEventWindow(ConsoleController controller, Collection<MonitorEvent> events) {
		super(controller, "Monitor Event Summary");
		setWidth("80%");
		setHeight("80%");
		setResizable(true);
		setCloseOnEsc(true);
		setCloseOnOutsideClick(true);

		VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.setWidthFull();
		mainLayout.setClassName("dialog-content");
		addAndExpand(mainLayout);

		BatchErrorType batchErrorType = new BatchErrorType();
		
		// Creating the grid from the bean class makes one column per MonitorEvent property. The
		// removals below must leave exactly the columns that setColumnOrder names later.
		Grid<MonitorEvent> grid = new Grid<MonitorEvent>(MonitorEvent.class);
        // Sort events by severity level, highest first
		events = events.stream().sorted(Comparator.comparingInt(MonitorEvent::getSeverityLevel).reversed()).collect(Collectors.toList());
		// Sorting happens before merging, so mergeEvents receives the events highest severity
		// first.
		events = mergeEvents(events);
		
		grid.setItems(events);

		grid.removeColumnByKey("hostName");
		grid.removeColumnByKey("resolved");
		grid.removeColumnByKey("notified");
		grid.removeColumnByKey("insight");
		grid.removeColumnByKey("notBefore");
		grid.removeColumnByKey("approvedOption");
		grid.removeColumnByKey("approvedBy");
		grid.removeColumnByKey("approvalProcessed");
		grid.removeColumnByKey("type");
		grid.removeColumnByKey("count");
		grid.removeColumnByKey("severityLevel");
		grid.removeColumnByKey("details");
		grid.removeColumnByKey("lastUpdateTime");
		grid.removeColumnByKey("value");
		grid.removeColumnByKey("eventTime");

		grid.addColumn(new ComponentRenderer<>((MonitorEvent event) -> {
			Div d = new Div();
			// Levels 100, 200 and 300 get info, warn and error styling. Any other level keeps only
			// the generic tag classes, and its label comes from whatever the severity name map
			// holds for that level.
			if (event.getSeverityLevel() == 100) {
				d.addClassName("info-sm");
			} else if (event.getSeverityLevel() == 200) {
				d.addClassName("warn-sm");
			} else if (event.getSeverityLevel() == 300) {
				d.addClassName("error-sm");
			}
			d.add(Monitor.getSeverityLevelNames().get(event.getSeverityLevel()));
			d.addClassName("tag");
			d.addClassName("value-strong");

			return d;
		})).setKey("severity").setHeader("Severity");


		grid.addColumn(new ComponentRenderer<>((MonitorEvent event) -> {
			Div all = new Div();
            Gson gson = ButtonFactory.getMonitorEventGson();
            // Only the first incoming batch in a batch error is rendered, even when the details
            // list several. An empty batch list produces an empty cell.
            if (event.getType().equals(batchErrorType.getTypeName())) {
                BatchErrorHolder wrapper = gson.fromJson(event.getDetails(), BatchErrorHolder.class);
                if(wrapper.getIncomingBatches().size() > 0) {
                    IncomingBatch batch = wrapper.getIncomingBatches().get(0);
                    addBatchDetails(batch, event, all);
                }
            } else if (event.getType().equals("offlineNodes")) {
                Div header = new Div();
                header.add("Offline Nodes");
                header.addClassName("value-numeric");
                all.add(header);                
                // Offline node details are expected to be a JSON array of node id strings, and
                // each id is shown as its own small tag.
                List<String> nodes = gson.fromJson(event.getDetails(), List.class);
                for (String node : nodes) {
                    Span nodeSpan = new Span();
                    nodeSpan.add(node);
                    nodeSpan.addClassName("tag-sm");
                    nodeSpan.addClassName("info-n");
                    all.add(nodeSpan);                    
                }
            } else if (event.getDetails() != null) {
				all.add(new NativeLabel(event.getDetails()));
			}			

			return all;
		})).setKey("message").setHeader("Message");
		
		// The comparator sorts this column on the raw event timestamp instead of the rendered
		// relative text.
		grid.addColumn(new ComponentRenderer<>((MonitorEvent event) -> {
		    Div display = new Div();		    
		    if (event.getEventTime() != null) {
		        // Elapsed time is measured in milliseconds against the current clock at render
		        // time, so the text reflects when the row was drawn, not when the dialog opened.
		        Span rowsValue = new Span(ButtonFactory.formatDurationLargestUnitOnlyShort((new Date().getTime() - event.getEventTime().getTime())) + " ago");
		        rowsValue.addClassName("value-basic");
		        display.add(rowsValue);
		    }
		    return display;
		})).setHeader("Occurred").setFlexGrow(1).setKey("eventTime").setComparator(Comparator.comparing(MonitorEvent::getEventTime));

		// Vaadin requires this list to name every column currently in the grid. Adding a property
		// to MonitorEvent without removing its column above, or without listing it here, makes
		// this call fail.
		grid.setColumnOrder(Arrays.asList(grid.getColumnByKey("severity"),
                grid.getColumnByKey("monitorId"),
                grid.getColumnByKey("prettyPrint"),
                grid.getColumnByKey("nodeId"),
                grid.getColumnByKey("threshold"),
                grid.getColumnByKey("message"),
                grid.getColumnByKey("eventTime")));
		
		grid.getColumnByKey("severity").setAutoWidth(true).setFlexGrow(0);
		grid.getColumnByKey("nodeId").setAutoWidth(true).setFlexGrow(0).setHeader("Reported By");
		grid.getColumnByKey("monitorId").setAutoWidth(true).setFlexGrow(0);
		grid.getColumnByKey("prettyPrint").setAutoWidth(true).setFlexGrow(0).setHeader("Value");		
		grid.getColumnByKey("threshold").setAutoWidth(true).setFlexGrow(0);
        grid.getColumnByKey("eventTime").setAutoWidth(true).setFlexGrow(0);
		grid.getColumnByKey("message").setFlexGrow(1);
		
		grid.addClassName("value-basic");

		// This runs after all columns exist, so the built-in and custom columns alike become
		// resizable and sortable.
		for (Grid.Column<MonitorEvent> column : grid.getColumns()) {
			column.setResizable(true);
			column.setSortable(true);
		}

		mainLayout.add(grid);
		this.add(mainLayout);

		// The dialog can also be dismissed with Escape or an outside click; this button is the
		// explicit way to close it.
		Button closeButton = ButtonFactory.createPrimaryButton(controller.getMessage("Close"), event -> {
			close();
		});

		getFooter().add(closeButton);
	}
	
	/**
	 * The first row shows the flow from the batch's node to the node that reported the event. The
	 * following rows show the batch id, the table summary, and the SQL message styled as an error
	 * tag.
	 */
	protected void addBatchDetails(AbstractBatch batch, MonitorEvent event, Div all) {

        Div rowTarget = new Div();
        rowTarget.addClassName("spaced");
        Span pathSource = new Span(batch.getNodeId() + "  ");
        Icon arrow = new Icon(VaadinIcon.ARROWS_LONG_RIGHT); 
        Span pathTarget = new Span("  " + event.getNodeId());
        rowTarget.add(pathSource, arrow, pathTarget);
            
        Div rowBatch = new Div();
        rowBatch.addClassName("spaced");
        Span labelBatch = new Span("Batch - ");
        labelBatch.addClassName("duration-unit");
        Span labelBatchValue = new Span(String.valueOf(batch.getBatchId()));
        labelBatchValue.addClassName("value-numeric");
        rowBatch.add(labelBatch, labelBatchValue);
        
        Div rowTables = new Div();
        rowTables.addClassName("spaced");
        Span tablesLabel = new Span("Table(s) - ");
        tablesLabel.addClassName("duration-unit");
        Span tables = new Span(batch.getSummary());
        rowTables.add(tablesLabel, tables);
        
        Div rowMessage = new Div();
        rowMessage.addClassName("spaced");
        Span message = new Span(batch.getSqlMessage());
        message.addClassName("tag");
        message.addClassName("error-sm");
        message.addClassName("value-strong");
        rowMessage.add(message);
        
        all.add(rowTarget, rowBatch, rowTables, rowMessage);
    }
	
	 // Removes duplicate batch error and offline node events; if any other type is present the events are returned unmerged
	 public Collection<MonitorEvent> mergeEvents(Collection<MonitorEvent> events) {
	        // Merged events are keyed so that a later event with the same key replaces an earlier
	        // one, and the last one seen is kept.
	        Map<String, MonitorEvent> mergedEvents = new HashMap<String, MonitorEvent>();

	        Gson gson = ButtonFactory.getMonitorEventGson();
	        for (MonitorEvent event : events) {
	            if ("batchError".equals(event.getType())) {
	                BatchErrorHolder wrapper = gson.fromJson(event.getDetails(), BatchErrorHolder.class);
	                // A batch error whose details hold no incoming batches adds nothing to the
	                // map, so it disappears from the merged result.
	                if (!wrapper.getIncomingBatches().isEmpty()) {	                    
	                    for (IncomingBatch batch : wrapper.getIncomingBatches()) {
	                        // The key joins the batch id, the batch's node and the reporting node.
	                        // For example, batch 42 from node store-1 reported by corp gives
	                        // "42store-1corp". An event that carries several batches is stored
	                        // under several keys, but the map values still point to the same
	                        // event.
	                        mergedEvents.put(batch.getBatchId() + batch.getNodeId() + event.getNodeId(), event);
	                    }
	                }
	            } else if ("offlineNodes".equals(event.getType())) {
	                // keyed by the offline node list in the details
	                mergedEvents.put(event.getDetails(), event);
                } else {
	                return events;
	            }
	        }

	        // The values come back in HashMap order, so the severity order from the constructor's
	        // sort is not kept.
	        return mergedEvents.values();
	    }	 
}
