/*
 * License key step of the connect wizard. The anonymous AbstractLicenseKeyLayout parses the
 * entered text and asks the controller's license service for an error. With no error, the text is
 * stored in the wizard settings and the wizard shows getNextStep, a ConsoleUserScreen; otherwise
 * the message is shown as a notification.
 */
package com.norsator.symmetric.console.impl;

import org.norsator.vaadin.ui.common.CommonUiUtils;

import com.norsator.symmetric.console.ui.common.ConsoleController;

public class LicenseKeyScreen extends BaseWizardScreen {

    private static final long serialVersionUID = 1L;
    protected AbstractLicenseKeyLayout keyForm;

    public LicenseKeyScreen(final ConnectDatabaseWizard connectDatabaseWizard,
            final ConsoleController controller, WizardSettings properties) {
        super(controller, "License Key",
                "New customers can email <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> for a license key, while existing customers "
                        + "can log in to <a target=\"_blank\" href=\"https://support.vendor.example\">support.vendor.example</a>. "
                        + "Please provide your license key below: <p/>",
                properties);
        setConnectWizard(connectDatabaseWizard);
		keyForm = new AbstractLicenseKeyLayout(controller) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void importLicenseKey(String keyText) {
				// Validation
				LicenseKey key = LicenseKeys.parseLicenseKey(keyText, LicenseKey.class);
				// A null message means the parsed key was accepted.
				String message = controller.getLicenseService().getKeyError(key);
				if (message == null) {
					nodeProperties.setLicenseKeyText(keyText);
					nodeProperties.getWizard().showScreen(getNextStep());
				} else {
					CommonUiUtils.notify(message);
				}
			}
		};
		add(keyForm);
	}

	@Override
	public boolean canGoNext() {
		// Next is allowed only after a key text has been accepted and stored by importLicenseKey.
		return nodeProperties.getLicenseKeyText() != null;
	}

	@Override
	public boolean isValid() {
		return false;
	}
	
	@Override
	public boolean showsProgress() {
		// Besides reporting progress, this removes the form's keyboard shortcut.
		keyForm.removeShortcut();
		return true;
	}

	@Override
	public WizardScreen getNextStep() {
		// The shortcut is removed before moving on to ConsoleUserScreen, which receives the same
		// wizard, controller and settings.
		keyForm.removeShortcut();
		return new ConsoleUserScreen(this.getConnectWizard(), this.controller, this.nodeProperties);
	}
}
