/*
 * Builds a form for setting the administrator's user id and password, with a slider that picks one
 * of four complexity levels and a panel that scores the password as it is typed. Moving the slider
 * calls applyComplexity, which writes the level name into strengthLabel and swaps in fresh
 * requirement labels. submit later reads that label text back to choose its validation
 * constraints, so the names written in one must match the names tested in the other. Subclasses
 * load and save the user, store the chosen rules and react to being shown. Outside production
 * mode, Ctrl+S toggles the detail controls.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.model.ValidationResult;
import com.norsator.symmetric.console.service.impl.ConsoleUserServiceHelper;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.PasswordStrengthPanel;
import com.norsator.symmetric.console.ui.common.Slider;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyModifier;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.VaadinService;

import java.io.Serializable;

import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor calls loadAdminUser, so a subclass implementation runs before that subclass's
 * own field initializers and constructor body.
 */
public abstract class AbstractAdminUserLayout extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected ConsoleController controller;

    protected TextField userIdField;

    protected PasswordField passwordField;

    protected PasswordField confirmPasswordField;

    protected Slider complexitySlider;

    protected Span complexityPrompt;

    protected Span strengthLabel;

    protected PasswordStrengthPanel passwordStrength;

    /**
     * Last password typed, kept so applyComplexity can rescore it when the rules change.
     */
    protected String currentPassword;

    /**
     * Points at the labels currently shown in requirementsLayout; applyComplexity replaces both
     * this reference and the displayed component.
     */
    protected VerticalLayout requirementLabels;

    protected HorizontalLayout requirementsLayout;

    /**
     * Starts false; toggleExpanded uses its old value as the new visibility of the detail controls
     * before flipping it.
     */
    protected boolean expanded;

    protected ShortcutRegistration shortcutRegistration;

    /**
     * Most recent error notification raised by submit, or null; submit closes and clears it before
     * validating again.
     */
    protected Notification notification;
    
    public AbstractAdminUserLayout(final ConsoleController controller) {
        this.controller = controller;
        setPadding(false);

        complexityPrompt = new Span("Adjust Password Complexity: ");
        strengthLabel = new Span("Excellent");

        complexitySlider = new Slider(0, 3);
        complexitySlider.getStyle().set("margin-top", "1px");
        // The value change listener is added only after setValue(3), so applyComplexity does not
        // run for the starting level; strengthLabel is created as "Excellent" to match it.
        complexitySlider.setValue(3);
        complexitySlider.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Slider, Integer>> & Serializable) event -> onComplexityChanged(event));

        FlexLayout passwordComplexitySpanLayout = new FlexLayout();
        passwordComplexitySpanLayout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        passwordComplexitySpanLayout.getElement().setAttribute("theme", "spacing");
        passwordComplexitySpanLayout.add(complexityPrompt);
        passwordComplexitySpanLayout.add(new Label("&nbsp;&nbsp;"));
        passwordComplexitySpanLayout.add(strengthLabel);

        VerticalLayout passwordComplexityLayout = new VerticalLayout(passwordComplexitySpanLayout, complexitySlider);
        passwordComplexityLayout.setPadding(false);

        passwordStrength = new PasswordStrengthPanel(controller, true);

        VerticalLayout progressBarLayout = passwordStrength.getProgressBar();
        progressBarLayout.getStyle().set("margin", "0 0 5px 0");

        HorizontalLayout passwordComplexityAndStrengthLayout = new HorizontalLayout(passwordComplexityLayout, progressBarLayout);
        passwordComplexityAndStrengthLayout.getStyle().set("min-width", "600px");
        passwordComplexityAndStrengthLayout.setDefaultVerticalComponentAlignment(Alignment.END);

        // Null means no admin is stored yet, and the user id field falls back to a default.
        ConsoleUser adminUser = loadAdminUser();

        userIdField = new TextField(controller.getMessage("User Id"));
        userIdField.setWidth("200px");
        // Shows the stored admin's id, or the localized default when none was loaded.
        userIdField.setValue(adminUser != null ? adminUser.getUserId() : controller.getMessage("admin"));

        passwordField = new PasswordField(controller.getMessage("Password"));
        passwordField.setWidth(userIdField.getWidth());
        // EAGER sends a value change on each keystroke, so the strength bar follows typing rather
        // than waiting for the field to lose focus.
        passwordField.setValueChangeMode(ValueChangeMode.EAGER);
        // Both fields start empty, so currentPassword stays null until the user types.
        passwordField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<PasswordField, String>> & Serializable) event -> onPasswordChanged(event));

        confirmPasswordField = new PasswordField(controller.getMessage("Confirm Password"));
        confirmPasswordField.setWidth(userIdField.getWidth());
        
        requirementLabels = passwordStrength.getPasswordRequirementLabels();

        VerticalLayout passwordFields = new VerticalLayout(passwordField, confirmPasswordField);
        passwordFields.getElement().setAttribute("theme", "spacing");
        passwordFields.setWidth("500px");
        passwordFields.setMargin(false);

        requirementsLayout = new HorizontalLayout(passwordFields, requirementLabels);
        requirementsLayout.setMargin(false);

        add(new Span(), passwordComplexityAndStrengthLayout, userIdField, requirementsLayout);

        // The shortcut is registered in every mode; toggleExpanded itself does nothing in
        // production mode.
        shortcutRegistration = Shortcuts.addShortcutListener(this, (Command & Serializable) this::toggleExpanded, Key.KEY_S, KeyModifier.CONTROL);
    }

    /**
     * Maps the slider position to a level name and a requirement set: 0 is Weak with length 4, 1
     * is Fair with 8, 2 is Good with 12, and any other value is Excellent with 15. The flag
     * patterns match the ones submit uses for the same names.
     */
    protected void applyComplexity(final double complexityValue) {
        // The old labels must be removed while requirementLabels still points at them; after the
        // reassignment below the old component could no longer be reached and would stay on
        // screen.
        requirementsLayout.remove(requirementLabels);

        if (complexityValue == 0) {
            strengthLabel.setText("Weak");
            passwordStrength.setPasswordRequirements(false, false, false, false, 4);
        } else if (complexityValue == 1) {
            strengthLabel.setText("Fair");
            passwordStrength.setPasswordRequirements(false, true, true, false, 8);
        } else if (complexityValue == 2) {
            strengthLabel.setText("Good");
            passwordStrength.setPasswordRequirements(true, true, true, false, 12);
        } else {
            strengthLabel.setText("Excellent");
            passwordStrength.setPasswordRequirements(true, true, true, true, 15);
        }

        // The panel is asked for its labels again only after the new requirements are set, and the
        // result is appended as the last child of requirementsLayout.
        requirementLabels = passwordStrength.getPasswordRequirementLabels();

        requirementsLayout.add(requirementLabels);
        
        // Rescores what is already typed, e.g. a 10 character password that met Fair is scored
        // again once the slider moves to Good's minimum of 12.
        if (currentPassword != null) {
            passwordStrength.updateProgress(currentPassword);
        }
    }

    /**
     * Returns true only when a non-null password matches its confirmation, passes validation and
     * the user is saved without an exception. A null password skips validation and the user is
     * still saved, but the result stays false.
     */
    public boolean submit() {
        // Closing and dropping any earlier notification keeps at most one error message showing.
        if (notification != null) {
            if (notification.isOpened()) {
                notification.close();
            }
            notification = null;
        }

        boolean passwordValid = false;
        // The constraints come from the label text rather than the slider value, so they follow
        // whatever applyComplexity last wrote.
        String complexity = strengthLabel.getText();

        final ConsoleUser user = new ConsoleUser();
        try {
            user.setRole("ADMIN");
            user.setUserId(userIdField.getValue());

            String password = passwordField.getValue();
            String confirmPassword = confirmPasswordField.getValue();

            if (password != null) {
                if (confirmPassword == null || !password.equals(confirmPassword)) {
                    // The callback passes the inverse of the notification's open state, so
                    // onEnabledChanged gets false while the message is showing and true once it
                    // closes.
                    notification = CommonUiUtils.notify("Passwords do not match.", (Boolean opened) -> onEnabledChanged(!opened));
                    return false;
                }

                user.generateSalt();
                user.setPassword(password);

                // use the most secure constraints by default. this will be over-ridden if end-user
                // changes complexity to a lesser constraint. it is only set to prevent null checks or
                // conditional logic
                boolean requiresSymbol = true;
                boolean requiresNumber = true;
                boolean requiresMixedCase = true;
                boolean prohibitsCommonWords = true;
                int passwordLength = 15;
                // Only applyPasswordRules receives this count; validatePasswordComplexity does not
                // take it.
                int prohibitedPreviousPasswordCount = 5;

                // Excellent, or any other unmatched text, falls through and keeps the strictest
                // defaults set above.
                if (complexity.equalsIgnoreCase("Weak")) {
                    requiresSymbol = false;
                    requiresNumber = false;
                    requiresMixedCase = false;
                    prohibitsCommonWords = false;
                    passwordLength = 4;
                    prohibitedPreviousPasswordCount = 0;
                } else if (complexity.equalsIgnoreCase("Fair")) {
                    requiresSymbol = false;
                    requiresNumber = true;
                    requiresMixedCase = true;
                    prohibitsCommonWords = false;
                    passwordLength = 8;
                    prohibitedPreviousPasswordCount = 1;
                } else if (complexity.equalsIgnoreCase("Good")) {
                    requiresSymbol = true;
                    requiresNumber = true;
                    requiresMixedCase = true;
                    prohibitsCommonWords = false;
                    passwordLength = 12;
                    prohibitedPreviousPasswordCount = 3;
                }

                ConsoleUserServiceHelper service = new ConsoleUserServiceHelper();
                // Validation runs against the ConsoleUser, which already holds the salt and
                // password set above.
                ValidationResult result = service.validatePasswordComplexity(user, requiresSymbol, requiresNumber, requiresMixedCase,
                        prohibitsCommonWords, passwordLength);
                if (!result.getStatus().equals(ValidationResult.ValidationStatus.VALID)) {
                    notification = CommonUiUtils.notify(result.getMessage(), (Boolean opened) -> onEnabledChanged(!opened));
                    return false;
                } else {
                    passwordValid = true;
                    // Rules are stored only after the password passes validation, and before
                    // saveUser runs.
                    applyPasswordRules(requiresSymbol, requiresNumber, requiresMixedCase, prohibitsCommonWords, passwordLength,
                            prohibitedPreviousPasswordCount);
                }
            }

            // Both names are set to the same localized "Administrator" text, and the role is
            // always ADMIN.
            user.setFirstName(controller.getMessage("Administrator"));
            user.setLastName(controller.getMessage("Administrator"));
            saveUser(user);

        } catch (Exception ex) {
            // Any exception, including one from saveUser, is logged and the result is false.
            log.error(ex.getMessage(), ex);
            passwordValid = false;
        }

        return passwordValid;
    }

    protected abstract ConsoleUser loadAdminUser();

    protected abstract void saveUser(ConsoleUser user);

    protected abstract void applyPasswordRules(boolean requiresSymbol, boolean requiresNumber, boolean requiresMixedCase,
            boolean prohibitsCommonWords, int passwordLength, int prohibitedPreviousPasswordCount);

    protected abstract void onShown();

    /**
     * Hook for subclasses; it does nothing here.
     */
    protected void onEnabledChanged(final boolean enabled) {
    }
    
    public void focusPassword() {
        passwordField.focus();
    }
    
    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Unregisters the Ctrl+S listener added in the constructor.
     */
    public void removeShortcut() {
        if (shortcutRegistration != null) {
            shortcutRegistration.remove();
        }
    }

    /**
     * Each press applies the old expanded value as visibility, then flips it: from the starting
     * false, the slider, user id and requirements are hidden and onShown runs; a second press
     * shows them again without calling onShown.
     */
    private void toggleExpanded() {
        if (!VaadinService.getCurrent().getDeploymentConfiguration().isProductionMode()) {
            complexitySlider.setVisible(expanded);
            userIdField.setVisible(expanded);
            requirementsLayout.setVisible(expanded);
            expanded = !expanded;
            if (expanded) {
                onShown();
            }
        }
    }

    /**
     * Scores the new value, then records it so applyComplexity can rescore it later.
     */
    private void onPasswordChanged(AbstractField.ComponentValueChangeEvent<PasswordField, String> event) {
        passwordStrength.updateProgress(event.getValue());
        this.currentPassword = event.getValue();
    }

    /**
     * The Integer slider value is unboxed and widened to double for applyComplexity.
     */
    private void onComplexityChanged(AbstractField.ComponentValueChangeEvent<Slider, Integer> event) {
        applyComplexity(event.getValue());
    }

}
