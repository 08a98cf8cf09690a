/*
 * Shows a list of monitor events in a resizable dialog as a grid, most severe first. The
 * constructor does all the work. It sorts the events and lets the grid build bean columns from
 * MonitorEvent, then drops most of them and adds two rendered columns for severity and message.
 * After that it fixes column order and widths, and places the grid and a close button. The message
 * column decodes batch error details from JSON so the first failing batch's SQL message is shown
 * instead of raw text.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.NativeLabel;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({ "serial", "deprecation" })
public class MonitorSummaryWindow extends BaseDialog {
        
    final Logger log = LoggerFactory.getLogger(getClass());

	// Takes the events to show. They are sorted into a new list, so the caller's collection is not
	// reordered.
	public MonitorSummaryWindow(final ConsoleController controller, Collection<MonitorEvent> events)  {
        
        super(controller, "Monitor Summary");

        this.setWidth("80%");
        this.setHeight("80%");
        this.setResizable(true);
        // Escape, a click outside the dialog and the footer button all close it.
        this.setCloseOnEsc(true);
        this.setCloseOnOutsideClick(true);

        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setWidthFull();
        mainLayout.setClassName("dialog-content");
        addAndExpand(mainLayout);        
        
        BatchErrorType batchErrorType = new BatchErrorType();
        
        Grid<MonitorEvent> grid = new Grid<>(MonitorEvent.class);

        // Sorts by severity level in descending order, so levels 100, 300, 200 come out as 300,
        // 200, 100.
        events = events.stream()
                .sorted(Comparator.comparingInt(MonitorEvent::getSeverityLevel).reversed())
                .collect(Collectors.toList());
        
        grid.setItems(events);
        
        // Show only the columns we care about
        grid.removeColumnByKey("nodeId");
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
        // Severity and details are dropped because the rendered severity and message columns added
        // below replace them.
        grid.removeColumnByKey("severityLevel");
        grid.removeColumnByKey("details");
        grid.removeColumnByKey("lastUpdateTime");
        grid.removeColumnByKey("value");

        // add a formatted severity column
        grid
            .addColumn(
                new ComponentRenderer<>(
                    (MonitorEvent event) -> { 
                        Icon icon = null;
                        Div d = new Div();

        				// Every event gets a stop icon. Only levels 100, 200 and 300 set a color;
        				// any other level leaves the icon at its default color.
        				icon = new Icon(VaadinIcon.STOP);
        				icon.setSize("24px");

                        if (event.getSeverityLevel() == 100) {
                        	
                        	icon.setColor("#FFD700");

                        } else if (event.getSeverityLevel() == 200) {
                        	
                        	icon.setColor("#f39c12");

                        } else if (event.getSeverityLevel() == 300) {
                        	
                        	icon.setColor("#FF6962");
                        }
                        
                    	if (icon != null) {
                    		d.add(icon);
                    		// The label text is looked up from the monitor severity names by the
                    		// event's numeric level, after two spaces that separate it from the
                    		// icon.
                    		d.add("  " + Monitor.getSeverityLevelNames().get(event.getSeverityLevel()));
                    	}                         
                        
                        return d;
                    }
                ))
            .setKey("severity").setHeader("Severity");
        
        grid
            .addColumn(
                new ComponentRenderer<>(
                    (MonitorEvent event) -> { 
                    	// Only events whose type equals the batch error type name are decoded as
                    	// JSON. This check runs for each rendered row.
                    	if (event.getType().equals(batchErrorType.getTypeName())) {
                    		// Details are parsed into a BatchErrorHolder with the monitor event
                    		// Gson instance from ButtonFactory.
                    		BatchErrorHolder wrapper = ButtonFactory.getMonitorEventGson().fromJson(event.getDetails(), BatchErrorHolder.class);
                    		// Outgoing batches win over incoming: if both lists have entries, only
                    		// the first outgoing batch's SQL message is shown. If both are empty,
                    		// control falls through to the raw details below.
                    		if (wrapper.getOutgoingBatches().size() > 0) {
                    			return new NativeLabel(wrapper.getOutgoingBatches().get(0).getSqlMessage());
                    		}  else if (wrapper.getIncomingBatches().size() > 0) {
                    			return new NativeLabel(wrapper.getIncomingBatches().get(0).getSqlMessage());
                    		}
                    	}
                        // Null details become an empty string in the label.
                        return new NativeLabel(event.getDetails() == null ? "" : event.getDetails());                        
                    }
                ))
            .setKey("message").setHeader("Message");
            
        // Vaadin requires this list to name every column the grid still has. Any property column
        // left unremoved above, or any new rendered column, must be listed here or the call fails.
        grid.setColumnOrder(Arrays.asList(
        		grid.getColumnByKey("severity"),
        		grid.getColumnByKey("monitorId"),
        		grid.getColumnByKey("prettyPrint"),  // this is the formatted value we want, not 'value'
        		grid.getColumnByKey("threshold"),
        		grid.getColumnByKey("message"),
        		grid.getColumnByKey("eventTime")
        		)
            );

        // The fixed columns size to their content and do not grow, so only the message column
        // takes the spare width.
        grid.getColumnByKey("severity").setAutoWidth(true).setFlexGrow(0);
        grid.getColumnByKey("monitorId").setAutoWidth(true).setFlexGrow(0);
        grid.getColumnByKey("prettyPrint").setAutoWidth(true).setFlexGrow(0).setHeader("Value");
        grid.getColumnByKey("threshold").setAutoWidth(true).setFlexGrow(0);
        grid.getColumnByKey("eventTime").setAutoWidth(true).setFlexGrow(0);
        grid.getColumnByKey("message").setFlexGrow(1);
        
        // Every column is made resizable and sortable by the user.
        for (Grid.Column<MonitorEvent> column : grid.getColumns()) {
            column.setResizable(true);
            column.setSortable(true);
        }
 
        mainLayout.add(grid);
        
        this.add(mainLayout);

        // The close button goes in the dialog footer, with its text taken from
        // controller.getMessage.
        Button closeButton = 
            ButtonFactory.createPrimaryButton(
                controller.getMessage("Close"),
                event -> { 
                	close(); 
                }
            );
        
        getFooter().add(closeButton);

 	}

}
