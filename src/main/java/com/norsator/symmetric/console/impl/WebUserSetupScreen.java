/*
 * Binds an admin-user form to the shared deployer context: the form loads and saves the admin user
 * there and copies its password rules there. Because the screen is always complete and skippable,
 * the wizard shows "Finish". Clicking it calls getNextStep, which either clears the admin user or
 * submits the form, then deploys. A failed submit returns null and leaves the user on this screen.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.ConsoleController;

/**
 * Final wizard screen for creating an admin user for the web console.
 * Embeds an {@link AbstractAdminUserLayout} and wires it to the
 * {@link ConfigCanvasDeployer} context for deployment.
 */
public class WebUserSetupScreen extends AbstractWizardScreen3 {

    private static final long serialVersionUID = 1L;

    private AbstractAdminUserLayout userForm;

    /**
     * Creates a new web user setup screen.
     *
     * @param wizard     the parent wizard
     * @param controller the console controller
     */
    public WebUserSetupScreen(DeployWizard wizard, ConsoleController controller) {
        super(wizard, controller, controller.getMessage("Configure Web Console User"),
                controller.getMessage("Choose the user ID and password for a SymmetricDS administrator.  "
                        + "Once logged in, additional users can be configured from the \"Users\" "
                        + "screen under the \"Configure\" menu."));

        final ConfigCanvasDeployer context = wizard.getContext();
        userForm = new AbstractAdminUserLayout(controller) {
            private static final long serialVersionUID = 1L;

            @Override
            protected ConsoleUser loadAdminUser() {
                return context.getAdminUser();
            }

            @Override
            protected void saveUser(ConsoleUser user) {
                context.setAdminUser(user);
            }

            @Override
            protected void applyPasswordRules(boolean requiresSymbol, boolean requiresNumber,
                    boolean requiresMixedCase, boolean prohibitsCommonWords, int minimumLength,
                    int prohibitMatchGenerations) {
                context.setPasswordRequiresSymbol(requiresSymbol);
                // The number requirement is stored through the alphanumeric setter.
                context.setPasswordRequiresAlphanumeric(requiresNumber);
                context.setPasswordRequiresMixedCase(requiresMixedCase);
                context.setPasswordProhibitsCommonWords(prohibitsCommonWords);
                context.setMinimumPasswordLength(minimumLength);
                context.setProhibitedPreviousPasswordCount(prohibitMatchGenerations);
            }

            @Override
            protected void onShown() {
                // getNextStep always returns null, which showScreen ignores. The real effect is
                // running the submit-and-deploy path.
                wizard.showScreen(WebUserSetupScreen.this.getNextStep());
            }
        };

        add(userForm);
    }

    @Override
    public void activate() {
        // showScreen calls this last, after the screen is in place, so the password field can
        // receive focus.
        userForm.focusPassword();
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public boolean isSkippable() {
        return true;
    }

    @Override
    public WizardStep2 getNextStep() {
        // When the form is expanded, no admin user is kept and the form is not submitted.
        if (userForm.isExpanded()) {
            wizard.getContext().setAdminUser(null);
        } else {
            // A rejected submit returns null, so DeployWizard.advance keeps this screen and no
            // deployment starts.
            if (!userForm.submit()) {
                return null;
            }
        }
        userForm.removeShortcut();
        wizard.deploy();
        return null;
    }

    @Override
    public boolean canFinish() {
        // goBack calls this before leaving. The form's shortcut is removed first, and returning
        // true means going back is never blocked.
        userForm.removeShortcut();
        return true;
    }

    @Override
    public String getHelpUrl() {
        return "/doc/html/user-guide.html#_web_console_admin_user_setup";
    }
}
