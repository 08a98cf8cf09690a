/*
 * Lists the engine's logged error and warning summaries in a dashboard grid with a status bullet,
 * the message, the last and first occurrence and the count. reload pulls the summaries through
 * setEngine, sorts them and shows them, putting a placeholder with no level in their place when
 * there are none. A message that names an outgoing batch becomes a link to that batch. The Clear
 * button resets the shared lastClearTime, clears the stored summaries and reloads the grid. The
 * header reports how many minutes the list covers.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.GoToOutgoingBatchesListener;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.util.LogSummaryAppenderUtils;
import org.norsator.util.LogSummary;
import org.slf4j.event.Level;

public class LoggingAlertPanel extends AbstractDashboardPanel {
    private static final long serialVersionUID = 1L;
    /**
     * The pattern matches this prefix followed by a hyphenated id, such as "outgoing batch
     * 001-42". The prefix length is later cut off to leave "001-42".
     */
    private static final String OUTGOING_BATCH_PREFIX = "outgoing batch ";
    private static final Pattern OUTGOING_BATCH_PATTERN =
            Pattern.compile(OUTGOING_BATCH_PREFIX + "[\\w\\d]*-[\\w\\d]*");
    Grid<LogSummary> alertGrid;
    protected Span summaryLabel;

    /**
     * Refilled in place by setEngine and handed to the grid by reload.
     */
    List<LogSummary> summaries = new ArrayList();

    /**
     * Static, so every panel in the JVM shares it. -1 means no clear time is known yet.
     */
    protected static long lastClearTime = -1l;

    public LoggingAlertPanel(final ConsoleController controller) {
        super("Logging Alerts", controller);
        setSizeFull();
        alertGrid = new Grid<>(LogSummary.class);
        alertGrid.removeAllColumns();
        alertGrid.setSizeFull();
        alertGrid.addClassName("nohscroll");
        alertGrid.addClassName("dashboard");
        alertGrid.getElement().getThemeList().add("compact");
        // Set only while it is still negative, so the first panel seeds it with the engine's last
        // restart time. If that time is null it stays -1, and the next panel tries again.
        if (lastClearTime < 0) {
            lastClearTime = controller.getSymmetricEngine().getLastRestartTime() != null ? controller.getSymmetricEngine()
                    .getLastRestartTime().getTime() : -1l;
        }
        // A summary with no level is the placeholder and gets a green bullet. ERROR gets red, and
        // any other level gets yellow.
        Grid.Column<LogSummary> imageColumn = alertGrid.addColumn(new ComponentRenderer<Component, LogSummary>(summary -> {
            if (summary.getLevel() == null) {
                return ButtonFactory.createImage(controller.getContextPath(), "/icons/bullet_green.png");
            } else {
                return ButtonFactory.createImage(controller.getContextPath(), summary.getLevel() == Level.ERROR
                        ? "/icons/bullet_red.png" : "/icons/bullet_yellow.png");
            }
        }));
        imageColumn.setKey("image");
        // Every cell in this column gets the same part name, for styling.
        imageColumn.setPartNameGenerator((SerializableFunction<LogSummary, String>) summary -> "centerSmall");
        imageColumn.setFlexGrow(0);
        imageColumn.setWidth("30px");
        Grid.Column<LogSummary> messageColumn = alertGrid.addColumn(new ComponentRenderer<Component, LogSummary>(summary -> {
            Component messageComponent = null;
            if (summary.getLevel() == null) {
                return new Span("No Alerts");
            }
            String message = summary.getMessage();
            // Falls back to the throwable's message when the logged message is blank, and to an
            // empty string when both are missing.
            if (StringUtils.isBlank(message) && summary.getThrowable() != null) {
                message = summary.getThrowable().getMessage();
            }
            message = message == null ? "" : message;
            // Text is cut to 90 characters for display. Matching runs on the full text, and a batch
            // id that does not fit whole before the cut is not linked. The full message stays in the
            // title tooltip.
            String abrvMessage = StringUtils.abbreviate(message, 90);
            // StringUtils.abbreviate keeps 87 characters plus "..." when the text is longer than
            // 90. A 120-character message therefore has visibleLength 87, while a message of 90
            // characters or fewer keeps its full length.
            int visibleLength = abrvMessage.equals(message) ? message.length() : abrvMessage.length() - 3;
            Matcher matcher = OUTGOING_BATCH_PATTERN.matcher(message);
            // Only the first match is tried. If it ends past the visible text, the cell stays
            // plain even when a later batch id would fit.
            if (matcher.find() && matcher.end() <= visibleLength) {
                String nodeBatchId = matcher.group().substring(OUTGOING_BATCH_PREFIX.length());
                messageComponent = ButtonFactory.createLinkButton(abrvMessage,
                        new GoToOutgoingBatchesListener(controller, nodeBatchId));
            } else {
                messageComponent = new Span(abrvMessage);
            }
            messageComponent.getElement().setAttribute("title", message);
            return messageComponent;
        }));
        messageColumn.setKey("message");
        messageColumn.setHeader("Message");
        messageColumn.setFlexGrow(1);
        // The two date columns read the stored times as epoch milliseconds. They leave the
        // placeholder row blank, and the count column shows 0 for it.
        Grid.Column<LogSummary> lastOccurrenceColumn = alertGrid.addColumn((ValueProvider<LogSummary, Object>) summary -> {
            if (summary.getLevel() == null) {
                return null;
            } else {
                return ButtonFactory.formatDate(controller, new Date(summary.getMostRecentTime()));
            }
        });
        lastOccurrenceColumn.setKey("lastOccurrence");
        lastOccurrenceColumn.setHeader("Last Occurrence");
        lastOccurrenceColumn.setFlexGrow(0);
        Grid.Column<LogSummary> firstOccurrenceColumn = alertGrid.addColumn((ValueProvider<LogSummary, Object>) summary -> {
            if (summary.getLevel() == null) {
                return null;
            } else {
                return ButtonFactory.formatDate(controller, new Date(summary.getFirstOccurranceTime()));
            }
        });
        firstOccurrenceColumn.setKey("firstOccurrence");
        firstOccurrenceColumn.setHeader("First Occurrence");
        firstOccurrenceColumn.setFlexGrow(0);
        Grid.Column<LogSummary> countColumn = alertGrid.addColumn((ValueProvider<LogSummary, Object>) summary -> {
            if (summary.getLevel() == null) {
                return 0;
            } else {
                return summary.getCount();
            }
        });
        countColumn.setKey("summaryCount");
        countColumn.setHeader("Count");
        countColumn.setFlexGrow(0);
        for (Grid.Column<LogSummary> column : alertGrid.getColumns()) {
            column.setResizable(true);
        }
        summaryLabel = new Span();
        Button clearButton = new Button("Clear");
        clearButton.addClassName("small");
        // The intersection cast makes the lambda Serializable, as the panel's serializable state
        // requires.
        clearButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // The clear time is set before the summaries are cleared and the panel reloaded, so
            // the header's minute count restarts from zero.
            lastClearTime = System.currentTimeMillis();
            LogSummaryAppenderUtils.clearAllLogSummaries(controller.getSymmetricEngine().getEngineName());
            controller.refreshAlerts();
            reload();
        });
        contentLayout.add(createInfoHeader("Alerts", summaryLabel, new Icon(VaadinIcon.BELL)), alertGrid, clearButton);
        contentLayout.expand(alertGrid);
        contentLayout.setHorizontalComponentAlignment(FlexComponent.Alignment.END, clearButton);

    }

    @Override
    public void refresh() {

    }

    @Override
    public void setEngine(ISymmetricEngine engine) {
        // Replaces the list contents with errors first, then warnings. reload sorts them afterward
        // by LogSummary's own ordering.
        summaries.clear();
        summaries.addAll(LogSummaryAppenderUtils.getLogSummaryErrors(engine.getEngineName()));
        summaries.addAll(LogSummaryAppenderUtils.getLogSummaryWarnings(engine.getEngineName()));
    }

    @Override
    public void reload() {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        setEngine(engine);
        Collections.sort(summaries);
        // The minutes since the last clear are capped at the retention parameter. For example,
        // with lastClearTime at -1 the difference is huge, so with a retention of 60 the header
        // reads "past 60 minutes".
        int minutes = (int) ((System.currentTimeMillis() - lastClearTime) / 60000.0);
        if (minutes > engine.getParameterService().getInt("purge.log.summary.retention.minutes")) {
            minutes = engine.getParameterService().getInt("purge.log.summary.retention.minutes");
        }
        summaryLabel.setText("Showing alerts that have occurred in the past " + minutes + " minutes.");
        alertGrid.getDataProvider().refreshAll();
        alertGrid.setItems(summaries);
        if (summaries.size() > 0) {
            alertGrid.setItems(summaries);
        } else {
            // an empty summary (no level) renders as the "No Alerts" row
            LogSummary sum = new LogSummary();
            List l = new ArrayList();
            l.add(sum);
            alertGrid.setItems(l);
        }

    }
}
