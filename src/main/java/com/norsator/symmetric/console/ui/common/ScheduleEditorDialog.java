/*
 * Provides a modal dialog for editing a job schedule, which is stored either as a millisecond
 * count or as a six-field cron expression, and writes the result into a form field or into a
 * stored engine parameter. Up to three tabs present the same value: Periodic takes a number and a
 * unit, Schedule uses a radio group, text fields and checkboxes for each cron field, and Cron
 * Expression takes raw text. updateScheduleTab parses cron text into the Schedule controls, and
 * generateCronExpression builds cron text back from them. The tab-change listener keeps the two
 * cron tabs in step and resizes the dialog from baseHeight. Save validates only the selected tab,
 * converts its input, and passes the result to saveValue.
 */
package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.impl.ConsoleProperties;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.Unit;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent.Alignment;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.tabs.TabsVariant;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.BindingValidationStatusHandler;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.converter.StringToIntegerConverter;

import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.DefaultParameterParser.ParameterMetaData;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.TabSheet;
import org.springframework.scheduling.support.CronExpression;

/**
 * Dialog whose constructor builds every control and listener up front. The selected tab decides
 * which binder validates and which value is saved. Items in the select and radio groups are
 * translated strings, so every later test compares them against controller.getMessage with the
 * same key.
 */
@SuppressWarnings({"serial", "deprecation"})
public class ScheduleEditorDialog extends Dialog {
    private static final long serialVersionUID = 1L;

    // Supplies translated text through getMessage, plus the engine, the console user and the event
    // service used when a parameter is saved.
    private ConsoleController controller;

    // When non-null the dialog works in form-field mode: its value is read at start and
    // overwritten on save. When null, externalId, nodeGroupId and param name the parameter to save
    // or delete.
    private EditableTextField formField;
    private String externalId;
    private String nodeGroupId;
    // Its key is used for the dialog title, for looking up the default value, and as the parameter
    // key when saving or deleting.
    private ParameterMetaData param;

    // Dialog height in pixels while the Periodic tab is shown. The other tabs add fixed offsets to
    // it (330 or 600 for Schedule, 240 for Cron Expression). It grows by 50 when a parameter
    // description is shown, so that every later height includes the description.
    private float baseHeight = 300;

    private TabSheet tabs;

    private VerticalLayout periodicTab;
    private TextField periodicField;
    // Runs the integer converter and the range validators for periodicField. save() converts the
    // field text again itself rather than reading a bound value.
    private Binder<Integer> periodicBinder;
    private Select<String> periodicUnits;

    private VerticalLayout scheduleTab;
    // Holds the validators for all six Schedule text fields. isValid gates regenerating the cron
    // text on a tab switch, and validate gates saving from the Schedule tab.
    private Binder<String> scheduleBinder;
    private RadioButtonGroup<String> secondsGroup;
    private TextField onSecondsField;
    private Checkbox repeatSecondsCheckbox;
    private TextField repeatSecondsField;
    private RadioButtonGroup<String> minutesGroup;
    private TextField onMinutesField;
    private Checkbox repeatMinutesCheckbox;
    private TextField repeatMinutesField;
    private RadioButtonGroup<String> hoursGroup;
    private TextField onHoursField;
    private Checkbox repeatHoursCheckbox;
    private TextField repeatHoursField;
    // Holds the day-of-month, month and day-of-week rows. generateCronExpression reads those rows
    // only while this layout is visible and otherwise emits "* * *" for the last three fields.
    private VerticalLayout advancedLayout;
    private Button advancedButton;
    private RadioButtonGroup<String> daysOfMonthGroup;
    private TextField onDaysOfMonthField;
    private Checkbox repeatDaysOfMonthCheckbox;
    private TextField repeatDaysOfMonthField;
    private RadioButtonGroup<String> monthsGroup;
    // Index 0 is January through index 11 for December. generateCronExpression adds 1 to get the
    // cron month, and updateScheduleTab checks boxes by zero-based month.
    private List<Checkbox> monthsCheckboxes;
    private RadioButtonGroup<String> daysOfWeekGroup;
    // Index 0 is Monday through index 6 for Sunday. This order drives both the (index + 1) % 7
    // mapping to cron days and the (day + 6) % 7 mapping back.
    private List<Checkbox> daysOfWeekCheckboxes;

    private VerticalLayout cronTab;
    private Binder<String> cronBinder;
    private TextField cronField;
    
    private Button cancelButton;
    // The Escape shortcut on Cancel. It is null while a notification has it removed, and
    // toggleCancelShortcut restores it afterwards.
    private ShortcutRegistration cancelShortcutRegistration;

    // Form-field mode: the current value comes from formField, and there is no parameter, node or
    // description.
    public ScheduleEditorDialog(ConsoleController controller, EditableTextField formField,
            boolean showPeriodicTab, boolean showCronTabs, boolean showRestoreButton) {
        this(controller, formField, showPeriodicTab, showCronTabs, showRestoreButton, null, null,
                null, null);
    }

    // Parameter mode: formField is null and the Restore button is allowed. param must be non-null
    // because the title reads its key.
    public ScheduleEditorDialog(ConsoleController controller, boolean showPeriodicTab,
            boolean showCronTabs, String externalId, String nodeGroupId, ParameterMetaData param,
            String paramValue) {
        this(controller, null, showPeriodicTab, showCronTabs, true, externalId, nodeGroupId, param,
                paramValue);
    }

    // Builds the whole dialog. It first decides whether the current value is periodic or cron,
    // then sizes the dialog and builds the tabs. Last, it wires the buttons and loads a cron value
    // into the Schedule and Cron tabs.
    public ScheduleEditorDialog(ConsoleController controller, EditableTextField formField,
            boolean showPeriodicTab, boolean showCronTabs, boolean showRestoreButton, String externalId,
            String nodeGroupId, ParameterMetaData param, String paramValue) {
        this.controller = controller;
        this.formField = formField;
        this.externalId = externalId;
        this.nodeGroupId = nodeGroupId;
        this.param = param;
        // Fixed width, modal, not resizable, and not closed by an outside click, so the dialog is
        // left only through Cancel, Escape, Save or Restore.
        setWidth(850, Unit.PIXELS);
        setModal(true);
        setResizable(false);
        setCloseOnOutsideClick(false);

        VerticalLayout outerLayout = new VerticalLayout();
        outerLayout.setSizeFull();
        outerLayout.getThemeList().remove("padding");

        // Assumes cron until the value is proven to be a periodic number, so null and blank values
        // also count as cron.
        boolean isCron = true;
        String currentValue = null;
        // In form-field mode the value is read from the field. In parameter mode it comes from
        // paramValue, and the parameter description is shown above the tabs when present.
        if (formField != null) {
            setHeaderTitle(controller.getMessage("Job Schedule Editor"));
            currentValue = formField.getValue();
        } else {
            setHeaderTitle(controller.getMessage("Edit Parameter : %s", param.getKey()));
            if (StringUtils.isNotBlank(param.getDescription())) {
                Span description = new Span(param.getDescription());
                description.setWidthFull();
                outerLayout.add(description);
                baseHeight += 50;
            }
            currentValue = paramValue;
        }
        // A stored periodic value is a millisecond count, so dropping the last three characters
        // gives whole seconds. For example, "90000" yields "90", which parses, and the value is
        // periodic. A cron text such as "0 0 * * * *" yields "0 0 * * ", which does not parse, so
        // it stays cron. A NumberFormatException simply leaves isCron true.
        try {
            if (currentValue != null && currentValue != "Default"
                    && currentValue.length() > 3) {
                Integer.parseInt(currentValue.substring(0, currentValue.length() - 3));
                isCron = false;
            }
        } catch (NumberFormatException e) {
        }
        // The advanced rows start open only for a cron value that restricts one of its last three
        // fields. For example, "0 0 12 * * MON" opens them, while "0 0/5 * * * *" ends with "* *
        // *" and leaves them closed.
        boolean showAdvancedLayout = isCron && currentValue != null
                && !currentValue.equals("Default") && !currentValue.endsWith("* * *");

        // The first tab added is the one shown, so the height follows Periodic when that tab
        // exists. Otherwise it follows Schedule, taller when the advanced rows are open.
        if (showPeriodicTab) {
            setHeight(baseHeight, Unit.PIXELS);
        } else if (showCronTabs) {
            if (showAdvancedLayout) {
                setHeight(baseHeight + 600, Unit.PIXELS);
            } else {
                setHeight(baseHeight + 330, Unit.PIXELS);
            }
        }

        tabs = new TabSheet();
        tabs.addThemeVariants(TabsVariant.LUMO_SMALL);
        tabs.setWidthFull();

        /*
         * Periodic
         */
        if (showPeriodicTab) {
            periodicTab = new VerticalLayout();

            // An empty span at half the tab height pushes the period row down towards the middle.
            Span spacer = new Span();
            spacer.setHeight(50, Unit.PERCENTAGE);
            periodicTab.add(spacer);

            HorizontalLayout periodicLayout = new HorizontalLayout();
            Span everySpan = new Span(controller.getMessage("Every"));
            periodicLayout.add(everySpan);
            periodicLayout.setVerticalComponentAlignment(Alignment.CENTER, everySpan);

            periodicBinder = new Binder<>();

            periodicField = new TextField();
            periodicField.setWidth(6, Unit.EM);

            Span periodicFieldSpan = ButtonFactory.getErrorSpan();

            // Validators run in order and stop at the first failure. The unit caps keep seconds ×
            // 1000 within int range when save() builds milliseconds. For example, 24 days is
            // 2,073,600 s, or 2,073,600,000 ms, but 25 days would be 2,160,000,000 and pass
            // 2,147,483,647. Likewise 596 hours is 2,145,600 s, 35,791 minutes is 2,147,460 s, and
            // 2,147,483 s gives 2,147,483,000 ms.
            periodicBinder.forField(periodicField)
                    .withConverter(new StringToIntegerConverter(
                            controller.getMessage("This field must be an integer.")))
                    .withValidator((Integer value) -> {
                        // Comes before the numeric checks so that none of them unboxes a null
                        // Integer.
                        return value != null;
                    }, controller.getMessage("This field is required."))
                    .withValidator((Integer value) -> {
                        return value > 0;
                    }, controller.getMessage("The period must be greater than 0."))
                    .withValidator((Integer value) -> {
                        // periodicUnits is created further down, but these lambdas run only during
                        // validation, after the field has been assigned.
                        return !periodicUnits.getValue().equals(controller.getMessage("days")) || value < 25;
                    }, controller.getMessage("The period cannot exceed 24 days."))
                    .withValidator((Integer value) -> {
                        return !periodicUnits.getValue().equals(controller.getMessage("hours")) || value < 597;
                    }, controller.getMessage("The period cannot exceed 596 hours."))
                    .withValidator((Integer value) -> {
                        return !periodicUnits.getValue().equals(controller.getMessage("minutes")) || value < 35792;
                    }, controller.getMessage("The period cannot exceed 35,791 minutes."))
                    .withValidator((Integer value) -> {
                        return value < 2147484;
                    }, controller.getMessage("The period cannot exceed 2,147,483 seconds."))
                    .withValidationStatusHandler(ButtonFactory.getValidationHandler(periodicField, periodicFieldSpan))
                    .bind((Integer value) -> {
                        return value;
                    }, (value, fieldvalue) -> {
                        value = fieldvalue;
                    });

            periodicLayout.add(periodicField);

            // The unit labels are translated, and save() and the unit validators compare against
            // the same getMessage results.
            List<String> units = new ArrayList<>();
            units.add(controller.getMessage("seconds"));
            units.add(controller.getMessage("minutes"));
            units.add(controller.getMessage("hours"));
            units.add(controller.getMessage("days"));

            periodicUnits = new Select<>();
            periodicUnits.setItems(units);
            // The caps depend on the unit, so changing it re-checks the number. For example, 30 is
            // invalid in days but valid once hours is chosen. An empty field is skipped so that a
            // unit change does not raise a required-field error.
            periodicUnits.addValueChangeListener((changeEvent) -> {
                if (!periodicField.isEmpty()) {
                    periodicBinder.validate();
                }
            });
            // Disallowing an empty selection keeps periodicUnits.getValue() non-null for the
            // validators and for save().
            periodicUnits.setEmptySelectionAllowed(false);
            periodicLayout.add(periodicUnits);
            periodicLayout.setVerticalComponentAlignment(Alignment.CENTER, periodicUnits);

            // Seconds is the default unit. It is set while the field is still empty, so the change
            // listener does not validate.
            periodicUnits.setValue(controller.getMessage("seconds"));

            // Picks the largest unit that divides the seconds evenly, checking days first so that
            // 86400 s shows as 1 day rather than 24 hours. For example, "7200000" gives 7200 s and
            // then 2 hours, and "90000" gives 90 s, which is not a multiple of 60, so it stays 90
            // seconds. The unit is set before the number so that validation runs against the right
            // cap.
            if (!isCron) {
                int seconds = Integer
                        .parseInt(currentValue.substring(0, currentValue.length() - 3));
                if (seconds >= 86400 && seconds % 86400 == 0) {
                    periodicUnits.setValue(controller.getMessage("days"));
                    periodicField.setValue(String.valueOf(seconds / 86400));
                } else if (seconds >= 3600 && seconds % 3600 == 0) {
                    periodicUnits.setValue(controller.getMessage("hours"));
                    periodicField.setValue(String.valueOf(seconds / 3600));
                } else if (seconds >= 60 && seconds % 60 == 0) {
                    periodicUnits.setValue(controller.getMessage("minutes"));
                    periodicField.setValue(String.valueOf(seconds / 60));
                } else {
                    periodicField.setValue(String.valueOf(seconds));
                }
            }
            
            periodicTab.add(periodicLayout);
            periodicTab.add(periodicFieldSpan);

            tabs.add(periodicTab, controller.getMessage("Periodic"));
        }

        if (showCronTabs) {
            // Schedule
            scheduleTab = new VerticalLayout();
            
            // Instruction text spans the width of the rows and dividers below it.
            Label scheduleDescriptionLabel = new Label(controller.getMessage("Use X-Y for ranges.  Separate multiple entries with a comma.<br><hr>"));
            scheduleDescriptionLabel.setWidth(772, Unit.PIXELS);
            scheduleTab.add(scheduleDescriptionLabel);
            
            HorizontalLayout secondsLayout = new HorizontalLayout();
            secondsLayout.setWidthFull();

            // Choosing "On Seconds" enables onSecondsField, and "Every Second" disables and clears
            // it. generateCronExpression tests only whether the field is enabled to decide between
            // "*" and its text.
            secondsGroup = new RadioButtonGroup<>();
            secondsGroup.getStyle().set("width", "140px");
            secondsGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            secondsGroup.setItems(controller.getMessage("Every Second"),
                    controller.getMessage("On Seconds"));
            secondsGroup.setValue(controller.getMessage("Every Second"));
            secondsLayout.add(secondsGroup);

            scheduleBinder = new Binder<>();

            onSecondsField = new TextField();
            onSecondsField.setWidth(8, Unit.EM);
            onSecondsField.getStyle().set("margin-bottom", "4px");
            onSecondsField.setEnabled(false);
            // The validator message is empty because the status handler raises its own
            // notification. validateScheduleField passes disabled fields, so only the options in
            // use can fail. Seconds accept 0 to 59 as a list or ranges.
            scheduleBinder.forField(onSecondsField)
                    .withValidator((String value) -> {
                        return validateScheduleField(onSecondsField, 0, 59, false);
                    }, "")
                    .withValidationStatusHandler(
                            getValidationHandler(onSecondsField, 0, 59, false))
                    .bind((String value) -> {
                        return value;
                    }, (value, fieldvalue) -> {
                        value = fieldvalue;
                    });
            // Switching back to "Every Second" also empties the field, so a stale invalid entry is
            // re-validated as disabled and its invalid mark is cleared.
            secondsGroup.addValueChangeListener((event) -> {
                if (event.getValue().equals(controller.getMessage("On Seconds"))) {
                    onSecondsField.setEnabled(true);
                } else {
                    onSecondsField.setEnabled(false);
                    onSecondsField.setValue(" "); // Must be different from "" to trigger binder change event
                    onSecondsField.setValue("");
                }
            });
            secondsLayout.add(onSecondsField);
            secondsLayout.setVerticalComponentAlignment(Alignment.END, onSecondsField);

            HorizontalLayout repeatSecondsLayout = new HorizontalLayout();
            repeatSecondsLayout.getStyle().set("margin-bottom", "4px");
            // When checked, the repeat value is appended as "/N" to the seconds field of the
            // expression.
            repeatSecondsCheckbox = new Checkbox(controller.getMessage("Repeat each"));
            repeatSecondsLayout.add(repeatSecondsCheckbox);
            repeatSecondsLayout.setVerticalComponentAlignment(Alignment.END, repeatSecondsCheckbox);

            repeatSecondsField = new TextField();
            repeatSecondsField.setWidth(6, Unit.EM);
            repeatSecondsField.getStyle().set("margin", "0");
            repeatSecondsField.setEnabled(false);
            // Repeat accepts a single whole number from 1 to 59. digitsOnly rejects any comma or
            // hyphen.
            scheduleBinder.forField(repeatSecondsField)
                    .withValidator((String value) -> {
                        return validateScheduleField(repeatSecondsField, 1, 59, true);
                    }, "")
                    .withValidationStatusHandler(
                            getValidationHandler(repeatSecondsField, 1, 59, true))
                    .bind((String value) -> {
                        return value;
                    }, (value, fieldvalue) -> {
                        value = fieldvalue;
                    });
            // Unchecking disables the repeat field and clears its text, so it drops out of the
            // expression and its validation.
            repeatSecondsCheckbox.addValueChangeListener((event) -> {
                if (event.getValue()) {
                    repeatSecondsField.setEnabled(true);
                } else {
                    repeatSecondsField.setEnabled(false);
                    repeatSecondsField.setValue(" "); // Must be different from "" to trigger binder change event
                    repeatSecondsField.setValue("");
                }
            });
            repeatSecondsLayout.add(repeatSecondsField);
            
            Span repeatSecondsSpan = new Span(controller.getMessage("seconds"));
            repeatSecondsLayout.add(repeatSecondsSpan);
            repeatSecondsLayout.setVerticalComponentAlignment(Alignment.CENTER, repeatSecondsSpan);
            secondsLayout.add(repeatSecondsLayout);
            secondsLayout.setVerticalComponentAlignment(Alignment.END, repeatSecondsLayout);

            scheduleTab.add(secondsLayout);
            
            // Dividers separate the seconds, minutes and hours rows and use the same 772-pixel
            // width as the description labels.
            addDivider(scheduleTab);

            HorizontalLayout minutesLayout = new HorizontalLayout();
            minutesLayout.setWidthFull();

            // Minutes follow the same pattern as seconds: the "On" field takes 0 to 59 and the
            // repeat field takes 1 to 59.
            minutesGroup = new RadioButtonGroup<>();
            minutesGroup.getStyle().set("width", "140px");
            minutesGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            minutesGroup.setItems(controller.getMessage("Every Minute"),
                    controller.getMessage("On Minutes"));
            minutesGroup.setValue(controller.getMessage("Every Minute"));
            minutesLayout.add(minutesGroup);

            onMinutesField = new TextField();
            onMinutesField.setWidth(8, Unit.EM);
            onMinutesField.getStyle().set("margin-bottom", "4px");
            onMinutesField.setEnabled(false);
            // The same rules as seconds apply: lists and ranges from 0 to 59, checked only while
            // enabled.
            scheduleBinder.forField(onMinutesField)
                    .withValidator((String value) -> {
                        return validateScheduleField(onMinutesField, 0, 59, false);
                    }, "")
                    .withValidationStatusHandler(
                            getValidationHandler(onMinutesField, 0, 59, false))
                    .bind((String value) -> {
                        return value;
                    }, (value, fieldvalue) -> {
                        value = fieldvalue;
                    });
            minutesGroup.addValueChangeListener((event) -> {
                if (event.getValue().equals(controller.getMessage("On Minutes"))) {
                    onMinutesField.setEnabled(true);
                } else {
                    onMinutesField.setEnabled(false);
                    onMinutesField.setValue(" "); // Must be different from "" to trigger binder change event
                    onMinutesField.setValue("");
                }
            });
            minutesLayout.add(onMinutesField);
            minutesLayout.setVerticalComponentAlignment(Alignment.END, onMinutesField);

            HorizontalLayout repeatMinutesLayout = new HorizontalLayout();
            repeatMinutesLayout.getStyle().set("margin-bottom", "4px");
            repeatMinutesCheckbox = new Checkbox(controller.getMessage("Repeat each"));
            repeatMinutesLayout.add(repeatMinutesCheckbox);
            repeatMinutesLayout.setVerticalComponentAlignment(Alignment.END, repeatMinutesCheckbox);

            repeatMinutesField = new TextField();
            repeatMinutesField.setWidth(6, Unit.EM);
            repeatMinutesField.getStyle().set("margin", "0");
            repeatMinutesField.setEnabled(false);
            // Minute repeat is a single number from 1 to 59, appended as "/N".
            scheduleBinder.forField(repeatMinutesField)
                    .withValidator((String value) -> {
                        return validateScheduleField(repeatMinutesField, 1, 59, true);
                    }, "")
                    .withValidationStatusHandler(
                            getValidationHandler(repeatMinutesField, 1, 59, true))
                    .bind((String value) -> {
                        return value;
                    }, (value, fieldvalue) -> {
                        value = fieldvalue;
                    });
            repeatMinutesCheckbox.addValueChangeListener((event) -> {
                if (event.getValue()) {
                    repeatMinutesField.setEnabled(true);
                } else {
                    repeatMinutesField.setEnabled(false);
                    repeatMinutesField.setValue(" "); // Must be different from "" to trigger binder change event
                    repeatMinutesField.setValue("");
                }
            });
            repeatMinutesLayout.add(repeatMinutesField);
            
            Span repeatMinutesSpan = new Span(controller.getMessage("minutes"));
            repeatMinutesLayout.add(repeatMinutesSpan);
            repeatMinutesLayout.setVerticalComponentAlignment(Alignment.CENTER, repeatMinutesSpan);
            minutesLayout.add(repeatMinutesLayout);
            minutesLayout.setVerticalComponentAlignment(Alignment.END, repeatMinutesLayout);

            scheduleTab.add(minutesLayout);

            addDivider(scheduleTab);

            HorizontalLayout hoursLayout = new HorizontalLayout();
            hoursLayout.setWidthFull();

            // Hours follow the same pattern with the "On" field limited to 0 to 23 and the repeat
            // field to 1 to 23.
            hoursGroup = new RadioButtonGroup<>();
            hoursGroup.getStyle().set("width", "140px");
            hoursGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            hoursGroup.setItems(controller.getMessage("Every Hour"),
                    controller.getMessage("On Hours"));
            hoursGroup.setValue(controller.getMessage("Every Hour"));
            hoursLayout.add(hoursGroup);

            onHoursField = new TextField();
            onHoursField.setWidth(8, Unit.EM);
            onHoursField.getStyle().set("margin-bottom", "4px");
            onHoursField.setEnabled(false);
            // Lists and ranges of hours from 0 to 23, for example "0-3,8-17".
            scheduleBinder.forField(onHoursField)
                    .withValidator((String value) -> {
                        return validateScheduleField(onHoursField, 0, 23, false);
                    }, "")
                    .withValidationStatusHandler(
                            getValidationHandler(onHoursField, 0, 23, false))
                    .bind((String value) -> {
                        return value;
                    }, (value, fieldvalue) -> {
                        value = fieldvalue;
                    });
            hoursGroup.addValueChangeListener((event) -> {
                if (event.getValue().equals(controller.getMessage("On Hours"))) {
                    onHoursField.setEnabled(true);
                } else {
                    onHoursField.setEnabled(false);
                    onHoursField.setValue(" "); // Must be different from "" to trigger binder change event
                    onHoursField.setValue("");
                }
            });
            hoursLayout.add(onHoursField);
            hoursLayout.setVerticalComponentAlignment(Alignment.END, onHoursField);

            HorizontalLayout repeatHoursLayout = new HorizontalLayout();
            repeatHoursLayout.getStyle().set("margin-bottom", "4px");
            repeatHoursCheckbox = new Checkbox(controller.getMessage("Repeat each"));
            repeatHoursLayout.add(repeatHoursCheckbox);
            repeatHoursLayout.setVerticalComponentAlignment(Alignment.END, repeatHoursCheckbox);

            repeatHoursField = new TextField();
            repeatHoursField.setWidth(6, Unit.EM);
            repeatHoursField.getStyle().set("margin", "0");
            repeatHoursField.setEnabled(false);
            // Hour repeat is a single number from 1 to 23.
            scheduleBinder.forField(repeatHoursField)
                    .withValidator((String value) -> {
                        return validateScheduleField(repeatHoursField, 1, 23, true);
                    }, "")
                    .withValidationStatusHandler(
                            getValidationHandler(repeatHoursField, 1, 23, true))
                    .bind((String value) -> {
                        return value;
                    }, (value, fieldvalue) -> {
                        value = fieldvalue;
                    });
            repeatHoursCheckbox.addValueChangeListener((event) -> {
                if (event.getValue()) {
                    repeatHoursField.setEnabled(true);
                } else {
                    repeatHoursField.setEnabled(false);
                    repeatHoursField.setValue(" "); // Must be different from "" to trigger binder change event
                    repeatHoursField.setValue("");
                }
            });
            repeatHoursLayout.add(repeatHoursField);
            
            Span repeatHoursSpan = new Span(controller.getMessage("hours"));
            repeatHoursLayout.add(repeatHoursSpan);
            repeatHoursLayout.setVerticalComponentAlignment(Alignment.CENTER, repeatHoursSpan);
            hoursLayout.add(repeatHoursLayout);
            hoursLayout.setVerticalComponentAlignment(Alignment.END, repeatHoursLayout);

            scheduleTab.add(hoursLayout);

            addDivider(scheduleTab);

            // Starts open only when the current cron value restricts its day-of-month, month or
            // day-of-week field. The margin and padding are removed so that its rows line up with
            // the ones above.
            advancedLayout = new VerticalLayout();
            advancedLayout.setVisible(showAdvancedLayout);
            advancedLayout.setMargin(false);
            advancedLayout.getThemeList().remove("padding");
            
            // The button text starts in line with the layout's initial visibility, and the click
            // listener keeps the two in step.
            advancedButton = ButtonFactory.createLinkButton(showAdvancedLayout ? controller.getMessage("Hide Advanced")
                    : controller.getMessage("Show Advanced"));
            scheduleTab.add(advancedButton);
            // Toggling also changes the generated expression: hidden rows contribute "* * *" even
            // if their fields still hold values. The heights match the ones set in the constructor
            // and on tab change.
            advancedButton.addClickListener((clickEvent) -> {
                if (advancedLayout.isVisible()) {
                    setHeight(baseHeight + 330, Unit.PIXELS);
                    advancedLayout.setVisible(false);
                    advancedButton.setText(controller.getMessage("Show Advanced"));
                } else {
                    setHeight(baseHeight + 600, Unit.PIXELS);
                    advancedLayout.setVisible(true);
                    advancedButton.setText(controller.getMessage("Hide Advanced"));
                }
            });

            HorizontalLayout daysOfMonthLayout = new HorizontalLayout();
            daysOfMonthLayout.setWidthFull();

            // Day of month uses the same pattern as the time fields, with 1 to 31 for both the
            // "On" field and the repeat field.
            daysOfMonthGroup = new RadioButtonGroup<>();
            daysOfMonthGroup.getStyle().set("width", "185px");
            daysOfMonthGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            daysOfMonthGroup.setItems(controller.getMessage("Every Day of Month"),
                    controller.getMessage("On Days"));
            daysOfMonthGroup.setValue(controller.getMessage("Every Day of Month"));
            daysOfMonthLayout.add(daysOfMonthGroup);

            onDaysOfMonthField = new TextField();
            onDaysOfMonthField.setWidth(8, Unit.EM);
            onDaysOfMonthField.getStyle().set("margin-bottom", "4px");
            onDaysOfMonthField.setEnabled(false);
            // Lists and ranges of days from 1 to 31, checked only while "On Days" is chosen.
            scheduleBinder.forField(onDaysOfMonthField)
                    .withValidator((String value) -> {
                        return validateScheduleField(onDaysOfMonthField, 1, 31, false);
                    }, "")
                    .withValidationStatusHandler(
                            getValidationHandler(onDaysOfMonthField, 1, 31, false))
                    .bind((String value) -> {
                        return value;
                    }, (value, fieldvalue) -> {
                        value = fieldvalue;
                    });
            daysOfMonthGroup.addValueChangeListener((event) -> {
                if (event.getValue().equals(controller.getMessage("On Days"))) {
                    onDaysOfMonthField.setEnabled(true);
                } else {
                    onDaysOfMonthField.setEnabled(false);
                    onDaysOfMonthField.setValue(" "); // Must be different from "" to trigger binder change event
                    onDaysOfMonthField.setValue("");
                }
            });
            daysOfMonthLayout.add(onDaysOfMonthField);
            daysOfMonthLayout.setVerticalComponentAlignment(Alignment.END, onDaysOfMonthField);

            HorizontalLayout repeatDaysOfMonthLayout = new HorizontalLayout();
            repeatDaysOfMonthLayout.getStyle().set("margin-bottom", "4px");
            repeatDaysOfMonthCheckbox = new Checkbox(controller.getMessage("Repeat each"));
            repeatDaysOfMonthLayout.add(repeatDaysOfMonthCheckbox);
            repeatDaysOfMonthLayout.setVerticalComponentAlignment(Alignment.END,
                    repeatDaysOfMonthCheckbox);

            repeatDaysOfMonthField = new TextField();
            repeatDaysOfMonthField.setWidth(6, Unit.EM);
            repeatDaysOfMonthField.getStyle().set("margin", "0");
            repeatDaysOfMonthField.setEnabled(false);
            // Day-of-month repeat is a single number from 1 to 31.
            scheduleBinder.forField(repeatDaysOfMonthField)
                    .withValidator((String value) -> {
                        return validateScheduleField(repeatDaysOfMonthField, 1, 31, true);
                    }, "")
                    .withValidationStatusHandler(
                            getValidationHandler(repeatDaysOfMonthField, 1, 31, true))
                    .bind((String value) -> {
                        return value;
                    }, (value, fieldvalue) -> {
                        value = fieldvalue;
                    });
            repeatDaysOfMonthCheckbox.addValueChangeListener((event) -> {
                if (event.getValue()) {
                    repeatDaysOfMonthField.setEnabled(true);
                } else {
                    repeatDaysOfMonthField.setEnabled(false);
                    repeatDaysOfMonthField.setValue(" "); // Must be different from "" to trigger binder change event
                    repeatDaysOfMonthField.setValue("");
                }
            });
            repeatDaysOfMonthLayout.add(repeatDaysOfMonthField);
            
            Span repeatDaysOfMonthSpan = new Span(controller.getMessage("days"));
            repeatDaysOfMonthLayout.add(repeatDaysOfMonthSpan);
            repeatDaysOfMonthLayout.setVerticalComponentAlignment(Alignment.CENTER, repeatDaysOfMonthSpan);
            daysOfMonthLayout.add(repeatDaysOfMonthLayout);
            daysOfMonthLayout.setVerticalComponentAlignment(Alignment.END, repeatDaysOfMonthLayout);

            advancedLayout.add(daysOfMonthLayout);

            addDivider(advancedLayout);

            HorizontalLayout monthsLayout = new HorizontalLayout();
            monthsLayout.setWidthFull();
            monthsLayout.setPadding(false);

            // Months use twelve checkboxes instead of a text field, so no binder validation
            // applies to them.
            monthsGroup = new RadioButtonGroup<>();
            monthsGroup.getStyle().set("width", "230px");
            monthsGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            monthsGroup.setItems(controller.getMessage("Every Month"),
                    controller.getMessage("On Months"));
            monthsGroup.setValue(controller.getMessage("Every Month"));
            monthsLayout.add(monthsGroup);

            VerticalLayout monthsCheckboxLayout = new VerticalLayout();
            monthsCheckboxLayout.setWidthFull();

            // Checkboxes are added in calendar order because their list index is the zero-based
            // month.
            monthsCheckboxes = new ArrayList<>();

            Checkbox janCheckbox = new Checkbox(controller.getMessage("Jan"));
            monthsCheckboxes.add(janCheckbox);
            Checkbox febCheckbox = new Checkbox(controller.getMessage("Feb"));
            monthsCheckboxes.add(febCheckbox);
            Checkbox marCheckbox = new Checkbox(controller.getMessage("Mar"));
            monthsCheckboxes.add(marCheckbox);
            Checkbox aprCheckbox = new Checkbox(controller.getMessage("Apr"));
            monthsCheckboxes.add(aprCheckbox);
            Checkbox mayCheckbox = new Checkbox(controller.getMessage("May"));
            monthsCheckboxes.add(mayCheckbox);
            Checkbox junCheckbox = new Checkbox(controller.getMessage("Jun"));
            monthsCheckboxes.add(junCheckbox);
            Checkbox julCheckbox = new Checkbox(controller.getMessage("Jul"));
            monthsCheckboxes.add(julCheckbox);
            Checkbox augCheckbox = new Checkbox(controller.getMessage("Aug"));
            monthsCheckboxes.add(augCheckbox);
            Checkbox sepCheckbox = new Checkbox(controller.getMessage("Sep"));
            monthsCheckboxes.add(sepCheckbox);
            Checkbox octCheckbox = new Checkbox(controller.getMessage("Oct"));
            monthsCheckboxes.add(octCheckbox);
            Checkbox novCheckbox = new Checkbox(controller.getMessage("Nov"));
            monthsCheckboxes.add(novCheckbox);
            Checkbox decCheckbox = new Checkbox(controller.getMessage("Dec"));
            monthsCheckboxes.add(decCheckbox);
            // All boxes start disabled and become usable only after "On Months" is chosen.
            for (Checkbox checkbox : monthsCheckboxes) {
                checkbox.setEnabled(false);
                checkbox.setWidth("80px");
            }

            monthsCheckboxLayout.add(new HorizontalLayout(janCheckbox, febCheckbox, marCheckbox,
                    aprCheckbox, mayCheckbox, junCheckbox));
            monthsCheckboxLayout.add(new HorizontalLayout(julCheckbox, augCheckbox, sepCheckbox,
                    octCheckbox, novCheckbox, decCheckbox));
            // Every change of the radio unchecks all twelve boxes. Choosing "Every Month"
            // therefore clears any selection, and choosing "On Months" starts from none.
            monthsGroup.addValueChangeListener((event) -> {
                for (Checkbox checkbox : monthsCheckboxes) {
                    checkbox.setEnabled(event.getValue().equals(controller.getMessage("On Months")));
                    checkbox.setValue(false);
                }
            });
            monthsLayout.add(monthsCheckboxLayout);
            advancedLayout.add(monthsLayout);

            addDivider(advancedLayout);

            scheduleTab.add(advancedLayout);

            HorizontalLayout daysOfWeekLayout = new HorizontalLayout();
            daysOfWeekLayout.setWidthFull();
            daysOfWeekLayout.setPadding(false);

            // The "On Days" label here has the same translated text as the day-of-month option but
            // belongs to a separate group.
            daysOfWeekGroup = new RadioButtonGroup<>();
            daysOfWeekGroup.getStyle().set("width", "230px");
            daysOfWeekGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            daysOfWeekGroup.setItems(controller.getMessage("Every Day of Week"),
                    controller.getMessage("On Days"));
            daysOfWeekGroup.setValue(controller.getMessage("Every Day of Week"));
            daysOfWeekLayout.add(daysOfWeekGroup);

            VerticalLayout daysOfWeekCheckboxLayout = new VerticalLayout();
            daysOfWeekCheckboxLayout.setWidthFull();

            // Added Monday first because generateCronExpression turns each index into its cron day
            // with (index + 1) % 7.
            daysOfWeekCheckboxes = new ArrayList<>();

            Checkbox monCheckbox = new Checkbox(controller.getMessage("Mon"));
            daysOfWeekCheckboxes.add(monCheckbox);
            Checkbox tueCheckbox = new Checkbox(controller.getMessage("Tue"));
            daysOfWeekCheckboxes.add(tueCheckbox);
            Checkbox wedCheckbox = new Checkbox(controller.getMessage("Wed"));
            daysOfWeekCheckboxes.add(wedCheckbox);
            Checkbox thrCheckbox = new Checkbox(controller.getMessage("Thu"));
            daysOfWeekCheckboxes.add(thrCheckbox);
            Checkbox friCheckbox = new Checkbox(controller.getMessage("Fri"));
            daysOfWeekCheckboxes.add(friCheckbox);
            Checkbox satCheckbox = new Checkbox(controller.getMessage("Sat"));
            daysOfWeekCheckboxes.add(satCheckbox);
            Checkbox sunCheckbox = new Checkbox(controller.getMessage("Sun"));
            daysOfWeekCheckboxes.add(sunCheckbox);
            for (Checkbox checkbox : daysOfWeekCheckboxes) {
                checkbox.setEnabled(false);
                checkbox.setWidth("80px");
            }

            daysOfWeekCheckboxLayout.add(new HorizontalLayout(monCheckbox, tueCheckbox, wedCheckbox,
                    thrCheckbox, friCheckbox));
            daysOfWeekCheckboxLayout.add(new HorizontalLayout(satCheckbox, sunCheckbox));
            // As with months, any change of the radio unchecks every day, and the boxes are
            // enabled only for "On Days".
            daysOfWeekGroup.addValueChangeListener((event) -> {
                for (Checkbox checkbox : daysOfWeekCheckboxes) {
                    checkbox.setEnabled(event.getValue().equals(controller.getMessage("On Days")));
                    checkbox.setValue(false);
                }
            });
            daysOfWeekLayout.add(daysOfWeekCheckboxLayout);

            advancedLayout.add(daysOfWeekLayout);

            tabs.add(scheduleTab, controller.getMessage("Schedule"));

            // Cron Expression
            cronTab = new VerticalLayout();
            // Documents the six-field format, seconds first, that Spring's CronExpression parses,
            // which is also what the binder below checks.
            Label cronDescriptionLabel = new Label(controller.getMessage("Fields are seconds (0-59), minutes (0-59), hours (0-23), day of month (1-31), month (1-12), and day of week (0-6) (Sunday to Saturday).<br><br>"
                    + "Use * to match any. Use /X for every X. Use X-Y for ranges.<br><br>"
                    + "<hr><br>"
                    + "<b>Example:</b>    0/5 * 0-3,8-17 * * *<br>"
                    + "Runs every 5 seconds during 8 AM to 5 PM and between midnight and 3 AM"));
            cronDescriptionLabel.setWidth(772, Unit.PIXELS);
            cronDescriptionLabel.setHeight(220, Unit.PIXELS);
            cronTab.add(cronDescriptionLabel);

            cronBinder = new Binder<>();
            cronField = new TextField(controller.getMessage("Cron"));
            cronField.setWidth(20, Unit.EM);

            // Accepts the text only if Spring's CronExpression accepts it, with no further range
            // checks of its own.
            cronBinder.forField(cronField)
                    .withValidator((String value) -> {
                        return CronExpression.isValidExpression(value);
                    }, controller.getMessage("Please enter a valid cron expression."))
                    .bind((String value) -> {
                        return value;
                    }, (value, fieldvalue) -> {
                        value = fieldvalue;
                    });
            cronTab.add(cronField);

            tabs.add(cronTab, controller.getMessage("Cron Expression"));
        }

        // Keeps the tabs in step and sizes the dialog for the selected one. Schedule loads the
        // cron field's text into the controls, and invalid text leaves them as they are. Cron
        // Expression rebuilds its text from the controls only while every schedule field passes
        // validation, so an invalid entry leaves the last cron text in place.
        tabs.addSelectedTabChangeListener((selectedChange) -> {
            Component selectedTab = tabs.getSelectedTab().getComponent();
            if (selectedTab.equals(periodicTab)) {
                setHeight(baseHeight, Unit.PIXELS);
            } else if (selectedTab.equals(scheduleTab)) {
                updateScheduleTab(cronField.getValue());
                String cronValue = cronField.getValue();
                // Opens the advanced rows when the parsed expression does not end in " * * *".
                // Otherwise a restriction on day of month, month or day of week would be dropped
                // by generateCronExpression when the user saves or switches back to the cron tab.
                if (!advancedLayout.isVisible() && CronExpression.isValidExpression(cronValue)
                        && !CronExpression.parse(cronValue).toString().trim()
                                .matches(".*\\s\\*\\s+\\*\\s+\\*")) {
                    advancedLayout.setVisible(true);
                    advancedButton.setText(controller.getMessage("Hide Advanced"));
                }
                if (advancedLayout.isVisible()) {
                    setHeight(baseHeight + 600, Unit.PIXELS);
                } else {
                    setHeight(baseHeight + 330, Unit.PIXELS);
                }
            } else if (selectedTab.equals(cronTab)) {
                setHeight(baseHeight + 240, Unit.PIXELS);
                if (scheduleBinder.isValid()) {
                    cronField.setValue(generateCronExpression());
                }
            }
        });
        outerLayout.addAndExpand(tabs);

        // The console's default parameters are added after the engine's metadata, so a console
        // entry replaces an engine entry with the same key.
        ParameterMetaData paramMetaData = null;
        if (param != null) {
            Map<String, ParameterMetaData> paramMap = ParameterConstants.getParameterMetaData();
            paramMap.putAll(ConsoleProperties.getDefaultParameters());
            paramMetaData = paramMap.get(param.getKey());
        }

        // In form-field mode Restore appears whenever it is requested. In parameter mode it
        // appears only when no metadata is found or the current value differs from the known
        // default.
        if (showRestoreButton && (formField != null || paramMetaData == null
                || !currentValue.equals(paramMetaData.getDefaultValue()))) {
            // Restore writes the literal "Default" into a form field, which is the marker the
            // constructor treats as having no schedule. In parameter mode it calls
            // saveValue(null), which deletes the stored parameter.
            Button restoreButton = new Button(controller.getMessage("Restore"),
                    (e) -> {
                        if (formField != null) {
                            formField.setValue("Default");
                            formField.update();
                        } else {
                            saveValue(null);
                        }
                        close();
                    });
            getFooter().add(restoreButton);
        }

        cancelButton = new Button(controller.getMessage("Cancel"),
                (e) -> {
                    close();
                });
        // The registration is kept so that toggleCancelShortcut can detach Escape while a
        // notification is open and attach it again afterwards.
        cancelShortcutRegistration = cancelButton.addClickShortcut(Key.ESCAPE);

        // save() returns false when the selected tab's input fails. The message then names the
        // kind of value expected on that tab, and the dialog stays open.
        Button saveButton = ButtonFactory.createPrimaryButton(controller.getMessage("Save"),
                (e) -> {
                    if (save()) {
                        if (formField != null) {
                            formField.update();
                        }
                        close();
                    } else {
                        Component selectedTab = tabs.getSelectedTab().getComponent();
                        if (selectedTab.equals(periodicTab)) {
                            CommonUiUtils.notify(controller.getMessage("Please enter a valid period."), opened -> toggleCancelShortcut(opened));
                        } else if (selectedTab.equals(scheduleTab)) {
                            CommonUiUtils.notify(controller.getMessage("Please enter a valid schedule."), opened -> toggleCancelShortcut(opened));
                        } else if (selectedTab.equals(cronTab)) {
                            CommonUiUtils.notify(controller.getMessage("Please enter a valid cron expression."), opened -> toggleCancelShortcut(opened));
                        }
                    }
                });
        getFooter().add(cancelButton, saveButton);
        add(outerLayout);

        // Set dialog contents based on initial value
        if (currentValue != null && !currentValue.equals("Default") && isCron && showCronTabs) {
            updateScheduleTab(currentValue);
            cronField.setValue(currentValue);
            tabs.setSelectedTab(controller.getMessage("Schedule"));
        }
    }

    // Adds a thin horizontal rule with no margin, 772 pixels wide to match the description labels.
    private void addDivider(VerticalLayout layout) {
        Hr divider = new Hr();
        divider.setWidth("772px");
        divider.setHeight("1px");
        divider.getStyle().set("margin", "0");
        layout.add(divider);
    }

    // Returns true for a disabled field, since its text is not used. Otherwise a comma or hyphen
    // is allowed only when digitsOnly is false and the whole text matches one- or two-digit
    // numbers or "X-Y" ranges separated by commas. Each part must then lie within the limits, and
    // a range must ascend. With limits 0 to 59, "5,10-20" passes, while "20-10", "5-5", "60", " 5"
    // and an empty enabled field all fail.
    private boolean validateScheduleField(TextField field, int lowerLimit, int upperLimit,
            boolean digitsOnly) {
        if (!field.isEnabled()) {
            return true;
        }

        String value = field.getValue();
        if ((digitsOnly || !value.matches("^\\d{1,2}(?:-\\d{1,2})?(?:,\\d{1,2}(?:-\\d{1,2})?)*$"))
                && value.matches(".*[-,].*")) {
            return false;
        }

        // An empty string splits into one empty part, whose parseInt throws, so an enabled blank
        // field is reported invalid.
        for (String numberString : value.split(",")) {
            if (!numberString.contains("-")) {
                try {
                    int number = Integer.parseInt(numberString);
                    if (number < lowerLimit || number > upperLimit) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            } else {
                // This branch is reached only when the text contains a hyphen, which means it
                // matched the pattern above. Both sides are therefore digits, and these parseInt
                // calls cannot throw.
                String[] numbers = numberString.split("-");
                int firstNumber = Integer.parseInt(numbers[0]);
                int secondNumber = Integer.parseInt(numbers[1]);
                if (firstNumber < lowerLimit || firstNumber > upperLimit
                        || secondNumber < lowerLimit || secondNumber > upperLimit
                        || firstNumber >= secondNumber) {
                    return false;
                }
            }
        }
        return true;
    }

    // Builds the status handler shared by the Schedule text fields. On error it raises a
    // notification worded for either list-and-range fields or single-number repeat fields, passing
    // toggleCancelShortcut as its callback.
    private BindingValidationStatusHandler getValidationHandler(TextField field, int lowerLimit,
            int upperLimit, boolean repeat) {
        return (status) -> {
            boolean isError = status.isError();
            if (isError) {
                // Repeat fields accept a single number only; the other fields also accept lists and ranges
                if (!repeat) {
                    CommonUiUtils.notifyError(
                            controller.getMessage("This field can only contain commas, hyphens, "
                                    + "and integers from %s to %s. All commas and hyphens must be in valid positions.",
                                    "" + lowerLimit, "" + upperLimit), opened -> toggleCancelShortcut(opened));
                } else {
                    CommonUiUtils.notifyError(
                            controller.getMessage("This field can only contain integers from %s to %s.", "" + lowerLimit,
                                    "" + upperLimit), opened -> toggleCancelShortcut(opened));
                }
            }
            // Mirrors the status onto the field's "invalid" attribute: true adds it and false
            // removes it, so a field marks and unmarks itself as its value changes.
            field.getElement().setAttribute("invalid", isError);
        };
    }

    // Loads a cron expression into the Schedule controls field by field and ignores invalid text.
    // In each of the first four fields, "A/B" selects "Every" when A is "*" and otherwise "On"
    // with A, and it checks repeat with B. Plain text selects "Every" for "*" and otherwise "On".
    // For example, "0/5 * 0-3,8-17 * * *" gives "On Seconds" 0 repeating every 5, every minute,
    // and "On Hours" 0-3,8-17.
    private void updateScheduleTab(String cronExpression) {
        if (!CronExpression.isValidExpression(cronExpression)) {
            return;
        }

        // Splits the parsed expression's text on runs of whitespace, and reads the six fields by
        // position in Spring's order: second, minute, hour, day of month, month, day of week.
        String[] cronFields = CronExpression.parse(cronExpression).toString().trim().split("\\s+");

        String seconds = cronFields[0];
        if (seconds.contains("/")) {
            String[] secondsStrings = seconds.split("/");
            if (secondsStrings[0].equals("*")) {
                // Setting "Every" fires the group's listener, which disables and clears the "On"
                // field.
                secondsGroup.setValue(controller.getMessage("Every Second"));
            } else {
                // The radio is set before the text so that the field is already enabled when its
                // value arrives and is validated as active.
                secondsGroup.setValue(controller.getMessage("On Seconds"));
                onSecondsField.setValue(secondsStrings[0]);
            }
            // The checkbox is checked before the repeat text is set, so the field is enabled
            // first. Unchecking it in the else branch clears that field through its listener.
            repeatSecondsCheckbox.setValue(true);
            repeatSecondsField.setValue(secondsStrings[1]);
        } else {
            if (seconds.equals("*")) {
                secondsGroup.setValue(controller.getMessage("Every Second"));
            } else {
                secondsGroup.setValue(controller.getMessage("On Seconds"));
                onSecondsField.setValue(seconds);
            }
            repeatSecondsCheckbox.setValue(false);
        }

        String minutes = cronFields[1];
        if (minutes.contains("/")) {
            String[] minutesStrings = minutes.split("/");
            if (minutesStrings[0].equals("*")) {
                minutesGroup.setValue(controller.getMessage("Every Minute"));
            } else {
                minutesGroup.setValue(controller.getMessage("On Minutes"));
                onMinutesField.setValue(minutesStrings[0]);
            }
            repeatMinutesCheckbox.setValue(true);
            repeatMinutesField.setValue(minutesStrings[1]);
        } else {
            if (minutes.equals("*")) {
                minutesGroup.setValue(controller.getMessage("Every Minute"));
            } else {
                minutesGroup.setValue(controller.getMessage("On Minutes"));
                onMinutesField.setValue(minutes);
            }
            repeatMinutesCheckbox.setValue(false);
        }

        String hours = cronFields[2];
        if (hours.contains("/")) {
            String[] hoursStrings = hours.split("/");
            if (hoursStrings[0].equals("*")) {
                hoursGroup.setValue(controller.getMessage("Every Hour"));
            } else {
                hoursGroup.setValue(controller.getMessage("On Hours"));
                onHoursField.setValue(hoursStrings[0]);
            }
            repeatHoursCheckbox.setValue(true);
            repeatHoursField.setValue(hoursStrings[1]);
        } else {
            if (hours.equals("*")) {
                hoursGroup.setValue(controller.getMessage("Every Hour"));
            } else {
                hoursGroup.setValue(controller.getMessage("On Hours"));
                onHoursField.setValue(hours);
            }
            repeatHoursCheckbox.setValue(false);
        }

        String daysOfMonth = cronFields[3];
        if (daysOfMonth.contains("/")) {
            String[] daysOfMonthStrings = daysOfMonth.split("/");
            if (daysOfMonthStrings[0].equals("*")) {
                daysOfMonthGroup.setValue(controller.getMessage("Every Day of Month"));
            } else {
                daysOfMonthGroup.setValue(controller.getMessage("On Days"));
                onDaysOfMonthField.setValue(daysOfMonthStrings[0]);
            }
            repeatDaysOfMonthCheckbox.setValue(true);
            repeatDaysOfMonthField.setValue(daysOfMonthStrings[1]);
        } else {
            // Day of month also accepts "?" for no specific day, and it is shown the same way as
            // "*".
            if (daysOfMonth.equals("*") || daysOfMonth.equals("?")) {
                daysOfMonthGroup.setValue(controller.getMessage("Every Day of Month"));
            } else {
                daysOfMonthGroup.setValue(controller.getMessage("On Days"));
                onDaysOfMonthField.setValue(daysOfMonth);
            }
            repeatDaysOfMonthCheckbox.setValue(false);
        }

        String months = cronFields[4];
        // Resetting to "Every Month" and then choosing "On Months" makes the listener uncheck all
        // boxes before this expression's months are checked.
        monthsGroup.setValue(controller.getMessage("Every Month"));
        if (!months.equals("*")) {
            monthsGroup.setValue(controller.getMessage("On Months"));
            for (String monthString : months.split(",")) {
                // A step such as "*/3" or "2/3" checks every Nth month up to the end of the range,
                // or up to Dec when no end is given.
                int step = 1;
                boolean hasStep = monthString.contains("/");
                if (hasStep) {
                    String[] stepStrings = monthString.split("/");
                    monthString = stepStrings[0];
                    step = Integer.parseInt(stepStrings[1]);
                }
                int firstMonth = 0;
                int lastMonth = 11;
                if (monthString.contains("-")) {
                    String[] monthStrings = monthString.split("-");
                    firstMonth = convertMonthStringToInt(monthStrings[0]);
                    lastMonth = convertMonthStringToInt(monthStrings[1]);
                } else if (!monthString.equals("*")) {
                    firstMonth = convertMonthStringToInt(monthString);
                    if (!hasStep) {
                        lastMonth = firstMonth;
                    }
                }
                for (int i = firstMonth; i <= lastMonth; i += step) {
                    monthsCheckboxes.get(i).setValue(true);
                }
            }
        }

        String daysOfWeek = cronFields[5];
        // As with months, the radio is reset first so that the listener clears every day box
        // before the new days are checked.
        daysOfWeekGroup.setValue(controller.getMessage("Every Day of Week"));
        if (!(daysOfWeek.equals("*") || daysOfWeek.equals("?"))) {
            daysOfWeekGroup.setValue(controller.getMessage("On Days"));
            for (String dayOfWeekString : daysOfWeek.split(",")) {
                int step = 1;
                boolean hasStep = dayOfWeekString.contains("/");
                if (hasStep) {
                    String[] stepStrings = dayOfWeekString.split("/");
                    dayOfWeekString = stepStrings[0];
                    step = Integer.parseInt(stepStrings[1]);
                }
                int firstDayOfWeek = 1;
                int lastDayOfWeek = 7;
                if (dayOfWeekString.contains("-")) {
                    String[] dayOfWeekStrings = dayOfWeekString.split("-");
                    firstDayOfWeek = convertDayOfWeekStringToInt(dayOfWeekStrings[0]);
                    lastDayOfWeek = convertDayOfWeekStringToInt(dayOfWeekStrings[1]);
                } else if (!dayOfWeekString.equals("*")) {
                    firstDayOfWeek = convertDayOfWeekStringToInt(dayOfWeekString);
                    if (!hasStep) {
                        lastDayOfWeek = firstDayOfWeek;
                    }
                }
                for (int i = firstDayOfWeek; i <= lastDayOfWeek; i += step) {
                    // The mapping maps 1 to index 0 (Mon) and 7 or 0 to index 6 (Sun).
                    daysOfWeekCheckboxes.get((i + 6) % 7).setValue(true);
                }
            }
        }
    }

    // Returns a zero-based month index. Text longer than two characters is read as an English
    // short month name after normalising its case, so "MAR" gives 3 - 1 = 2. Anything else is
    // taken as a cron month number from 1 to 12, so "12" gives 11.
    private int convertMonthStringToInt(String month) {
        if (month.length() > 2) {
            DateTimeFormatter parser = DateTimeFormatter.ofPattern("MMM")
                    .withLocale(Locale.ENGLISH);
            TemporalAccessor accessor = parser
                    .parse(StringUtils.capitalize(month.toLowerCase()));
            return accessor.get(ChronoField.MONTH_OF_YEAR) - 1;
        }
        return Integer.parseInt(month) - 1;

    }

    // This returns the cron day of week: 0 or 7 is Sunday, 1 is Monday through 6 for Saturday.
    // Names are parsed as English abbreviations, and ISO DAY_OF_WEEK runs from Monday=1 to
    // Sunday=7. Callers map a day d to the checkbox index (d + 6) % 7, Mon=0 through Sun=6.
    private int convertDayOfWeekStringToInt(String dayOfWeek) {
        // A single character is a cron digit from 0 to 7 and is returned as it is. Longer text is
        // read as an English short day name, so "FRI" gives 5.
        if (dayOfWeek.length() > 1) {
            DateTimeFormatter parser = DateTimeFormatter.ofPattern("EEE")
                    .withLocale(Locale.ENGLISH);
            TemporalAccessor accessor = parser
                    .parse(StringUtils.capitalize(dayOfWeek.toLowerCase()));
            return accessor.get(ChronoField.DAY_OF_WEEK);
        }
        return Integer.parseInt(dayOfWeek);
    }

    private String generateCronExpression() {
        String seconds = "*";
        if (onSecondsField.isEnabled()) {
            seconds = onSecondsField.getValue();
        }
        if (repeatSecondsField.isEnabled()) {
            seconds += "/" + repeatSecondsField.getValue();
        }

        String minutes = "*";
        if (onMinutesField.isEnabled()) {
            minutes = onMinutesField.getValue();
        }
        if (repeatMinutesField.isEnabled()) {
            minutes += "/" + repeatMinutesField.getValue();
        }

        String hours = "*";
        if (onHoursField.isEnabled()) {
            hours = onHoursField.getValue();
        }
        if (repeatHoursField.isEnabled()) {
            hours += "/" + repeatHoursField.getValue();
        }

        String daysOfMonth = "*";
        String months = "*";
        String daysOfWeek = "*";
        if (advancedLayout.isVisible()) {
            if (onDaysOfMonthField.isEnabled()) {
                daysOfMonth = onDaysOfMonthField.getValue();
                daysOfWeek = "?";
            }
            if (repeatDaysOfMonthField.isEnabled()) {
                daysOfMonth += "/" + repeatDaysOfMonthField.getValue();
            }

            // The boxes are visited in list order, so month numbers arrive in ascending order, as
            // getListOfRangesString needs. No box checked yields "", which becomes "*".
            List<Integer> selectedMonths = new ArrayList<>();
            for (Checkbox monthCheckbox : monthsCheckboxes) {
                if (monthCheckbox.getValue()) {
                    selectedMonths.add(monthsCheckboxes.indexOf(monthCheckbox) + 1);
                }
            }
            months = getListOfRangesString(selectedMonths);
            if (months.equals("")) {
                months = "*";
            }

            List<Integer> selectedDaysOfWeek = new ArrayList<>();
            for (Checkbox dayOfWeekCheckbox : daysOfWeekCheckboxes) {
                if (dayOfWeekCheckbox.getValue()) {
                    if (daysOfWeek.contains("?")) {
                        daysOfWeek = "";
                    }
                    // Each checked day contributes its cron day of week: the boxes run Mon to
                    // Sun, which cron numbers 1 to 6 and then 0 for Sunday.
                    selectedDaysOfWeek.add((daysOfWeekCheckboxes.indexOf(dayOfWeekCheckbox) + 1) % 7);
                }
            }
            // Sorting is needed because Sunday maps to 0 from the last box. Sat and Sun give
            // [0,6], which becomes "0,6", and Sun and Mon give [0,1], which becomes "0-1".
            Collections.sort(selectedDaysOfWeek);
            daysOfWeek = getListOfRangesString(selectedDaysOfWeek);
            // No checked day gives "*". A weekday list longer than one character, while day of
            // month is still a wildcard, turns day of month into "?". For example, Mon to Fri
            // gives "1-5" and the fields "? * 1-5".
            if (daysOfWeek.equals("")) {
                daysOfWeek = "*";
            } else if (daysOfWeek.length() > 1 && daysOfMonth.contains("*")) {
                daysOfMonth = "?";
            }
        }

        // The six fields are joined with single spaces in the same order that updateScheduleTab
        // reads them back.
        return seconds + " " + minutes + " " + hours + " " + daysOfMonth + " " + months + " "
                + daysOfWeek;
    }

    // This expects the numbers in ascending order: the months come from walking the checkboxes in
    // order, and the days of week are sorted first. Runs of consecutive numbers collapse to "X-Y".
    // For example, [1,2,3,5,7,8] gives "1-3,5,7-8", a single [4] gives "4", and an empty list
    // gives "", which callers replace with "*".
    private String getListOfRangesString(List<Integer> selection) {
        String list = "";
        boolean isRange = false;
        for (int i = 0; i < selection.size(); i++) {
            int selectedInt = selection.get(i);
            if (i == selection.size() - 1) {
                list += selectedInt;
            } else {
                // A number whose successor follows opens "X-" only once, and the middle numbers of
                // the run add nothing. The run is closed by the next non-consecutive number or by
                // the final element. Tracing [1,2,3,5] gives "1-", then nothing, then "1-3," and
                // finally "1-3,5".
                if (selectedInt == selection.get(i + 1) - 1) {
                    if (!isRange) {
                        list += selectedInt + "-";
                        isRange = true;
                    }
                } else {
                    list += selectedInt + ",";
                    isRange = false;
                }
            }
        }
        return list;
    }

    // Validates and converts the selected tab's input, stores it through saveValue, and returns
    // true only after storing. Any failure returns false so that the Save button can explain the
    // failure.
    private boolean save() {
        Component selectedTab = tabs.getSelectedTab().getComponent();

        if (selectedTab.equals(periodicTab)) {
            if (periodicBinder.validate().isOk()) {
                // Validation has already passed, so the conversion yields an integer. Seconds ×
                // 1000 is then scaled by the unit. For example, 2 hours gives 2 × 1000 × 3600 =
                // 7,200,000 ms, which the validator caps keep within int range.
                int valueInMs = new StringToIntegerConverter(
                        controller.getMessage("This field must be an integer."))
                        .convertToModel(periodicField.getValue(), new ValueContext(periodicField))
                        .getOrThrow(message -> new IllegalStateException(message)) * 1000;
                String units = periodicUnits.getValue();
                if (units.equals(controller.getMessage("minutes"))) {
                    valueInMs *= 60;
                } else if (units.equals(controller.getMessage("hours"))) {
                    valueInMs *= 3600;
                } else if (units.equals(controller.getMessage("days"))) {
                    valueInMs *= 86400;
                }
                saveValue(String.valueOf(valueInMs));
                return true;
            }
            return false;
        } else if (selectedTab.equals(scheduleTab)) {
            // Each schedule field can pass on its own, so the combined expression is still checked
            // as a whole before it is saved.
            if (scheduleBinder.validate().isOk()) {
                String cronExpression = generateCronExpression();
                if (CronExpression.isValidExpression(cronExpression)) {
                    saveValue(cronExpression);
                    return true;
                }
            }
            return false;
        } else if (selectedTab.equals(cronTab)) {
            if (cronBinder.validate().isOk()) {
                saveValue(cronField.getValue());
                return true;
            }
            return false;
        }
        return false;
    }

    // In form-field mode only the field's value changes. In parameter mode a value is saved for
    // the node and group under the user's id, and null deletes the parameter instead. Either way
    // an "Edit Parameter" console event with the engine's node id and the key is recorded, and
    // refresh receives the new value.
    private void saveValue(String value) {
        if (formField != null) {
            formField.setValue(value);
        } else {
            IParameterService parameterService = controller.getSymmetricEngine()
                    .getParameterService();
            String key = param.getKey();
            if (value != null) {
                parameterService.saveParameter(externalId, nodeGroupId, key, value,
                        controller.getConsoleUser().getUserId());
            } else {
                parameterService.deleteParameterWithUpdate(externalId, nodeGroupId, key);
            }
            String nodeId = controller.getSymmetricEngine().getNodeId();
            controller.getConsoleEventService().addEvent(new ConsoleEvent(
                    controller.getConsoleUser().getUserId(), "Edit Parameter", nodeId, nodeId,
                    null, key));
            refresh(value);
        }
    }

    // Does nothing here. It is public and is called after every parameter save or delete with the
    // stored value, or with null after a restore.
    public void refresh(String value) {
    }

    // True detaches Escape from Cancel and false reattaches it. The null checks make repeated
    // calls with the same state do nothing, so the shortcut is never registered twice.
    private void toggleCancelShortcut(boolean opened) {
        if (opened && cancelShortcutRegistration != null) {
            cancelShortcutRegistration.remove();
            cancelShortcutRegistration = null;
        } else if (!opened && cancelShortcutRegistration == null) {
            cancelShortcutRegistration = cancelButton.addClickShortcut(Key.ESCAPE);
        }
    }
}
