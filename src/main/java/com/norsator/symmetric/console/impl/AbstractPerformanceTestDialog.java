/*
 * A dialog that runs a performance test supplied by a subclass on a one-thread executor and shows
 * per-operation results, an averaged overall rating and an outcome. A Run click records the
 * current UI, sets its poll interval to 1000 ms and submits runTestAndReport. That method switches
 * the UI into its running state, runs runTest, shows the final results and then restores the UI.
 * While the test runs, PerfListener.update pushes the percentage and interim results through
 * ButtonFactory.securelyAccessUI. A second click cancels the future and sets resultsEnabled so
 * that the next results update is dropped, and close shuts the executor down.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.renderer.NumberRenderer;

import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.io.stage.PerfListener;
import org.norsator.symmetric.io.stage.PerfResult;
import org.norsator.util.CustomizableThreadFactory;
import org.norsator.vaadin.ui.common.ResizableDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public abstract class AbstractPerformanceTestDialog extends ResizableDialog implements PerfListener {
    private static final long serialVersionUID = 1L;

    protected Logger logger = LoggerFactory.getLogger(getClass());
    protected ConsoleController controller;
    protected String engineName;
    protected CustomizableThreadFactory threadFactory;
    protected Span ratingLabel;
    protected Span maxRatingLabel;
    protected Span outcomeLabel = new Span();
    protected Grid<PerfResult> resultGrid;
    protected Div spinner;
    protected Span progressLabel = new Span();
    protected Button runButton;
    protected ExecutorService executor;
    /**
     * Null while idle; set by onRunClicked and cleared by finishTestUi, so it decides whether a
     * click starts a test or cancels one.
     */
    protected Future<?> testFuture;
    protected UI ui;
    /**
     * The UI's poll interval from before the test, put back by finishTestUi.
     */
    protected int savedPollInterval;
    // When false, the next result update is skipped and the flag is reset
    protected boolean resultsEnabled = true;

    public AbstractPerformanceTestDialog(ConsoleController controller, String engineName, String threadNameSuffix, String header) {
        super(header);
        this.controller = controller;
        this.engineName = engineName;
        // For example, engine "Corp" with suffix "-perf" gives threads named "corp-perf"; with a
        // pool size of 1, submitted tests run one at a time.
        String threadName = engineName.toLowerCase() + threadNameSuffix;
        CustomizableThreadFactory threadFactory = new CustomizableThreadFactory(threadName);
        this.executor = Executors.newFixedThreadPool(1, threadFactory);
        setCloseOnEsc(true);
        setCloseOnOutsideClick(true);
        setWidth("800px");
        setHeight("720px");
        innerContent.getStyle().set("margin", "0");
        
        VerticalLayout layout = new VerticalLayout();
        
        Span overallRatingSpan = new Span("Overall Rating");
        layout.add(overallRatingSpan);
        layout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, overallRatingSpan);
        
        ratingLabel = new Span("");
        ratingLabel.setClassName("rating-poor");
        ratingLabel.getStyle().set("min-height", "58px");
        
        maxRatingLabel = new Span("/10");
        maxRatingLabel.getStyle().set("font-size", "36px");
        maxRatingLabel.setVisible(false);
        
        HorizontalLayout ratingLayout = new HorizontalLayout(ratingLabel, maxRatingLabel);
        ratingLayout.setSpacing(false);
        ratingLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);
        layout.add(ratingLayout);
        layout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, ratingLayout);
        
        outcomeLabel.setVisible(false);
        layout.add(outcomeLabel);
        layout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, outcomeLabel);
        
        // Result Grid
        resultGrid = new Grid<PerfResult>();
        // This abstract call runs while the superclass is being constructed, so an implementation
        // cannot rely on the subclass's own instance fields being set yet.
        resultGrid.setItems(getInitialResults());
        resultGrid.setSelectionMode(Grid.SelectionMode.NONE);
        resultGrid.setHeight("91px");
        resultGrid.setWidthFull();
        resultGrid.addColumn(PerfResult::getName).setKey("name").setHeader("Operation").setAutoWidth(true);
        resultGrid.addColumn(PerfResult::getCount).setKey("count").setHeader("Count");
        resultGrid.addColumn(PerfResult::getMillis).setKey("millis").setHeader("Millis");
        // The rating column shows one decimal place, so 7.36 displays as "7.4".
        resultGrid.addColumn(new NumberRenderer<>(PerfResult::getRating, new DecimalFormat("#0.0"))).setKey("rating").setHeader("Rating");
        resultGrid.addColumn(PerfResult::getOutcome).setKey("outcome").setHeader("Outcome");
        for (Grid.Column<PerfResult> column : resultGrid.getColumns()) {
            column.setResizable(true);
        }
        layout.addAndExpand(resultGrid);
                
        HorizontalLayout hlayout = new HorizontalLayout();
        
        Span spacer = new Span();
        hlayout.add(spacer);
        hlayout.setFlexGrow(4, spacer);
        spinner = ButtonFactory.getSpinnerIcon("24px", "inherit");
        spinner.setVisible(false);
        hlayout.addAndExpand(spinner);
        hlayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, spinner);
        progressLabel = new Span();
        hlayout.addAndExpand(progressLabel);
        hlayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, progressLabel);
        runButton = new Button("Run Test");
        runButton.addClickListener(this::onRunClicked);
        // The button disables itself on click; startTestUi enables it again so that it can serve
        // as "Cancel Test".
        runButton.setDisableOnClick(true);
        hlayout.add(runButton);
        hlayout.setFlexGrow(2, runButton);
        hlayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, runButton);
        Button closeButton = new Button("Close");
        closeButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        closeButton.addClickListener(this::onCloseClicked);
        hlayout.add(closeButton);
        hlayout.setFlexGrow(2, closeButton);
        hlayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, closeButton);
        buildButtonFooter(hlayout);
        
        add(layout);
    }

    protected abstract List<PerfResult> runTest();
    
    protected abstract List<PerfResult> getInitialResults();
    
    protected Future<?> startTest() {
        // The cast picks the submit(Runnable) overload, so the returned Future yields null when
        // the test completes.
        return executor.submit((Runnable) this::runTestAndReport);
    }
    
    public void runTestAndReport() {
        // MDC is thread-local, so this tags log lines written on the worker thread with the engine
        // name.
        MDC.put("engineName", engineName);
        ButtonFactory.securelyAccessUI(getUI().orElse(UI.getCurrent()), this::startTestUi);
        try {
            // Any Exception from runTest is logged instead of propagated, so the finishing UI step
            // below still runs and resets the button, spinner and poll interval.
            displayResults(runTest());
        } catch (Exception e) {
            logger.warn("Test not complete", e);
        }
        ButtonFactory.securelyAccessUI(getUI().orElse(UI.getCurrent()), this::finishTestUi);
    }
    
    @Override
    public void update(List<PerfResult> results, float percentComplete) {
        // The percent pattern multiplies by 100, so percentComplete is a fraction: 0.42 shows as
        // "42%".
        DecimalFormat df = new DecimalFormat("#0%");
        ButtonFactory.securelyAccessUI(getUI().orElse(null), () -> updateProgressUi(df, percentComplete, results));
    }

    public void displayResults(List<PerfResult> results) {
        // A null list leaves the grid and rating as they are.
        if (results == null) {
            return;
        }
        ButtonFactory.securelyAccessUI(getUI().orElse(UI.getCurrent()), () -> updateResultsUi(results));
    }

    /**
     * Averages the per-operation ratings; ratings 6.0, 8.0 and 7.0 give 21 / 3 = 7.0. It returns
     * -1 when there are no results.
     */
    protected float computeOverallRating(List<PerfResult> results) {
        if (results == null) {
            return -1;
        }
        int resultCount = results.size();
        if (resultCount > 0) {
            float overallRating = 0;
            for (PerfResult result : results) {
                overallRating += result.getRating();
            }  
            return overallRating / resultCount;
        }
        return -1;
    }
    
    /**
     * Bands: below 3 is poor, 3 up to 5 is fair, 5 up to 8 is good, and 8 or more is excellent; so
     * 7.0 is good and 8.0 is excellent.
     */
    protected void showOverallRating(float overallRating) {
        DecimalFormat df = new DecimalFormat("#0.0");
        ratingLabel.setText(df.format(overallRating));
        if (overallRating < 3.0F) {
            ratingLabel.setClassName("rating-poor");
        } else if (overallRating < 5.0F) {
            ratingLabel.setClassName("rating-fair");
        } else if (overallRating < 8.0F) {
            ratingLabel.setClassName("rating-good");
        } else {
            ratingLabel.setClassName("rating-excellent");
        }
    }

    /**
     * Returns the first non-blank outcome that is not "Success" in any letter case. For example,
     * "SUCCESS", "Timeout", "Error" gives "Timeout", while an all-success or all-blank list gives
     * "Success" and a null or empty list gives "".
     */
    protected String computeOutcome(List<PerfResult> results) {
        if (results != null && results.size() > 0) {
            String resultOutcome = "Success";
            for (PerfResult result : results) {
                String outcome = result.getOutcome();
                if (!StringUtils.isBlank(outcome) && !resultOutcome.equalsIgnoreCase(outcome)) {
                    return outcome;
                }
            }
            return resultOutcome;
        }
        return "";
    }

    @Override
    public void close() {
        // shutdownNow interrupts a test that is still running on the worker thread and stops the
        // executor from taking new tasks.
        executor.shutdownNow();
        super.close();
    }
    
    private void updateResultsUi(List<PerfResult> results) {
        // After a cancel, exactly one update is skipped; the flag is then reset so that later
        // updates show again.
        if (resultsEnabled) {
            resultGrid.setItems(results);
            showOverallRating(computeOverallRating(results));
            String outcome = computeOutcome(results);
            outcomeLabel.setText(outcome);
            // Blank or success outcomes are styled healthy and anything else unhealthy.
            if (StringUtils.isBlank(outcome) || "Success".equalsIgnoreCase(outcome)) {
                outcomeLabel.setClassName("healthy");
            } else {
                outcomeLabel.setClassName("unhealthy");
            }
            // The "/10" suffix appears only once real results have been shown.
            maxRatingLabel.setVisible(true);
        } else {
            resultsEnabled = true;
        }
    }
    
    private void updateProgressUi(DecimalFormat df, float percentComplete, List<PerfResult> results) {
        progressLabel.setText(df.format(percentComplete));
        // Interim results from a progress update go through the same null check and resultsEnabled
        // handling as the final results.
        displayResults(results);
    }
    
    private void finishTestUi() {
        // The outcome stays hidden if no results set its text during the run.
        outcomeLabel.setVisible(StringUtils.isNotEmpty(outcomeLabel.getText()));
        runButton.setText("Run Test");
        spinner.setVisible(false);
        progressLabel.setText("");
        ui.setPollInterval(savedPollInterval);
        // Clearing the future lets the next click start a new test.
        testFuture = null;
        runButton.setEnabled(true);
    }
    
    private void startTestUi() {
        outcomeLabel.setVisible(false);
        runButton.setText("Cancel Test");
        spinner.setVisible(true);
        // The progress text starts at "5%" until the first update arrives.
        progressLabel.setText("5%");
        outcomeLabel.setText("");
        // The button now reads "Cancel Test", and re-enabling it lets a click reach the cancel
        // branch.
        runButton.setEnabled(true);
    }
    
    private void onCloseClicked(ClickEvent event) {
        close();
    }
    
    private void onRunClicked(ClickEvent event) {
        // Null means no test has started or the last one has finished. A click during a running
        // test cancels it and suppresses the next results update.
        if (testFuture == null) {
            // The UI is captured here on the click's thread so that finishTestUi can later restore
            // the poll interval on the same UI.
            this.ui = UI.getCurrent();
            savedPollInterval = ui.getPollInterval();
            // Polling every second lets the browser pick up the changes the worker pushes while
            // the test runs.
            ui.setPollInterval(1000);
            // Resetting the flag keeps a skip left over from an earlier cancel from dropping this
            // run's results.
            resultsEnabled = true;
            this.testFuture = startTest();
        } else if (!testFuture.isDone() && !testFuture.isCancelled()) {
            resultsEnabled = false;
            testFuture.cancel(true);
        }
    }

}
