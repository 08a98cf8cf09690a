/*
 * Edits a run period, kept in the given field as a count of seconds, by splitting it into days,
 * hours, minutes and seconds inputs and summing them back on apply. The constructor reads the
 * field's current text and fills the four inputs, which exist only once addComponentsToLayout has
 * built them. Every input change calls updateSpan, which previews how often the period will really
 * fire given the Monitor job's schedule. apply validates the days binding, writes the summed
 * seconds back into the field and records the outcome in applied.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.NativeLabel;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.norsator.symmetric.job.IJob;

public class RunPeriodDialog extends FormDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Caller's field holding the period as decimal seconds; it is read once in the constructor and
     * written only by a successful apply.
     */
    private HasValue<?, String> runPeriodField;

    /**
     * Only the days text field is bound, so validate and isValid check days alone; the three
     * selects have no binder rule.
     */
    private Binder<String> binder;

    /**
     * Free text with no upper bound, unlike the selects, which offer only 0-23 or 0-59.
     */
    private TextField days;
    
    private Select<String> hours;
    
    private Select<String> minutes;
    
    private Select<String> seconds;

    private Span runPeriodSpan;
    
    public RunPeriodDialog(ConsoleController controller, HasValue<?, String> runPeriodField) {
        super(controller, "Run Period");
        this.runPeriodField = runPeriodField;
        setHeight("370px");
        setWidth("500px");
        setResizable(true);
        setCloseOnEsc(true);
        setCloseOnOutsideClick(true);
        cancelButton.addClickShortcut(Key.ESCAPE);

        String daysValue = "0";
        String hoursValue = "0";
        String minutesValue = "0";
        String secondsValue = "0";

        if (runPeriodField.getValue() != null) {
            // Commas are stripped so a grouped value such as "90,061" parses; any other non-digit
            // text makes parseLong throw.
            String runPeriod = runPeriodField.getValue().replace(",", "");
            if (runPeriod != null && !StringUtils.isEmpty(runPeriod)) {
                // Worked example: 90061 s gives 1 day with 3661 left, then 1 hour with 61 left,
                // then 1 minute and 1 second, so hours stay below 24 and minutes and seconds below
                // 60 and always match a select item.
                long sec = Long.parseLong(runPeriod);
                // Remove days
                daysValue = String.valueOf(sec / 86400);
                sec = sec % 86400;
                // Remove hours
                hoursValue = String.valueOf(sec / 3600);
                sec = sec % 3600;
                // Remove minutes
                minutesValue = String.valueOf(sec / 60);
                sec = sec % 60;
                secondsValue = String.valueOf(sec);
            }
        }

        // These inputs are created only in addComponentsToLayout, so the super call must already
        // have built the layout; each setValue here also fires updateSpan.
        days.setValue(daysValue);
        hours.setValue(hoursValue);
        minutes.setValue(minutesValue);
        seconds.setValue(secondsValue);

    }

    @Override
    protected void addComponentsToLayout(VerticalLayout layout) {

        layout.setSpacing(false);
        layout.getStyle().set("padding-top", "0");

        FormLayout formLayout = new FormLayout();
        // A single responsive step starting at width 0 gives two columns with labels on top at
        // every width.
        formLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 2, FormLayout.ResponsiveStep.LabelsPosition.TOP));

        binder = new Binder<>(String.class);
        
        days = new TextField();
        days.setWidthFull();
        // The required check runs before the integer conversion, so an empty entry reports the
        // required message rather than the integer one.
        binder.forField((HasValue<?, String>) days).asRequired(controller.getMessage("%s is required.", "Days"))
                .withConverter(new StringToIntegerConverter(message("Days must be an integer.")))
                .bind((ValueProvider<String, Integer> & Serializable) value -> Integer.parseInt(value),
                        (Setter<String, Integer> & Serializable)(bean, newValue) -> {
                            bean = String.valueOf(newValue);
                        });

        days.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
            updateSpan();
        });
        
        NativeLabel daysLabel = new NativeLabel("Days");
        daysLabel.setClassName("required");
        formLayout.addFormItem(days, daysLabel);

        List<String> hoursList = new ArrayList<>();
        List<String> minutesSecondsList = new ArrayList<>();
        // Items are decimal strings so they equal the String.valueOf values the constructor sets.
        for (int h = 0; h < 24; h++) {
            hoursList.add(String.valueOf(h));
        }
        for (int ms = 0; ms < 60; ms++) {
            minutesSecondsList.add(String.valueOf(ms));
        }
        
        hours = new Select<String>();
        hours.setItems(hoursList);
        hours.setWidthFull();
        hours.setEmptySelectionAllowed(false);
        hours.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) event -> {
            updateSpan();
        });
        NativeLabel hoursLabel = new NativeLabel("Hours");
        hoursLabel.setClassName("required");
        formLayout.addFormItem(hours, hoursLabel);

        minutes = new Select<String>();
        minutes.setItems(minutesSecondsList);
        minutes.setWidthFull();
        minutes.setEmptySelectionAllowed(false);
        minutes.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) event -> {
            updateSpan();
        });
        NativeLabel minutesLabel = new NativeLabel("Minutes");
        minutesLabel.setClassName("required");
        formLayout.addFormItem(minutes, minutesLabel);

        seconds = new Select<String>();
        seconds.setItems(minutesSecondsList);
        seconds.setWidthFull();
        seconds.setEmptySelectionAllowed(false);
        seconds.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) event -> {
            updateSpan();
        });
        NativeLabel secondsLabel = new NativeLabel("Seconds");
        secondsLabel.setClassName("required");
        formLayout.addFormItem(seconds, secondsLabel);

        layout.add(formLayout);
        
        runPeriodSpan = new Span();
        runPeriodSpan.setWidth("400px");
        layout.add(runPeriodSpan);

        // An empty expanding span takes the leftover height, keeping the form and the preview at
        // the top.
        layout.addAndExpand(new Span());

    }

    @Override
    protected boolean apply() {
        // validate shows the days error in the form; on failure the caller's field is left
        // unchanged.
        if (binder.validate().isOk()) {
            // Example: 1 day, 1 hour, 1 minute and 1 second sum to 86400 + 3600 + 60 + 1 = 90061,
            // the inverse of the constructor's split.
            Long runPeriod = (Long.parseLong(days.getValue()) * 86400) + (Long.parseLong(hours.getValue()) * 3600)
                    + (Long.parseLong(minutes.getValue()) * 60) + Long.parseLong(seconds.getValue());
            runPeriodField.setValue(String.valueOf(runPeriod));
            applied = true;
            return true;
        } else {
            applied = false;
            return false;
        }
    }
    
    protected void updateSpan() {
        if (binder.isValid()) {
            // During construction days is set before the selects, so updateSpan first runs with
            // empty selects; this check skips parsing until all three hold a value.
            if (!StringUtils.isEmpty(hours.getValue()) && !StringUtils.isEmpty(minutes.getValue())
                    && !StringUtils.isEmpty(seconds.getValue())) {
                
                IJob monitorJob = controller.getSymmetricEngine().getJobManager().getJob("Monitor");
                // The schedule must parse as an int or parseInt throws; it is treated as
                // milliseconds because it is compared with a millisecond total.
                int jobPeriod = Integer.parseInt(monitorJob.getSchedule());
                
                Long monitorPeriod = (Long.parseLong(days.getValue()) * DateUtils.MILLIS_PER_DAY) + (Long.parseLong(hours.getValue()) * DateUtils.MILLIS_PER_HOUR)
                        + (Long.parseLong(minutes.getValue()) * DateUtils.MILLIS_PER_MINUTE) + (Long.parseLong(seconds.getValue()) * DateUtils.MILLIS_PER_SECOND);
                // A period at or below the job's interval cannot fire faster than the job, so the
                // job interval itself is shown.
                if (monitorPeriod <= jobPeriod) {
                    runPeriodSpan.setText("Runs every " + ButtonFactory.formatDurationFull(jobPeriod) + " with monitor job");
                } else { 
                    // Otherwise the period rounds up to a whole number of job intervals: with a
                    // 60000 ms job and 90000 ms entered, ceil(1.5) = 2 gives 120000 ms.
                    runPeriodSpan.setText("Runs every " + ButtonFactory.formatDurationFull((long) Math.ceil((double)monitorPeriod/(double)jobPeriod) * jobPeriod));
                }
                
            }
        }
    }
}
