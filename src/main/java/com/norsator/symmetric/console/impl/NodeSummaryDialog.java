/*
 * Shows a resizable dialog that summarizes batch traffic between the local node and one other
 * node, on an Outgoing tab and an Incoming tab. The constructor builds both tab layouts and fills
 * the outgoing one at once. It also registers a tab listener that re-queries the engine's batch
 * services and rebuilds the selected tab on each selection change. populateSummaryLayout clears a
 * layout, then adds label-value columns, a donut chart of row counts by event type, a bar chart of
 * phase timings and a totals line. The format helpers at the end turn counts, bytes and
 * milliseconds into that text.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.BatchSummary;
import org.norsator.symmetric.model.IncomingBatchSummary;
import org.norsator.symmetric.model.OutgoingBatchSummary;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.TabSheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.addons.chartjs.ChartJs;
import org.vaadin.addons.chartjs.config.BarChartConfig;
import org.vaadin.addons.chartjs.config.DonutChartConfig;
import org.vaadin.addons.chartjs.data.BarDataset;
import org.vaadin.addons.chartjs.data.PieDataset;
import org.vaadin.addons.chartjs.options.Tooltips;
import org.vaadin.addons.chartjs.options.types.BarChartOptions;
import org.vaadin.addons.chartjs.options.types.PieChartOptions;

/**
 * The local node's id is read from the engine's cached identity each time a tab is populated, not
 * once at construction.
 */
public class NodeSummaryDialog extends BaseDialog {

    private static final long serialVersionUID = 1L;

    final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Kept as a field so the tab-selection methods can reach it after the constructor returns.
     */
    private TabSheet tabSheet;

    public NodeSummaryDialog(ConsoleController controller, String nodeId) {
        super(controller, "Node Summary");

        // The sentinel "-1" stays the key for the summary queries, and the "Unrouted" message text
        // is used only for display.
        final String displayNodeId = nodeId.equals("-1") ? controller.getMessage("Unrouted") : nodeId;
        // This effectively final copy is what the lambdas capture.
        final String viewingNodeId = nodeId;

        setWidth("80%");
        setHeight("80%");
        setResizable(true);
        setCloseOnEsc(true);
        setCloseOnOutsideClick(true);

        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setWidthFull();
        mainLayout.setClassName("dialog-content");
        addAndExpand(mainLayout);

        tabSheet = new TabSheet();
        tabSheet.setSizeFull();
        final VerticalLayout outgoingLayout = new VerticalLayout();
        // The integer stored under "data" tags each layout, so the listener can tell outgoing (1)
        // from incoming (2). setData boxes it as an Integer, which is what data.equals(1) compares
        // against.
        ComponentUtil.setData(outgoingLayout, "data", 1);
        outgoingLayout.setSpacing(true);
        outgoingLayout.setClassName("dialog-content");
        final VerticalLayout incomingLayout = new VerticalLayout();
        ComponentUtil.setData(incomingLayout, "data", 2);
        incomingLayout.setClassName("dialog-content");
        incomingLayout.setSizeFull();
        tabSheet.add(outgoingLayout, "Outgoing");
        tabSheet.add(incomingLayout, "Incoming");
        // The intersection cast with Serializable makes the lambda serializable, as Vaadin may
        // serialize components with the session. The summary is queried again on every selection,
        // so switching tabs shows current figures.
        tabSheet.addSelectedTabChangeListener((ComponentEventListener<Tabs.SelectedChangeEvent> & Serializable) event -> {
            VerticalLayout layout = (VerticalLayout) tabSheet.getSelectedTab().getComponent();
            Object data = ComponentUtil.getData(layout, "data");
            if (data.equals(1)) {
                // For outgoing, the local node is the source and the viewed node the target; the
                // incoming branch below swaps the two.
                populateSummaryLayout(outgoingLayout, getOutgoingSummary(viewingNodeId),
                        controller.getSymmetricEngine().getNodeService().getCachedIdentity().getNodeId(), displayNodeId);
            } else if (data.equals(2)) {
                populateSummaryLayout(incomingLayout, getIncomingSummary(viewingNodeId), displayNodeId,
                        controller.getSymmetricEngine().getNodeService().getCachedIdentity().getNodeId());
            }
        });
        mainLayout.addAndExpand(tabSheet);

        Button closeButton = ButtonFactory.createPrimaryButton(controller.getMessage("Close"),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());
        getFooter().add(closeButton);
        
        // This registers Escape with the dialog as lifecycle owner, so it is active only while the
        // dialog is attached.
        Shortcuts.addShortcutListener(this, (Command & Serializable) this::close, Key.ESCAPE);

        // Populate first tab
        populateSummaryLayout(outgoingLayout, getOutgoingSummary(viewingNodeId),
                controller.getSymmetricEngine().getNodeService().getCachedIdentity().getNodeId(), displayNodeId);
    }

    public void showOutgoingTab() {
        tabSheet.setSelectedTab(1);
    }

    public void showIncomingTab() {
        tabSheet.setSelectedTab(2);
    }
    
    public void selectTab(int tab) {
        // The value goes straight to the TabSheet; showOutgoingTab and showIncomingTab are
        // fixed-value shortcuts passing 1 and 2.
        tabSheet.setSelectedTab(tab);
    }

    protected BatchSummary getOutgoingSummary(String viewingNodeId) {
        // Only the first summary in the list is shown. A null or empty result yields a new
        // BatchSummary, so populateSummaryLayout never receives null.
        List<OutgoingBatchSummary> outgoingSummary = controller.getSymmetricEngine().getOutgoingBatchService().findOutgoingBatchSummaryByNode(viewingNodeId,
                null, AbstractBatch.Status.OK);
        if (outgoingSummary != null && outgoingSummary.size() > 0) {
            return outgoingSummary.get(0);
        }
        return new BatchSummary();
    }

    protected BatchSummary getIncomingSummary(String viewingNodeId) {
        // Mirrors getOutgoingSummary against the incoming batch service, with the same
        // first-element and empty-result handling.
        List<IncomingBatchSummary> incomingSummary = controller.getSymmetricEngine().getIncomingBatchService().findIncomingBatchSummaryByNode(viewingNodeId,
                null, AbstractBatch.Status.OK);
        if (incomingSummary != null && incomingSummary.size() > 0) {
            return incomingSummary.get(0);
        }
        return new BatchSummary();
    }

    protected void populateSummaryLayout(VerticalLayout layout, BatchSummary summary, String source, String target) {
        // Clearing first matters because the tab listener calls this again on every selection;
        // without it, each visit would append another full copy of the summary.
        layout.removeAll();

        // ========================================
        // Header Section with Node Information
        // ========================================
        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.setMargin(true);
        headerLayout.setWidthFull();
        headerLayout.setSpacing(true);
        layout.add(headerLayout);
        
        // Left side - Source info with label-value pairs
        VerticalLayout verticalLayout = new VerticalLayout();
        
        // Each caption is a fixed 110px wide, so the values in both columns start at the same
        // offset.
        Label sourceNodeLabel = new Label("<b>Source Node:</b>");
        sourceNodeLabel.setWidth("110px");
        verticalLayout.add(new HorizontalLayout(sourceNodeLabel, new Span(source)));

        Label batchesSentLabel = new Label("<b>Batches Sent:</b>");
        batchesSentLabel.setWidth("110px");
        verticalLayout.add(new HorizontalLayout(batchesSentLabel, 
                new Span(formatBatchCount(summary.getBatchCount()))));
                
        Label lastBatchLabel = new Label("<b>Last Batch:</b>");
        lastBatchLabel.setWidth("110px");
        // Example: a last update 90,000 ms ago becomes the formatted date followed by "(1 min 30
        // sec ago)". A null update time shows NA instead and skips both date calls.
        String lastBatch = summary.getLastBatchUpdateTime() == null ? "NA" 
                : formatDate(summary.getLastBatchUpdateTime()) + " <i>(" + 
                  formatDuration(System.currentTimeMillis() - summary.getLastBatchUpdateTime().getTime()) + " ago)</i>";
        // This value carries <i> markup, so it goes into a Label like the bold captions rather
        // than a Span, whose text is not read as HTML.
        verticalLayout.add(new HorizontalLayout(lastBatchLabel, new Label(lastBatch)));

        Label rowsSyncedLabel = new Label("<b>Rows Synced:</b>");
        rowsSyncedLabel.setWidth("110px");
        verticalLayout.add(new HorizontalLayout(rowsSyncedLabel, 
                new Span(formatRowCount(summary.getDataCount()))));
        
        headerLayout.add(verticalLayout);
        // The grow factors 0.43 and 0.57 split spare header width between the two columns in that
        // ratio.
        headerLayout.setFlexGrow(0.43f, verticalLayout);

        // Right side - Target info with label-value pairs
        VerticalLayout rightColumnLayout = new VerticalLayout();
        
        Label targetNodeLabel = new Label("<b>Target Node:</b>");
        targetNodeLabel.setWidth("110px");
        rightColumnLayout.add(new HorizontalLayout(targetNodeLabel, new Span(target)));
        
        Label sizeLabel = new Label("<b>Size:</b>");
        sizeLabel.setWidth("110px");
        rightColumnLayout.add(new HorizontalLayout(sizeLabel, 
                new Span(formatBytes(summary.getTotalBytes()))));
        
        Label rowsPerSecLabel = new Label("<b>Rows/Sec:</b>");
        rowsPerSecLabel.setWidth("110px");
        // Rows per second and transfer rate both divide by getTotalMillis; their format methods
        // decide what a zero or sub-second total shows.
        rightColumnLayout.add(new HorizontalLayout(rowsPerSecLabel, 
                new Span(formatRowsPerSecond(summary.getDataCount(), summary.getTotalMillis()))));
        
        Label rateLabel = new Label("<b>Rate:</b>");
        rateLabel.setWidth("110px");
        rightColumnLayout.add(new HorizontalLayout(rateLabel, 
                new Span(formatTransferRate(summary.getTotalBytes(), summary.getTotalMillis()))));
        
        headerLayout.add(rightColumnLayout);
        headerLayout.setFlexGrow(0.57f, rightColumnLayout);

        // ========================================
        // Charts Section - Event Distribution and Timing
        // ========================================
        HorizontalLayout chartLayout = new HorizontalLayout();
        chartLayout.setWidthFull();
        chartLayout.setSpacing(true);
        
        // Event Distribution Donut Chart
        PieDataset eventDataset = new PieDataset();
        DonutChartConfig config = new DonutChartConfig();
        // The five labels are positional. The addData calls and the colors array below must keep
        // the same Insert, Update, Delete, Reload, Other order, or slices get the wrong name and
        // color.
        config.data()
              .labels("Insert", "Update", "Delete", "Reload", "Other")
              .addDataset(eventDataset)
              .and();
        ((PieChartOptions) ((Tooltips) config.options()
            .legend()
            .display(true).and()
            .rotation(Math.PI * 2)
            .circumference(Math.PI * 2)
            .responsive(true)
              .tooltips().callbacks().label("data.datasets[0].data[tooltipItem.index] + ' rows'").and())
              .and())
            .title()
            .display(false)
            .text("Rows").and()
            .animation()
            .animateScale(true)
            .animateRotate(false).and()
            .cutoutPercentage(80)
            .maintainAspectRatio(false)
            .done();
        
        String[] colors = new String[] {
            "#b8d6e5", "#c3e0a9", "#efe9c1", "#efd4ba", "#e7c3bc" };
        eventDataset.backgroundColor(colors);
        // Adds the same five counts the chart shows, in a different order, for the Total Data
        // line. For example, 70 inserts, 20 updates and 10 deletes with no reloads or others gives
        // "100 rows".
        long totalRows = summary.getInsertCount() + summary.getUpdateCount()
                + summary.getDeleteCount() + summary.getOtherCount() + summary.getReloadCount();

        eventDataset.addData((double) summary.getInsertCount());
        eventDataset.addData((double) summary.getUpdateCount());
        eventDataset.addData((double) summary.getDeleteCount());
        eventDataset.addData((double) summary.getReloadCount());
        eventDataset.addData((double) summary.getOtherCount());

        ChartJs eventChart = new ChartJs(config);
        eventChart.setWidth("50%");
        
        // The fixed 200px height of this row is what the time chart's 100% height resolves
        // against.
        chartLayout.setHeight("200px");
        chartLayout.add(eventChart);
        chartLayout.setFlexGrow(0.4f, eventChart);

        // Timing Bar Chart
        long totalTime = summary.getTotalMillis();
        BarChartConfig timeConfig = new BarChartConfig();
        BarDataset timeData = new BarDataset();
        // Bar values follow the Routing, Extract, Transfer, Load label order, and each bar takes
        // the color at its index.
        timeData.addData((int)summary.getRouterMillis())
               .addData((int)summary.getExtractMillis())
               .addData((int)summary.getTransferMillis())
               .addData((int)summary.getLoadMillis())
               .backgroundColor("red", "blue", "green", "yellow");
               
        ((BarChartOptions) ((Tooltips) timeConfig.data()
               .labels("Routing", "Extract", "Transfer", "Load")
               .addDataset(timeData).and()
               .options()
               .legend()
               .display(false).and()
               .tooltips().callbacks().label("tooltipItem.yLabel + ' ms'").and())
               .and())
              .maintainAspectRatio(false)
              .done();
        
        ChartJs timeChart = new ChartJs(timeConfig);
        timeChart.setWidth("50%");
        timeChart.setHeight("100%");
        chartLayout.add(timeChart);
        chartLayout.setFlexGrow(0.6f, timeChart);
        
        // Summary Totals Section
        HorizontalLayout chartSpanLayout = new HorizontalLayout();
        chartSpanLayout.setWidthFull();
        chartSpanLayout.setSpacing(true);
        
        // Total Data and Total Time use the same 0.4 and 0.6 grow factors as the two charts above
        // them. They are bottom-aligned so they line up as captions.
        Span totalRowsSpan = new Span("Total Data = " + formatRowCount(totalRows));
        totalRowsSpan.setWidth("50%");
        chartSpanLayout.add(totalRowsSpan);
        chartSpanLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, totalRowsSpan);
        chartSpanLayout.setFlexGrow(0.4f, totalRowsSpan);
        
        Span totalTimeSpan = new Span("Total Time = " + formatDuration(totalTime));
        totalTimeSpan.setWidth("30%");
        chartSpanLayout.add(totalTimeSpan);
        chartSpanLayout.setFlexGrow(0.6f, totalTimeSpan);
        chartSpanLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, totalTimeSpan);
        
        // Added after the header, so the tab reads top to bottom as header, then charts, then
        // totals.
        layout.add(chartLayout);
        layout.add(chartSpanLayout);
    }

    // ========================================
    // Formatting Utility Methods
    // ========================================
    
    protected String formatBytes(long bytes) {
        // With si fixed true, the unit is 1000 and the prefixes are k, M, G, T, P, E. Example:
        // 1,500,000 bytes gives exp = floor(log 1,500,000 / log 1000) = 2, prefix M, and 1,500,000
        // / 1000² = "1.5 MB". Anything under 1000 is returned as plain bytes.
        boolean si = true;
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    protected String formatTransferRate(long bytes, long totalMillis) {
        try {            
            // Whole seconds come from integer division before the byte count is divided. A total
            // under 1000 ms therefore divides by zero, and the ArithmeticException is caught as
            // "Unknown". Example: 2,048,000 bytes over 4,500 ms uses 4 seconds, giving 512,000 /
            // 1024 = "500 KBps " with its trailing space.
            return (bytes / (totalMillis / DateUtils.MILLIS_PER_SECOND) / 1024) + " KBps ";
        } catch (Exception e) {
            return "Unknown";
        }
    }

    protected String formatDuration(long millis) {
    	String duration = null;
    	// Each band picks a format suited to the size of the value. Examples: 850 ms gives "850
    	// ms", 3,250 gives "3.25 sec", 7,400 gives "7.4 sec", 42,000 gives "42 sec", and 65,000
    	// gives "1 min 5 sec".
    	if (millis < DateUtils.MILLIS_PER_SECOND) {
    		duration = millis + " ms";
    	} else if (millis < 5000) {
            DecimalFormat df = new DecimalFormat("0.00");
            duration = df.format(1f * millis / DateUtils.MILLIS_PER_SECOND) + " sec";
        } else if (millis < 10000) {
            DecimalFormat df = new DecimalFormat("0.0");
            duration = df.format(1f * millis / DateUtils.MILLIS_PER_SECOND) + " sec";
        } else if (millis < DateUtils.MILLIS_PER_MINUTE) {
            duration = DurationFormatUtils.formatDuration(millis, "s' sec'");
        } else if (millis < DateUtils.MILLIS_PER_HOUR) {
            duration = DurationFormatUtils.formatDuration(millis, "m' min 's' sec'");
        } else if (millis < DateUtils.MILLIS_PER_DAY) {
            duration = DurationFormatUtils.formatDuration(millis, "H' hrs 'm' min'");
        } else if (millis < 2592000000L) {
            duration = DurationFormatUtils.formatDuration(millis, "d' days 'H' hrs'");
        } else {
            duration = DurationFormatUtils.formatDuration(millis, "M' months 'd' days'");
        }
    	
    	// Remove zero values
    	duration = Strings.CS.replaceOnce(duration, " 0 sec", "");
    	// Each replacement needs a leading space, so it acts on the second unit of a result. For
    	// example, 7,200,000 ms formats as "2 hrs 0 min" and becomes "2 hrs".
    	duration = Strings.CS.replaceOnce(duration, " 0 min", "");
    	duration = Strings.CS.replaceOnce(duration, " 0 hrs", "");
    	duration = Strings.CS.replaceOnce(duration, " 0 days", "");
    	duration = Strings.CS.replaceOnce(duration, " 0 months", "");
    	
    	// Singular forms likewise need a leading space: 176,400,000 ms formats as "2 days 1 hrs"
    	// and becomes "2 days 1 hr".
    	duration = Strings.CS.replaceOnce(duration, " 1 hrs", " 1 hr");
    	duration = Strings.CS.replaceOnce(duration, " 1 days", " 1 day");
    	duration = Strings.CS.replaceOnce(duration, " 1 months", " 1 month");
    	
        return duration.trim();
    }
    
    protected String formatRowCount(long rows) {
        // Only exactly 1 takes the singular. Every other value, including 0, is grouped with the
        // default locale's separator; in an English locale, 1234567 gives "1,234,567 rows".
        if (rows == 1) {
            return "1 row";
        } else {
            DecimalFormat df = new DecimalFormat("###,###,###,###,###");
            return df.format(rows) + " rows";
        }
    } 
    
    protected String formatBatchCount(long batches) {
        // Same rule as formatRowCount: 1 is singular, and 0 gives "0 batches".
        if (batches == 1) {
            return "1 batch";
        } else {
            DecimalFormat df = new DecimalFormat("###,###,###,###,###");
            return df.format(batches) + " batches";
        }
    }
    
    protected String formatRowsPerSecond(long rows, long millis) {
        // A zero count or zero time returns "0 rows/s" at once, which also keeps the division
        // below from running on a zero duration.
        if (rows == 0 || millis == 0) {
            return "0 rows/s";
        } else {
            double rowsPerSec = (rows / (1f * millis / DateUtils.MILLIS_PER_SECOND));
            DecimalFormat df = null;
            // Rates under 10 keep one decimal, and higher ones are whole and grouped. For example,
            // 45 rows in 9,000 ms gives "5.0 rows/s", and 12,000 rows in 4,000 ms gives "3,000
            // rows/s".
            if (rowsPerSec < 10) {
                df = new DecimalFormat("0.0");
            } else {
                df = new DecimalFormat("###,###,###,###");
            }
            return df.format(rowsPerSec) + " rows/s";
        }

    }
    
    protected String formatDate(Date date) {
        // Delegates to ButtonFactory.formatDate, passing this dialog's controller along with the
        // date.
        return ButtonFactory.formatDate(controller, date);
    }
}
