/*
 * Wizard step that takes a pasted license key and moves on only when it is valid and covers the
 * endpoints about to be deployed. On import the text is parsed and checked by the license service.
 * The key is then tested against the number of non-remote endpoints. The key is stored in the
 * wizard context and the user setup screen shown only when both checks pass; otherwise the reason
 * replaces the previous content. Leaving the step by either route removes the input's keyboard
 * shortcut.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class LicenseKeyStep extends AbstractWizardScreen3 {
    
    private static final long serialVersionUID = 1L;
    
    private AbstractLicenseKeyLayout keyInput;

    public LicenseKeyStep(DeployWizard wizard, ConsoleController controller) {
        super(wizard, controller, controller.getMessage("License Key"), controller.getMessage("New customers can email <a href=\"mailto:sales@norsator.com\">sales@norsator.com</a> for a " + 
                "license key, while existing customers can log in to <a target=\"_blank\" href=\"https://support.norsator.com\">support.norsator.com</a>. " + 
                "Please provide your license key below: <p/>"));
        // Marked as visited as soon as the step is constructed, before any key is entered.
        wizard.getContext().setLicenseKeyVisited(true);
        keyInput = new AbstractLicenseKeyLayout(controller) {
            
            private static final long serialVersionUID = 1L;
            
            @Override
            protected void importLicenseKey(String text) {
                LicenseKey key = LicenseKeys.parseLicenseKey(text, LicenseKey.class);
                String validationMessage = controller.getLicenseService().getKeyError(key);
                // Clears earlier messages so only the outcome of this import is shown.
                contentLayout.removeAll();
                if (validationMessage == null) {
                    // Counts only local, non-remote endpoints, the ones the key must cover.
                    int undeployedNodeCount = (int) wizard.getContext().getEndpoints()
                            .stream().filter(e -> !e.isRemote()).count();
                    VerticalLayout licenseViolationLayout = wizard.getCanvas().getLicenseViolationLayout(
                            undeployedNodeCount, null, true, true, true, key);
                    // A null layout means no violation, so the key is accepted and the wizard
                    // advances.
                    if (licenseViolationLayout == null) {
                        wizard.getContext().setLicenseKey(text);
                        wizard.showScreen(LicenseKeyStep.this.getNextStep());
                    } else {
                        contentLayout.add(licenseViolationLayout);
                    }
                } else {
                    contentLayout.add(new Span(validationMessage));
                }
            }
        };
        add(keyInput);
    }

    @Override
    public boolean isComplete() {
        // Completion depends only on the wizard context's type being set, not on whether a key was
        // accepted.
        return wizard.getContext().getType() != null;
    }

    @Override
    public WizardStep2 getNextStep() {
        // Has the side effect of removing the shortcut, which also happens when a successful
        // import advances the wizard.
        keyInput.removeShortcut();
        return new WebUserSetupScreen(wizard, controller);
    }
    
    @Override
    public boolean canFinish() {
        keyInput.removeShortcut();
        return true;
    }

    @Override
    public String getHelpUrl() {
        return "/doc/html/user-guide.html#_license_key_installation";
    }
}
