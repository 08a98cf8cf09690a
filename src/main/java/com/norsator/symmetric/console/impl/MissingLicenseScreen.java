/*
 * Dialog filling 80% of the window with a LicenseKeyEditPanel for entering a missing or invalid
 * license key.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class MissingLicenseScreen extends BaseDialog {

    private static final long serialVersionUID = 1L;
    LicenseKeyEditPanel licensePanel;

    public MissingLicenseScreen(ConsoleController controller) {
        super(controller, "Missing or Invalid License Key");
        setWidth("80%");
        setHeight("80%");
        setResizable(false);

        licensePanel = new LicenseKeyEditPanel(controller);
        // init runs before onRefresh, and the help is hidden, before the panel is added to the
        // dialog.
        licensePanel.init();
        licensePanel.onRefresh();
        licensePanel.hideHelp();

        addAndExpand(licensePanel);
    }

}
