/*
 * Shows channel statistics as a graph for a period the user picks as a number of hours or days,
 * with a data-type select and links that select all or no series. Changes to the data-type select,
 * period field or unit select call controller.refreshDashboard. setEngine reads the current
 * filters, queries the statistic service for the period and stores the results in statsByTime and
 * lastStatsTime. reload then pushes those stored values into the status label and the graph.
 * getPeriodMinutes converts the field and unit into minutes and resets a value it cannot read back
 * to "1".
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.graph.ChannelStatsGraph;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.textfield.TextFieldVariant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IStatisticService;
import org.norsator.symmetric.statistic.ChannelStats;

public class GraphPanel extends AbstractDashboardPanel {

    private static final long serialVersionUID = 1L;

    protected TextField periodField;

    protected Select<String> unitSelect;

    protected Select<String> dataTypeSelect;

    protected ChannelStatsGraph statsGraph;

    /**
     * Stats from the last setEngine call, grouped by time; the TreeMap keeps the dates sorted, and
     * the field stays null until setEngine runs.
     */
    protected TreeMap<Date, Map<String, ChannelStats>> statsByTime;

    Span statusLabel = new Span();

    /**
     * refresh sets this to the current time; setEngine replaces it with the node's earliest stats
     * time, and reload shows "No stats are available" when it is null.
     */
    Date lastStatsTime;

    public GraphPanel(ConsoleController controller) {
        super("Channel Performance", controller);
        setSizeFull();

        this.statsGraph = new ChannelStatsGraph(controller);

        FlexLayout filterPanel = new FlexLayout();
        filterPanel.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        filterPanel.getElement().setAttribute("theme", "spacing");

        dataTypeSelect = new Select<String>();
        setupDataTypeSelect(statsGraph);
        dataTypeSelect.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> {
            controller.refreshDashboard();
        });
        filterPanel.add(dataTypeSelect);

        periodField = new TextField();
        periodField.setValue("1");
        periodField.setWidth("3em");
        periodField.addThemeVariants(TextFieldVariant.LUMO_SMALL);
        periodField.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> {
            controller.refreshDashboard();
        });
        filterPanel.add(periodField);

        List<String> periodSizeList = new ArrayList<String>();
        periodSizeList.add(controller.getMessage("Hours"));
        periodSizeList.add(controller.getMessage("Days"));
        unitSelect = new Select<String>();
        unitSelect.setItems(periodSizeList);
        // The unit is stored as the localized text, so getPeriodMinutes finds days by comparing
        // against controller.getMessage("Days").
        unitSelect.setValue(controller.getMessage("Hours"));
        unitSelect.setWidth("95px");
        unitSelect.getElement().getThemeList().add("small");
        unitSelect.setEmptySelectionAllowed(false);
        unitSelect.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> {
            controller.refreshDashboard();
        });
        filterPanel.add(unitSelect);

        Button selectAll = ButtonFactory.createLinkButton(controller.getMessage("Select All"),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
                    statsGraph.selectAll();
                });
        selectAll.getStyle().set("margin-left", "16px");
        filterPanel.add(selectAll);

        Button selectNone = ButtonFactory.createLinkButton(controller.getMessage("Select None"),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
                    statsGraph.selectNone();
                });
        selectNone.getStyle().set("margin-left", "16px");
        filterPanel.add(selectNone);

        contentLayout.add(createInfoHeader("Channel Performance", statusLabel,
                new Icon(VaadinIcon.BOLT)), filterPanel, statsGraph);
        contentLayout.expand(statsGraph);
    }

    @Override
    public void refresh() {
        // Only the timestamp changes here; the stored stats are updated in setEngine.
        lastStatsTime = new Date();
    }

    @Override
    public void setEngine(ISymmetricEngine engine) {

        // The graph is given the period and data type before the query, because the start time and
        // bucket interval below are read back from statsGraph.
        statsGraph.setPeriodsInMinutes(getPeriodMinutes());
        statsGraph.setDataTypeToDisplay(dataTypeSelect.getValue());

        IStatisticService statisticsService = engine.getStatisticService();
        INodeService nodeService = engine.getNodeService();
        Calendar startTime = Calendar.getInstance();
        startTime.add(Calendar.MINUTE, -statsGraph.getPeriodsInMinutes());
        Calendar endTime = Calendar.getInstance();

        // Integer division sets one 5-minute step per 120 minutes of period: 1440 minutes gives
        // (1440 / 120) * 5 = 60, while 60 minutes gives 0, which falls back to 5 in the query
        // below.
        int interval = (statsGraph.getPeriodsInMinutes() / 120) * 5;

        String nodeId = engine.getNodeService().getCachedIdentity().getNodeId();
        lastStatsTime = statisticsService.getMinNodeStats(nodeId);

        statsByTime = statisticsService.getChannelStatsForPeriod(startTime.getTime(),
                endTime.getTime(), nodeService.findIdentityNodeId(), interval > 0 ? interval : 5);
    }

    @Override
    public void reload() {
        if (lastStatsTime != null) {
            statusLabel.setText("Performance Stats are available since " + formatDate(lastStatsTime));
        } else {
            statusLabel.setText("No stats are available");
        }
        // Renders whatever setEngine last stored, so the graph keeps its previous data until
        // setEngine runs again.
        statsGraph.refresh(statsByTime, true);
    }

    protected void setupDataTypeSelect(ChannelStatsGraph graph) {
        dataTypeSelect.setWidth("12em");
        dataTypeSelect.getElement().getThemeList().add("small");
        dataTypeSelect.setEmptySelectionAllowed(false);
        String[] dataTypes = ChannelStatsGraph.getDataTypes();
        dataTypeSelect.setItems(Arrays.asList(dataTypes));
        if (dataTypes.length > 0) {
            // Picks the entry at index 6 as the default data type.
            dataTypeSelect.setValue(dataTypes[6]);
        }
    }

    /**
     * Scales the field's integer by 60 for hours or by ConsoleProperties.MINUTES_PER_DAY for days;
     * for example, "2" with Hours gives 120, and text that is not an integer, such as "abc",
     * resets the field to "1" and returns one unit in minutes.
     */
    public int getPeriodMinutes() {
        int scaleFactor = 60;
        if (controller.getMessage("Days").equals(unitSelect.getValue())) {
            scaleFactor = ConsoleProperties.MINUTES_PER_DAY;
        }

        Object period = periodField.getValue();
        if (period instanceof Integer) {
            return ((Integer) period) * scaleFactor;
        } else if (period instanceof String) {
            try {
                return Integer.parseInt(period.toString()) * scaleFactor;
            } catch (NumberFormatException ex) {
                resetPeriodField();
                return scaleFactor;
            }
        } else {
            resetPeriodField();
            return scaleFactor;
        }
    }

    /**
     * Sets the field under the session lock, using the field's own UI or else the current one, and
     * unlocks in finally; setting "1" over a different value fires the field's listener, which
     * calls controller.refreshDashboard.
     */
    private void resetPeriodField() {
        try {
            periodField.getUI().orElse(UI.getCurrent()).getSession().getLockInstance()
                    .lock();
            periodField.setValue("1");
        } finally {
            periodField.getUI().orElse(UI.getCurrent()).getSession().getLockInstance()
                    .unlock();
        }
    }

}
