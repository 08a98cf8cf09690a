/*
 * Builds a dashboard grid of recent activity by merging three sources into one list of time, type
 * and description rows. setEngine collects up to MAX_ROWS console events, MAX_ROWS outgoing
 * batches and MAX_ROWS incoming batches. It sorts them newest first and keeps the top MAX_ROWS in
 * recentItems. reload then shows that stored list in the grid, so setEngine must run before reload
 * or the grid shows an empty list. refresh does nothing, so the rows only change when setEngine is
 * called again.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.service.FilterCriterion;

/**
 * Dashboard panel listing the most recent activity, newest first: the latest console events
 * together with the latest outgoing and incoming batches.
 */
public class RecentPanel extends AbstractDashboardPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Caps each source and also the merged result, so at most 10 rows are ever shown.
     */
    protected static final int MAX_ROWS = 10;

    private Grid<RecentItem> recentGrid;

    /**
     * Holds the rows built by the last setEngine call until reload shows them. It starts empty.
     */
    private List<RecentItem> recentItems = new ArrayList<>();

    public RecentPanel(ConsoleController controller) {
        super("Recent", controller);
        setSizeFull();

        recentGrid = new Grid<>();
        recentGrid.addColumn((ValueProvider<RecentItem, String>) item -> ButtonFactory.formatDate(controller, item.time, true))
                .setKey("time").setHeader(controller.getMessage("Time")).setFlexGrow(0).setAutoWidth(true);
        recentGrid.addColumn((ValueProvider<RecentItem, String>) item -> item.type)
                .setKey("type").setHeader(controller.getMessage("Type")).setFlexGrow(0).setAutoWidth(true);
        recentGrid.addColumn((ValueProvider<RecentItem, String>) item -> item.description)
                .setKey("description").setHeader(controller.getMessage("Description")).setFlexGrow(1);
        // Lets the user drag every column's width, including the two columns sized by auto width.
        for (Grid.Column<RecentItem> column : recentGrid.getColumns()) {
            column.setResizable(true);
        }
        recentGrid.addClassName("nohscroll");
        recentGrid.addClassName("dashboard");
        recentGrid.getElement().getThemeList().add("compact");
        recentGrid.setSizeFull();

        contentLayout.add(createInfoHeader(controller.getMessage("Recent"),
                new Span(controller.getMessage("Most recent console events and batches")), new Icon(VaadinIcon.CLOCK)),
                recentGrid);
        // Gives the grid the space in the content layout that the header leaves free.
        contentLayout.expand(recentGrid);
    }

    @Override
    public void refresh() {
    }

    @Override
    public void setEngine(ISymmetricEngine engine) {
        List<RecentItem> items = new ArrayList<>();
        // Takes the first MAX_ROWS events in the order the service returns them. Fewer than 10
        // events are all kept, and an empty list adds nothing.
        List<ConsoleEvent> events = controller.getConsoleEventService().getEvents(null);
        for (ConsoleEvent event : events.subList(0, Math.min(MAX_ROWS, events.size()))) {
            // The description is code and user, plus ": value" only when the event has a value.
            // For example, a code LOGIN from user admin with no value reads "LOGIN (admin)".
            items.add(new RecentItem(event.getCreateTime(), controller.getMessage("Console Event"),
                    event.getEventCode() + " (" + event.getUserId() + ")"
                            + (event.getValue() != null ? ": " + event.getValue() : "")));
        }
        // Asks for rows from offset 0, at most MAX_ROWS, with no filters, ordered by
        // lastUpdatedTime descending, so only the newest batches are read.
        for (OutgoingBatch batch : engine.getOutgoingBatchService().listOutgoingBatchesWithLimit(0, MAX_ROWS,
                new ArrayList<FilterCriterion>(), "lastUpdatedTime", "DESC")) {
            items.add(new RecentItem(batch.getLastUpdatedTime(), controller.getMessage("Outgoing Batch"),
                    batch.getNodeBatchId() + " " + batch.getChannelId() + " " + batch.getStatus()));
        }
        for (IncomingBatch batch : engine.getIncomingBatchService().listIncomingBatchesWithLimit(0, MAX_ROWS,
                new ArrayList<FilterCriterion>(), "lastUpdatedTime", "DESC")) {
            items.add(new RecentItem(batch.getLastUpdatedTime(), controller.getMessage("Incoming Batch"),
                    batch.getNodeBatchId() + " " + batch.getChannelId() + " " + batch.getStatus()));
        }
        // Orders the merged rows newest first, with rows that have no time placed last. With 10
        // events and 10 of each batch type, 30 rows are sorted here.
        items.sort(Comparator.comparing((RecentItem item) -> item.time, Comparator.nullsLast(Comparator.reverseOrder())));
        // Copies the first MAX_ROWS rows into a new list, so the stored rows do not depend on the
        // temporary list. From 30 sorted rows, the 10 newest remain.
        recentItems = new ArrayList<>(items.subList(0, Math.min(MAX_ROWS, items.size())));
    }

    @Override
    public void reload() {
        // Replaces the grid's rows with the list from the last setEngine call.
        recentGrid.setItems(recentItems);
    }

    static class RecentItem implements Serializable {

        private static final long serialVersionUID = 1L;

        final Date time;

        final String type;

        final String description;

        RecentItem(Date time, String type, String description) {
            this.time = time;
            this.type = type;
            this.description = description;
        }
    }
}
