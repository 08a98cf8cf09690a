/*
 * Collects how long a pending node registration stays open and then opens it through the engine's
 * registration service. The registration can be open for a number of minutes, open during a date
 * window, or open forever. Two radio groups act as one choice: picking in either group clears the
 * other and enables or disables the minute field and the two date pickers. Each date binder checks
 * both pickers and re-checks the other binder, so the two keep the same error state. The wizard's
 * previous-step call validates the active choice, opens the registration and closes the wizard.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.datetimepicker.DateTimePicker;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class ScheduleRegistrationScreen extends BaseWizardScreen implements WizardScreen {
    private static final long serialVersionUID = 1L;

    /**
     * Holds the minutes and window choices; it is cleared whenever the forever option is picked.
     */
    private RadioButtonGroup<String> validityGroup;

    /**
     * Holds the single forever option, kept in a separate group so it can be laid out below the
     * date pickers.
     */
    private RadioButtonGroup<String> foreverGroup;

    private TextField minutesField;

    private DateTimePicker notBeforePicker;

    private DateTimePicker notAfterPicker;

    private Binder<Integer> minutesBinder;

    private Binder<LocalDateTime> notBeforeBinder;

    /**
     * Last result of the not-before validator; it is read by both validators to decide whether the
     * other binder must be checked again.
     */
    private boolean notBeforeValid = false;

    private Binder<LocalDateTime> notAfterBinder;

    /**
     * Last result of the not-after validator, paired with notBeforeValid.
     */
    private boolean notAfterValid = false;

    public ScheduleRegistrationScreen(final ConnectDatabaseWizard connectDatabaseWizard, ConsoleController controller,
            WizardSettings properties) {
        super(controller, controller.getMessage("Schedule Registration for Node"),
                controller.getMessage("Registration is for node group \"%s\" and external ID of \"%s\".",
                        properties.getRegistrationNodeGroup(), properties.getRegistrationExternalId()),
                properties);
        setConnectWizard(connectDatabaseWizard);

        validityGroup = new RadioButtonGroup();
        validityGroup.getStyle().set("width", "200px");
        validityGroup.setItems(controller.getMessage("Valid for next:"), controller.getMessage("Valid during window:"));
        validityGroup.addValueChangeListener((HasValue.ValueChangeListener & Serializable) event -> {
            AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String> componentEvent = (AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>) event;
            // The foreverGroup.clear() may trigger foreverGroup's ComponentValueChangeEvent which may trigger another validityGroup.clear()
            // Cause loop, e.g., when clicking on validityGroup of "for next:"
            // So, we need to check the value is null
            if (componentEvent.getValue() != null) {
                foreverGroup.clear();
                // The choice is identified by comparing against the localized label, so this must
                // use the same message keys as setItems.
                setMinutesEnabled(componentEvent.getValue().equals(controller.getMessage("Valid for next:")));
                setWindowEnabled(componentEvent.getValue().equals(controller.getMessage("Valid during window:")));
            }
        });

        // minutesField
        minutesField = new TextField();
        minutesField.setWidth("6em");
        minutesField.setValue("10");

        Span minutesSpan = new Span(controller.getMessage("minutes"));

        HorizontalLayout minutesLayout = new HorizontalLayout(minutesField, minutesSpan);
        minutesLayout.setHeight("42px");
        minutesLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, minutesSpan);

        minutesBinder = new Binder<>();
        // The blank check runs on the raw text before the converter, so an empty field gets the
        // same message as one that is not a number.
        minutesBinder.forField(minutesField).withValidator((SerializablePredicate & Serializable) value -> !StringUtils.isBlank((String) value), controller.getMessage("Please Enter a Valid Number"))
                .withConverter(new StringToIntegerConverter(controller.getMessage("Please Enter a Valid Number")))
                .bind((ValueProvider & Serializable) value -> { return (Integer) value ;}, (Setter & Serializable) (value, newValue) -> { value = newValue; });

        // add for next:
        HorizontalLayout layout = new HorizontalLayout(validityGroup, minutesLayout);

        // Lets the minutes row take the remaining width next to the fixed-width radio group.
        layout.expand(minutesLayout);

        add(layout);

        // Not Before
        Span notBeforeSpan = new Span(controller.getMessage("Not Before:"));
        notBeforeSpan.setWidth("140px");
        notBeforePicker = new DateTimePicker();
        configurePicker(notBeforePicker);
        HorizontalLayout notBeforeLayout = new HorizontalLayout(notBeforeSpan, notBeforePicker);
        notBeforeLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, notBeforeSpan);

        add(notBeforeLayout);

        // Not After
        Span notAfterSpan = new Span(controller.getMessage("Not After:"));
        notAfterSpan.setWidth("140px");
        notAfterPicker = new DateTimePicker();
        configurePicker(notAfterPicker);
        HorizontalLayout notAfterLayout = new HorizontalLayout(notAfterSpan, notAfterPicker);
        notAfterLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, notAfterSpan);

        add(notAfterLayout);

        // group for "Valid forever"
        foreverGroup = new RadioButtonGroup();
        foreverGroup.getStyle().set("width", "200px");
        foreverGroup.setItems(controller.getMessage("Valid forever"));
        foreverGroup.addValueChangeListener((HasValue.ValueChangeListener & Serializable) event -> {
            AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String> componentEvent = (AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>) event;
            // The validityGroup.clear() may trigger validityGroup's ComponentValueChangeEvent which may trigger another foreverGroup.clear()
            // Cause loop.
            // So, we need to check the value is null
            if (componentEvent.getValue() != null) {
                // Clearing fires validityGroup's listener with a null value, which its null check
                // ignores, so both sets of inputs are disabled here.
                validityGroup.clear();
                setMinutesEnabled(false);
                setWindowEnabled(false);
            }
        });

        add(foreverGroup);

        notBeforeBinder = new Binder<>();
        // The two date validators call each other's validate only while the flags differ. After
        // the other validator runs, both flags come from the same comparison, so the calls stop.
        // For example, if not-before becomes valid while not-after is still false, one extra
        // not-after validation sets both flags to true.
        notBeforeBinder.forField(notBeforePicker)
            .asRequired(controller.getMessage("Please Enter a Date"))
            .withValidator((SerializablePredicate & Serializable) value -> {
                    if (notBeforePicker.getValue() != null && notAfterPicker.getValue() != null) {
                        // A window of equal start and end is rejected because the comparison is
                        // strict.
                        notBeforeValid = notBeforePicker.getValue().compareTo(notAfterPicker.getValue()) < 0;
                    } else {
                        notBeforeValid = false;
                    }
                    // validate not After if notBefore changed.
                    if (notBeforeValid != notAfterValid) {
                        notAfterBinder.validate();
                    }
                    return notBeforeValid;
                }
                , controller.getMessage("Please Enter a Valid Date Range"))
            .bind((ValueProvider & Serializable) value -> { return (LocalDateTime) value ;}, (Setter & Serializable) (value, newValue) -> { value = newValue; });

        // asRequired shows a required marker, and this hides it while keeping the empty-value
        // check.
        notBeforePicker.setRequiredIndicatorVisible(false);

        notAfterBinder = new Binder<>();
        notAfterBinder.forField(notAfterPicker)
            .asRequired(controller.getMessage("Please Enter a Date"))
            .withValidator((SerializablePredicate & Serializable) value -> {
                    if (notBeforePicker.getValue() != null && notAfterPicker.getValue() != null) {
                        notAfterValid = notBeforePicker.getValue().compareTo(notAfterPicker.getValue()) < 0;
                    } else {
                        notAfterValid = false;
                    }
                    // validate not Before if notAfter changed.
                    if (notBeforeValid != notAfterValid) {
                        notBeforeBinder.validate();
                    }
                    return notAfterValid;
                }
                , controller.getMessage("Please Enter a Valid Date Range"))
            .bind((ValueProvider & Serializable)  value -> { return (LocalDateTime) value ;}, (Setter & Serializable) (value, newValue) -> { value = newValue; });

        notAfterPicker.setRequiredIndicatorVisible(false);

        // This must run after foreverGroup and both binders exist, because the listener clears
        // foreverGroup. The disable step also sets the picker values. The screen starts on the
        // minutes choice, with the pickers disabled and filled with today's 00:00 and 23:59.
        validityGroup.setValue(controller.getMessage("Valid for next:"));
    }

    private void configurePicker(DateTimePicker picker) {
        // One-minute steps let the pickers hold values such as 23:59, the end value that
        // setWindowEnabled uses.
        picker.setStep(Duration.ofMinutes(1));
        // For ISO format.
        picker.setLocale(new Locale("sv", "AX"));
    }

    private void setMinutesEnabled(boolean enable) {
        if (enable) {
            minutesField.setEnabled(true);
        } else {
            // Disabling restores the default of 10 minutes, so a later switch back shows the
            // default.
            minutesField.setValue("10");
            minutesField.setEnabled(false);
        }
    }

    private void setWindowEnabled(boolean enable) {
        if (enable) {
            notBeforePicker.setEnabled(true);
            notAfterPicker.setEnabled(true);
        } else {
            notBeforePicker.setEnabled(false);
            // Only the hour and minute are replaced. At 14:35 this gives a window from 00:00 to
            // 23:59 of the current day.
            notBeforePicker.setValue(LocalDateTime.now().withHour(0).withMinute(0));
            notAfterPicker.setEnabled(false);
            notAfterPicker.setValue(LocalDateTime.now().withHour(23).withMinute(59));
        }
    }

    @Override
    public WizardScreen getPreviousStep() {
        boolean validForever = controller.getMessage("Valid forever").equals(foreverGroup.getValue());
        boolean validForNext = controller.getMessage("Valid for next:").equals(validityGroup.getValue());
        // validate the values of the fields
        if (validForever
                || validForNext&&minutesBinder.validate().isOk()
                || !validForNext&&notBeforeBinder.validate().isOk()&notAfterBinder.validate().isOk()) {
            // Turns automatic registration off in the engine parameters when the wizard settings
            // do not ask for it, and records the console user as the one who changed it.
            if (!nodeProperties.isAutoRegister()) {
                controller.getSymmetricEngine().getParameterService().saveParameter("auto.registration", false, controller.getConsoleUser().getUserId());
            }
            try {
                // Both dates stay null for the forever choice.
                Date notBefore = null;
                Date notAfter = null;
                if (validForNext) {
                    notBefore = new Date();
                    // The field has already passed the integer validator in this branch. For
                    // example, the value 10 opens registration from now until 10 minutes later.
                    notAfter = DateUtils.addMinutes(new Date(), Integer.parseInt(minutesField.getValue()));
                } else if (!validForever) {
                    // The picker values have no time zone, so they are read in the server's
                    // default zone.
                    notBefore = Date.from(notBeforePicker.getValue().atZone(ZoneId.systemDefault()).toInstant());;
                    notAfter = Date.from(notAfterPicker.getValue().atZone(ZoneId.systemDefault()).toInstant());;
                }

                controller.getSymmetricEngine().getRegistrationService().openRegistration(
                        nodeProperties.getRegistrationNodeGroup(), nodeProperties.getRegistrationExternalId(), nodeProperties.getRegistrationSyncUrl(),
                        notBefore, notAfter);
                // Refreshes the node screen so it shows the newly opened registration before the
                // wizard is closed.
                nodeProperties.getNodeScreen().onRefresh();
                nodeProperties.closeWizard();
            } catch (Exception e) {
                // A failure is only logged, and the wizard stays open on this screen.
                log.error("Failed to open registration for node group " + nodeProperties.getRegistrationNodeGroup() + " and external ID of " + nodeProperties.getRegistrationExternalId(), e);
            }
        }

        return null;

    }

    @Override
    public boolean canGoBack() {
        // Going back is blocked because this screen is the final step.
        return false;
    }

    @Override
    public boolean isSkippable() {
        return true;
    }
}
