/*
 * Shows an administrator form bound to the wizard settings. The form loads the admin user from the
 * settings and writes the user and the password rules back into them. Leaving the screen either
 * clears the admin user, when the form is expanded, or needs a successful submit. Both paths
 * remove the form's shortcut before moving on to the ready-to-install step.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.ConsoleController;

/**
 * Connect Database wizard step that asks for the web console's administrator. The user and the
 * chosen password rules are kept in the wizard settings and saved when the node is installed.
 */
public class ConsoleUserScreen extends BaseWizardScreen {

    private static final long serialVersionUID = 1L;

    private AbstractAdminUserLayout userForm;

    public ConsoleUserScreen(ConnectDatabaseWizard connectDatabaseWizard, ConsoleController controller,
            WizardSettings properties) {
        super(controller, "Configure Web Console User",
                "Choose the user ID and password for a SymmetricDS administrator.  Once logged in, additional users can "
                        + "be configured from the \"Users\" screen under the \"Configure\" menu.",
                properties);
        setConnectWizard(connectDatabaseWizard);
        // An anonymous subclass binds the form's load, save and rule hooks to this wizard's
        // settings.
        userForm = new AbstractAdminUserLayout(controller) {

            private static final long serialVersionUID = 1L;

            @Override
            protected ConsoleUser loadAdminUser() {
                return nodeProperties.getAdminUser();
            }

            @Override
            protected void saveUser(ConsoleUser user) {
                nodeProperties.setAdminUser(user);
            }

            @Override
            protected void applyPasswordRules(boolean requiresSymbol, boolean requiresNumber,
                    boolean requiresMixedCase, boolean prohibitsCommonWords, int minimumLength,
                    int prohibitMatchGenerations) {
                nodeProperties.setPasswordSymbol(requiresSymbol);
                nodeProperties.setPasswordAlphanum(requiresNumber);
                nodeProperties.setPasswordMixedCase(requiresMixedCase);
                nodeProperties.setPasswordContainsCommonWords(prohibitsCommonWords);
                nodeProperties.setPasswordLength(minimumLength);
                nodeProperties.setPrevPasswords(prohibitMatchGenerations);
            }

            @Override
            protected void onShown() {
                // Records as the wizard's next screen whatever getNextStep returns at this point,
                // so that call already runs the expanded check or the submit.
                nodeProperties.setNextScreen(getNextStep());
            }
        };
        add(userForm);
        // The password field gets focus as soon as the screen is built.
        userForm.focusPassword();
    }

    @Override
    public boolean isValid() {
        return false;
    }

    /**
     * Going back drops the form's shortcut.
     */
    @Override
    public boolean showsProgress() {
        userForm.removeShortcut();
        return true;
    }

    /**
     * An expanded form installs without an administrator. Otherwise the form must submit, or the
     * wizard stays here.
     */
    @Override
    public WizardScreen getNextStep() {
        // An expanded form means no administrator is stored, so any user kept earlier is cleared.
        if (userForm.isExpanded()) {
            nodeProperties.setAdminUser(null);
        } else if (!userForm.submit()) {
            return null;
        }
        // Reached on both ways out of the screen, so the shortcut never outlives the form.
        userForm.removeShortcut();
        return new ReadyToInstallScreen(controller, nodeProperties);
    }
}
