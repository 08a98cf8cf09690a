/*
 * Asks whether the comparison starts now or at a chosen date and time, and stores that as the
 * context's schedule time. The radio listener enables the picker and fills it with the current
 * time when scheduling is chosen, and disables and clears it otherwise. Both back and next refuse
 * to leave while scheduling is chosen and the picker is empty. Otherwise saveSchedule writes the
 * timestamp, which the report step later copies into each request's notBefore.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.datetimepicker.DateTimePicker;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.textfield.TextField;

import java.io.Serializable;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.model.Node;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class CompareScheduleStep extends AbstractWizardScreen {

    private static final long serialVersionUID = 1L;

    /**
     * Its value is compared by equality with the two public labels below.
     */
    private RadioButtonGroup<String> scheduleGroup;

    List<Node> nodes = new ArrayList<>();

    public static final String immediateLabel = "Immediately";
    public static final String scheduleLabel = "Schedule for:";

    final TextField textField = new TextField();
    private DateTimePicker startPicker;

    public CompareScheduleStep(CompareWizard compareWizard, final ConsoleController controller, 
            CompareWizardContext properties) {
        super(compareWizard, controller, "Comparison - Schedule", null, properties);
        
        Span scheduleOptionsSpan = new Span("When to start comparison:");
        
        scheduleGroup = new RadioButtonGroup<>();
        scheduleGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        scheduleGroup.setItems(immediateLabel, scheduleLabel);
        
        scheduleGroup.setValue(immediateLabel);

        startPicker = new DateTimePicker("Date and Time");
        // Starts disabled to match the default "Immediately" choice.
        startPicker.setEnabled(false);
        scheduleGroup.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>> & Serializable) event -> {
            if (scheduleGroup.getValue().equals(scheduleLabel)) {
                startPicker.setEnabled(true);
                // Prefilled with the current time so the user only has to adjust it. If the user
                // clears it, navigation catches the empty value.
                startPicker.setValue(LocalDateTime.now());
            } else {
                startPicker.setEnabled(false);
                startPicker.setValue(null);
            }
        });

        VerticalLayout scheduleOptionsLayout = new VerticalLayout(scheduleGroup, startPicker);

        VerticalLayout vLayout = new VerticalLayout();
        vLayout.setSizeFull();
        vLayout.getStyle().set("padding-bottom", "0");
        vLayout.add(scheduleOptionsSpan, scheduleOptionsLayout);

        addAndExpand(vLayout);

        setHorizontalComponentAlignment(Alignment.CENTER, vLayout);
    }

    @Override
    public boolean isDoNotShowVisible() {
        return false;
    }

    @Override
    public boolean isPreviousVisible() {
        return true;
    }

    @Override
    public boolean isPreviousEnabled() {
        return true;
    }

    @Override
    public boolean isNextVisible() {
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public boolean canGoBack() {
        // Going back validates and saves too, so a return to this step does not lose a valid
        // choice.
        if (!scheduleGroup.getValue().equals(immediateLabel)) {
            LocalDateTime value = startPicker.getValue();
            if (value == null) {
                CommonUiUtils.notify("Scheduled time cannot be empty.",
                    event -> {
                        getWizard().setEscapeShortcutEnabled(!event.booleanValue());
                    });

                return false;
            }
        }

        saveSchedule();
        return true;
    }

    @Override
    public WizardStep getNextScreen() {
        if (!scheduleGroup.getValue().equals(immediateLabel)) {
            LocalDateTime value = startPicker.getValue();
            if (value == null) {
                CommonUiUtils.notify("Scheduled time cannot be empty.",
                    event -> {
                        getWizard().setEscapeShortcutEnabled(!event.booleanValue());
                    });

                return null;
            }
        }
        
        saveSchedule();

        return new CompareReportStep(getWizard(), controller, properties);
    }

    protected void saveSchedule() {

        if (scheduleGroup.getValue().equals(immediateLabel)) {
            // Records the moment of saving, not of finishing, so time spent on the report step is
            // not added.
            properties.setScheduleTime(new Timestamp(System.currentTimeMillis()));
        } else {
            // Timestamp.valueOf reads the LocalDateTime in the JVM's default time zone. The null
            // case has already been rejected by the caller's check.
            properties.setScheduleTime(Timestamp.valueOf(startPicker.getValue()));
        }
    }

}
