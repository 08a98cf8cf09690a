/*
 * Charts per-interval row counts of five stages (unrouted, routed, extracted, sent, loaded) for
 * the identity node over a recent window. The window length comes from a number field and an
 * Hours/Days select. setEngine converts the window to minutes, picks a bucket size and loads
 * bucketed statistics into nodeStatsByTime. reload then clears the five datasets and the label
 * list and refills them from that map, or with zero-valued placeholder buckets when the map is
 * null. The datasets and labels are bound to the chart configuration once, so they are mutated in
 * place and chart.update redraws them; editing either filter asks the controller to refresh the
 * dashboard.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.textfield.TextFieldVariant;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.time.DateUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IStatisticService;
import org.norsator.symmetric.statistic.ChannelStats;
import org.norsator.symmetric.statistic.IStatisticManager;
import org.norsator.vaadin.ui.common.ThemeChangedEvent;
import org.vaadin.addons.chartjs.ChartJs;
import org.vaadin.addons.chartjs.config.LineChartConfig;
import org.vaadin.addons.chartjs.data.LineDataset;
import org.vaadin.addons.chartjs.options.InteractionMode;
import org.vaadin.addons.chartjs.options.Position;
import org.vaadin.addons.chartjs.options.scale.Axis;
import org.vaadin.addons.chartjs.options.scale.CategoryScale;
import org.vaadin.addons.chartjs.options.scale.LinearScale;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class ThroughputPanel extends AbstractDashboardPanel {

    private static final long serialVersionUID = 1L;

    ChartJs chart;
    /**
     * Bound by reference into the chart configuration, so it is cleared and refilled rather than
     * replaced; its entries line up index by index with the points of each dataset.
     */
    List<String> labels = new ArrayList<String>();
    LineDataset unroutedDataset = new LineDataset();
    LineDataset routedDataset = new LineDataset();
    LineDataset extractedDataset = new LineDataset();
    LineDataset sentDataset = new LineDataset();
    LineDataset loadedDataset = new LineDataset();
    Span statusSpan = new Span();
    TextField periodField;
    Select<String> periodSizeSelect;

    /**
     * Maps each bucket start time to statistics keyed by node id; the TreeMap keeps keys
     * ascending, so reload plots buckets in time order.
     */
    TreeMap<Date, Map<String, ChannelStats>> nodeStatsByTime;
    String nodeId;
    /**
     * Earliest time node statistics exist, shown in the status text; null makes reload report that
     * no stats are available.
     */
    Date statsSince;

    public ThroughputPanel(final ConsoleController controller) {
        super("Throughput", controller);

        contentLayout.setSpacing(false);

        FlexLayout filterPanel = new FlexLayout();
        filterPanel.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        filterPanel.getElement().setAttribute("theme", "spacing");

        periodField = new TextField();
        // Set before the listener below is attached, so this default of one does not trigger a
        // dashboard refresh.
        periodField.setValue("1");
        periodField.setWidth("3em");
        periodField.addThemeVariants(TextFieldVariant.LUMO_SMALL);
        periodField.addValueChangeListener((AbstractField.ComponentValueChangeEvent<TextField, String> event) -> {
            controller.refreshDashboard();
        });
        filterPanel.add(periodField);

        List<String> periodSizeList = new ArrayList<>();
        periodSizeList.add(controller.getMessage("Hours"));
        periodSizeList.add(controller.getMessage("Days"));
        periodSizeSelect = new Select<String>();
        periodSizeSelect.setItems(periodSizeList);
        periodSizeSelect.setValue(controller.getMessage("Hours"));
        periodSizeSelect.setWidth("95px");
        periodSizeSelect.getElement().getThemeList().add("small");
        periodSizeSelect.setEmptySelectionAllowed(false);
        periodSizeSelect.addValueChangeListener((AbstractField.ComponentValueChangeEvent<Select<String>, String> event) -> {
            controller.refreshDashboard();
        });
        filterPanel.add(periodSizeSelect);

        LineChartConfig lineConfig = new LineChartConfig();
        lineConfig.data()
                .labelsAsList(labels)
                .addDataset(unroutedDataset)
                .addDataset(routedDataset)
                .addDataset(extractedDataset)
                .addDataset(sentDataset)
                .addDataset(loadedDataset)
                .and()
                .options()
                .animation().duration(0).and()
                .legend().and()
                .tooltips()
                .mode(InteractionMode.NEAREST)
                .callbacks()
                .label("tooltipItem.yLabel + ' rows'").and()
                .and()
                .hover()
                .mode(InteractionMode.DATASET).and()
                .scales()
                .add(Axis.X, new CategoryScale()
                        .display(true)
                        .ticks()
                        .fontSize(9).and()
                        .scaleLabel().display(true).and()
                        .position(Position.BOTTOM))
                .add(Axis.Y, new LinearScale()
                        .display(true)
                        .scaleLabel().display(true).labelString("Rows").and()
                        .ticks().beginAtZero(true).fontSize(9).and()
                        .position(Position.LEFT)).and()
                .maintainAspectRatio(false)
                .done();

        // Styling after the configuration is built still takes effect because the configuration
        // holds these same dataset objects.
        styleDataset(routedDataset, "Routed", "#89729E");
        styleDataset(extractedDataset, "Extracted", "#89C4F4");
        styleDataset(sentDataset, "Sent", "#87D37C");
        styleDataset(loadedDataset, "Loaded", "#FFD700");
        styleDataset(unroutedDataset, "Unrouted", "#f39c12");

        chart = new ChartJs(lineConfig);
        chart.setHeight("200px");
        chart.setWidth("100%");
        // Fills the chart with zero-valued buckets for the default window so the time axis shows
        // before any data is loaded.
        addEmptyPeriods();

        contentLayout.add(createInfoHeader("Throughput", statusSpan, new Icon(VaadinIcon.SPLINE_AREA_CHART),
                filterPanel), chart);
        contentLayout.expand(chart);

        // redraw the chart when the UI theme changes
        ComponentUtil.addListener(UI.getCurrent(), ThemeChangedEvent.class,
                (ComponentEventListener<ThemeChangedEvent>) event -> chart.update());
    }

    @Override
    public void refresh() {
        // Replaces fetched data with an empty map, so a reload before the next setEngine plots no
        // buckets at all rather than placeholders; statsSince becomes now.
        nodeStatsByTime = new TreeMap<Date, Map<String, ChannelStats>>();
        nodeId = getIdentityNodeId(controller.getSymmetricEngine());
        statsSince = new Date();
    }

    @Override
    public void setEngine(ISymmetricEngine engine) {
        // Reads the filter controls first; input that does not parse is reset there to one unit
        // before the window is computed.
        int nodeStatsPeriodInMinutes = getPeriodInMinutes();

        IStatisticService statisticsService = engine.getStatisticService();
        IStatisticManager statisticManager = engine.getStatisticManager();
        INodeService nodeService = engine.getNodeService();

        nodeId = getIdentityNodeId(engine);
        statsSince = statisticsService.getMinNodeStats(nodeId);
        Calendar startTime = Calendar.getInstance();
        startTime.add(Calendar.MINUTE, -nodeStatsPeriodInMinutes);

        Calendar endTime = Calendar.getInstance();

        // five minutes of interval for every two hours of the period, at least five
        int interval = (nodeStatsPeriodInMinutes / 120) * 5;

        // Statistics are requested for the id from findIdentityNodeId, while reload looks entries
        // up by nodeId from the cached identity. By the formula above, a one-hour window gives 60
        // / 120 = 0, so the fallback of 5 minutes applies; twelve hours gives 720 / 120 = 6, so
        // 30-minute buckets.
        nodeStatsByTime = statisticManager.getNodeStatsForPeriod(startTime.getTime(), endTime.getTime(),
                nodeService.findIdentityNodeId(), interval > 0 ? interval : 5);
    }

    /**
     * Returns null when the node service has no cached identity node.
     */
    public String getIdentityNodeId(ISymmetricEngine engine) {
        Node node = engine.getNodeService().getCachedIdentity();
        if (node != null) {
            return node.getNodeId();
        }
        return null;
    }

    @Override
    public void reload() {

        // Reads the field once so the loop below works on a single map even if the field is
        // reassigned meanwhile.
        TreeMap<Date, Map<String, ChannelStats>> data = nodeStatsByTime;

        if (statsSince != null) {
            statusSpan.setText("Stats are available since " + formatDate(statsSince));
        } else {
            statusSpan.setText("No stats are available");
        }

        // getData may be null before any point has been added, hence the checks; clearing instead
        // of replacing keeps the lists bound to the chart.
        if (routedDataset.getData() != null) {
            routedDataset.getData().clear();
        }
        if (extractedDataset.getData() != null) {
            extractedDataset.getData().clear();
        }
        if (sentDataset.getData() != null) {
            sentDataset.getData().clear();
        }
        if (loadedDataset.getData() != null) {
            loadedDataset.getData().clear();
        }
        if (unroutedDataset.getData() != null) {
            unroutedDataset.getData().clear();
        }
        labels.clear();

        if (data != null) {

            // Keys come in ascending time order; a bucket without an entry for this node adds 0.0
            // to all five series, so each series keeps exactly one point per label.
            for (Date time : data.keySet()) {
                ChannelStats stats = data.get(time).get(nodeId);
                routedDataset.addData(stats == null ? 0.0 : stats.getDataRouted());
                extractedDataset.addData(stats == null ? 0.0 : stats.getDataExtracted());
                sentDataset.addData(stats == null ? 0.0 : stats.getDataSent());
                loadedDataset.addData(stats == null ? 0.0 : stats.getDataLoaded());
                unroutedDataset.addData(stats == null ? 0.0 : stats.getDataUnRouted());
                labels.add(ButtonFactory.formatDate(controller, time, true));
            }
        } else {
            // A null map means nothing has been fetched or refreshed yet, so zero placeholders
            // keep the time axis visible.
            addEmptyPeriods();
        }
        chart.update();
    }

    /**
     * Gives straight segments, no point markers and a filled area in a single color; the label
     * becomes the legend entry.
     */
    protected void styleDataset(LineDataset ds, String label, String color) {
        ds.label(label);
        ds.lineTension(0D);
        ds.pointRadius(0);
        ds.borderColor(color);
        ds.backgroundColor(color);
        ds.fill(true);
        ds.borderWidth(1);
    }

    /**
     * Appends rather than replaces, so callers start from empty lists. Example: at 14:37 with a
     * one-hour window the start is 13:37, seconds are dropped and the minute becomes 35, giving
     * 13:35. With 5-minute steps the labels run 13:35, 13:40 … 14:35, thirteen zero buckets,
     * stopping at the first start not before now.
     */
    protected void addEmptyPeriods() {
        Date end = new Date();
        int periodsInMinutes = getPeriodInMinutes();
        Calendar startCal = Calendar.getInstance();
        startCal.add(Calendar.MINUTE, -periodsInMinutes);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        startCal.set(Calendar.MINUTE, roundToNearestFive(startCal.get(Calendar.MINUTE)));
        int interval = (periodsInMinutes / 120) * 5;
        // Same bucket size rule as setEngine, clamped here to at least five minutes.
        interval = interval < 5 ? 5 : interval;
        Date periodStart = startCal.getTime();
        while (periodStart.before(end)) {
            labels.add(ButtonFactory.formatDate(controller, periodStart, true));
            routedDataset.addData(0);
            extractedDataset.addData(0);
            sentDataset.addData(0);
            loadedDataset.addData(0);
            unroutedDataset.addData(0);
            periodStart = DateUtils.addMinutes(periodStart, interval);
        }
    }

    /**
     * Divides by five, keeps two decimals with HALF_DOWN, then intValue drops the fraction. For
     * minutes 0 to 59 this gives the multiple of five at or below: 37 gives 7.40, then 7, then 35;
     * 59 gives 11.80, then 55.
     */
    protected int roundToNearestFive(int value) {
        return 5 * (new BigDecimal((double) value / 5)).setScale(2, RoundingMode.HALF_DOWN).intValue();
    }

    public int getPeriodInMinutes() {

        int scaleFactor = 60;
        // Compares against the localized Days text because the select holds message strings; any
        // other value, including Hours, scales by 60.
        if (controller.getMessage("Days").equals(periodSizeSelect.getValue())) {
            scaleFactor = ConsoleProperties.MINUTES_PER_DAY;
        }

        // A TextField value is a String, so the parse branch is the one normally taken: "3" with
        // Hours gives 180. Text that does not parse resets the field to "1" and returns one unit.
        // That reset fires the field's value listener and so another dashboard refresh.
        Object period = periodField.getValue();
        if (period instanceof Integer) {
            return ((Integer) period) * scaleFactor;
        } else if (period instanceof String) {
            try {
                return Integer.parseInt(period.toString()) * scaleFactor;
            } catch (NumberFormatException ex) {
                // reset value of period field
                setTextFieldValue(periodField,"1");
                return scaleFactor;
            }
        } else {
            // reset value of period field
            setTextFieldValue(periodField,"1");
            return scaleFactor;
        }
    }

    /**
     * Sets the value while holding the session lock of the component's UI, or of the current UI
     * when the component is detached. The finally block resolves the UI the same way, so the same
     * lock is released even if setValue throws.
     */
    private void setTextFieldValue(TextField component, String value) {
        try {
            UI ui = component.getUI().orElse(UI.getCurrent());
            ui.getSession().getLockInstance().lock();
            component.setValue(value);
        } finally {
            UI ui = component.getUI().orElse(UI.getCurrent());
            ui.getSession().getLockInstance().unlock();
        }

    }
}
