/*
 * Shows one dashboard badge per pinned monitor summary, styled by whether the monitor has fired
 * and how severe it is. The constructor must run setEngine before reload, because setEngine fills
 * the summaries list that reload draws. setEngine fetches the summaries through the controller and
 * passes them to decorateSummaries, which recounts offline-node and batch-error monitors from
 * their events. Clicking a badge opens a window listing that monitor's events.
 */
package com.norsator.symmetric.console.impl;

import com.google.gson.Gson;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.model.MonitorSummary;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.vaadin.ui.common.Label;

public class MonitorSummaryPanel extends AbstractDashboardPanel {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Filled by setEngine and read by reload; it is replaced as a whole, not merged.
     */
    List<MonitorSummary> summaries = new ArrayList<>();
    
    FlexLayout layout = new FlexLayout();

    public MonitorSummaryPanel(final ConsoleController controller) {
        super("Monitor Summary", controller);
        contentLayout.add(createInfoHeader("Monitors", 
                new Label("Summary of monitors running across all nodes"),
                new Icon(VaadinIcon.CROSSHAIRS)));
        contentLayout.add(layout);
        layout.setAlignContent(FlexLayout.ContentAlignment.SPACE_BETWEEN);
        layout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        setEngine(controller.getSymmetricEngine());
        reload();
    }

    @Override
    public void refresh() {
    }
    
    @Override
    public void setEngine(ISymmetricEngine engine) {
        // The passed engine is not read here; the summaries come from the controller's console
        // service.
        summaries = decorateSummaries(controller.getProConsoleService().getMonitorSummary());
    }

    @Override
    public void reload() {
        // Clearing first lets reload be called again without stacking duplicate badges.
        layout.removeAll();
        for (MonitorSummary summary : summaries) {
            if (!summary.isPinned()) {
                continue;
            }
            Div badge = new Div();
            badge.addClassName("tag-lg");

            Label monitorLabel = new Label(summary.getMonitorId());
            monitorLabel.addClassName("tag-lg-title");
            
            badge.setId(summary.getMonitorId());
                        
            // A positive node count marks a fired monitor. For offlineNodes the badge shows the
            // value that decorateSummaries set, which is the number of distinct offline nodes,
            // instead of the node count.
            if(summary.getNodeCount()>0) {                
                Label monitorCount = new Label(summary.getType().equals("offlineNodes") ?
                        String.valueOf(summary.getValue()) :
                        String.valueOf(summary.getNodeCount()));
                monitorCount.setWidthFull();
                monitorCount.addClassName("monitor-count");
                Label monitorCountLabel = new Label(summary.printThreshold());
                monitorCountLabel.addClassName("tag-lg-label");
                
                badge.add(monitorLabel, monitorCount, monitorCountLabel);
                // Only levels 100, 200 and 300 map to a style class; any other level leaves the
                // badge without one.
                switch (summary.getSeverityLevel()) {
                case 100:
                    badge.addClassName("info-n");
                    break;
                case 200:
                    badge.addClassName("warn-n");
                    break;
                case 300:
                    badge.addClassName("error-n");
                }
            } else {
                badge.addClassName("healthy-n");
                Icon icon = new Icon(VaadinIcon.CHECK);
                icon.setSize("20px");
                badge.add(monitorLabel, icon);
            }

            // The badge id holds the monitor id, used to open its events
            badge.addClickListener((ComponentEventListener) clickEvent -> {
                ClickEvent event = (ClickEvent) clickEvent;
                if (event != null) {
                    // Reads back the id set on the badge above, so each listener opens the events
                    // of its own monitor.
                    String monitorId = ((Div) event.getSource()).getId().get();
                    // Events are fetched when the badge is clicked, so the window shows the events
                    // current at that moment.
                    new MonitorEventWindow(controller, controller.getMonitorService().
                            getMonitorEventsByMonitorId(monitorId)).open();
                }
            });
            layout.add(badge);
        }
    }
    
    /**
     * Returns the same list it receives, mutated in place. A null or empty list comes back
     * untouched, and types other than the two handled here keep their values.
     */
    public List<MonitorSummary> decorateSummaries(List<MonitorSummary> monitors) {
        
        if(monitors==null || monitors.size()<=0) {
            return monitors;
        }
        
        Gson gson = ButtonFactory.getMonitorEventGson();
        
        for (MonitorSummary summary : monitors) {
            if("offlineNodes".equals(summary.getType())) {
                List<MonitorEvent> events = controller.getMonitorService().getMonitorEventsByMonitorId(summary.getMonitorId());
                Set<String> offlineNodes = new HashSet<>();
                for (MonitorEvent monitorEvent : events) {
                    // Each event's details are parsed as a JSON array of node ids. The set removes
                    // repeats across events, so ["n1","n2"] and ["n2","n3"] give a value of 3.
                    List<String> details = gson.fromJson(monitorEvent.getDetails(), List.class);
                    for (String string : details) {
                        offlineNodes.add(string);
                    }
                }
                summary.setValue(offlineNodes.size());
                continue;
            } else if("batchError".equals(summary.getType())) {
                List<MonitorEvent> events = controller.getMonitorService().getMonitorEventsByMonitorId(summary.getMonitorId());
                Set<String> batchErrors = new HashSet<>();
                for (MonitorEvent monitorEvent : events) {
                    
                    // Each event's details hold lists of the incoming and outgoing batches in
                    // error at the event's node.
                    BatchErrorHolder wrapper = gson.fromJson(monitorEvent.getDetails(), BatchErrorHolder.class);
                    if(!wrapper.getIncomingBatches().isEmpty()) {
                        for (IncomingBatch batch : wrapper.getIncomingBatches()) {
                            // The key is the batch id, then the sending node, then the receiving
                            // node, matching the outgoing key below. Batch 42 sent from A to B and
                            // reported by both A and B becomes "42AB" both times, so it is counted
                            // once.
                            batchErrors.add(batch.getBatchId()+batch.getNodeId()+monitorEvent.getNodeId());
                            logger.info("BATCH IN ["+batch.getBatchId()+"] "+batch.getNodeId()+ " to "+monitorEvent.getNodeId());
                        }
                    }
                    if(!wrapper.getOutgoingBatches().isEmpty()) {
                        for (OutgoingBatch batch : wrapper.getOutgoingBatches()) {
                            batchErrors.add(batch.getBatchId()+monitorEvent.getNodeId()+batch.getNodeId());
                            logger.info("BATCH OUT ["+batch.getBatchId()+"] "+monitorEvent.getNodeId()+ " to "+batch.getNodeId());
                        }
                    } 
                }
                // The node count ends up holding the number of distinct failed batches, which
                // reload shows as the badge number.
                summary.setNodeCount(batchErrors.size());
            }
        }
        return monitors;
        
    }

}
