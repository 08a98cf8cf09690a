/*
 * Wizard step that asks for the password protecting an imported certificate and stores it in the
 * shared model when the user moves on.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.textfield.PasswordField;

public class PasswordScreen extends WizardScreen2 {

    private static final long serialVersionUID = 1L;

    protected PasswordField passwordField = new PasswordField();

    public PasswordScreen(ImportCertWizard wizard, ConsoleController controller) {
        super(wizard, controller, "Enter password to access certificate");

        passwordField.setLabel("Password:");
        passwordField.setClassName("input-long");
        passwordField.focus();
        add(passwordField);
    }

    @Override
    public WizardScreen2 advance() {
        // The password is put in the model before super.advance(), so the step that follows can
        // read it.
        model.setPassword(passwordField.getValue());
        return super.advance();
    }

    @Override
    public boolean canGoBack() {
        // Going back clears the stored password, so a value typed earlier is not reused; this
        // method always allows going back.
        model.setPassword(null);
        return true;
    }
}
