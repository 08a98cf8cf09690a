/*
 * Builds and refreshes a banner that reports whether file sync is licensed and switched on, and
 * offers a button that turns it on for all nodes. createFileSyncWarning must be called before
 * updateWarningVisibility, because it creates the text and button that the update changes. The
 * fields hold the components of the most recently built banner, so one helper serves one banner.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

public class FileSyncUiHelper {

    private ConsoleController controller;
    private Button turnOnButton;
    /**
     * Set in createFileSyncWarning. A later call replaces both this and turnOnButton.
     */
    private Span warningText;

    public FileSyncUiHelper(ConsoleController controller) {
        this.controller = controller;
    }

    public boolean isFileSyncEnabled() {
        // Both the license and the file.sync.enable parameter must be true. A licensed install
        // with the parameter off still counts as disabled.
        return controller.getLicenseService().isFileSyncLicensed() &&
                controller.getSymmetricEngine().getParameterService().is("file.sync.enable");
    }

    public HorizontalLayout createFileSyncWarning() {
        // Declared final so the confirm listener can refresh this same layout.
        final HorizontalLayout warningLayout = new HorizontalLayout();
        warningLayout.setSpacing(true);
        warningLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        warningText = new Span();
        warningText.setSizeUndefined();
        warningText.setClassName("v-label-marked");
        turnOnButton = new Button(controller.getMessage("Turn on File Sync"));
        turnOnButton.addClickListener(event -> {
            ConfirmDialog confirmDialog = new ConfirmDialog(
                    controller.getMessage("Confirm"),
                    controller.getMessage("Enable file sync for all nodes?\n\n  (For only certain nodes, use the Configure->Parameters screen to enable them with the file.sync.enable parameter.)"),
                    controller.getMessage("Ok"),
                    confirmEvent -> {
                        // Stores the parameter as "true" under the current user's id, which is
                        // what turns sync on for all nodes.
                        controller.getSymmetricEngine().getParameterService().saveParameter(
                                "file.sync.enable", "true", controller.getConsoleUser().getUserId());
                        // Clears the engine caches so the next is("file.sync.enable") reads the
                        // saved value. Otherwise the refresh below could still see it as off.
                        controller.getSymmetricEngine().clearCaches();
                        updateWarningVisibility(warningLayout);
                    },
                    controller.getMessage("Cancel"),
                    cancelEvent -> {});
            confirmDialog.open();
        });
        warningLayout.add(warningText, turnOnButton);
        return warningLayout;
    }

    public void updateWarningVisibility(HorizontalLayout enabledWarningLayout) {
        // Three states: licensed and enabled hides everything, licensed but disabled shows the
        // text with the button, and unlicensed shows a license message without the button.
        if (controller.getLicenseService().isFileSyncLicensed()) {
            if (isFileSyncEnabled()) {
                enabledWarningLayout.setVisible(false);
                turnOnButton.setVisible(false);
            } else {
                warningText.setText("File Sync is currently disabled.");
                enabledWarningLayout.setVisible(true);
                turnOnButton.setVisible(true);
            }
        } else {
            warningText.setText("This feature is not enabled in your license key.  Please contact sales@company.example for assistance.");
            enabledWarningLayout.setVisible(true);
            turnOnButton.setVisible(false);
        }
    }

}
