/*
 * Shows two clickable rows that ask whether the node runs on this installation or on a separate
 * one. A click records the choice in the shared settings as the remote-client flag and immediately
 * shows the next screen. That screen is remote-client directions for a remote choice and database
 * setup for a local one. The screen's navigation flags are all off, so progress happens only
 * through these buttons. Failures while moving on are logged and shown to the user as a
 * notification with the stack trace.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class ChooseNodeLocationScreen extends BaseWizardScreen implements WizardScreen {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the same wizard as the base class field; continueInstall and the remote branch of
     * getNextStep use this copy.
     */
    private ConnectDatabaseWizard connectWizard;

    public ChooseNodeLocationScreen(final ConnectDatabaseWizard connectDatabaseWizard, final ConsoleController controller,
            WizardSettings properties) {
        // Only the title depends on whether a second node is missing; both description texts are
        // the same.
        super(controller, connectDatabaseWizard.isMissingSecondNode() ? "Connect to a second database" : "Choose Node Location",
                connectDatabaseWizard.isMissingSecondNode()
                        ? "For best performance over a wide area network, choose an installation as close to the database server as possible.<br></br>"
                        : "For best performance over a wide area network, choose an installation as close to the database server as possible.<br></br>",
                properties);
        connectWizard = connectDatabaseWizard;
        setConnectWizard(connectDatabaseWizard);

        // Needs a current UI, so the screen must be built on a UI request thread. The dark theme
        // picks the _dark icon variants.
        boolean darkMode = UI.getCurrent().getElement().getThemeList().contains("dark");

        Button localButton = ButtonFactory.createIconButton(controller.getContextPath(), darkMode ? "/icons/node-local_dark.png" : "/icons/node-local.png");
        localButton.setHeight("70px");
        localButton.setWidth("75px");
        localButton.addClassName("button-path");
        localButton.addThemeVariants(ButtonVariant.LUMO_ICON);
        localButton.addClickListener(event -> continueInstall(false));
        Button remoteButton = ButtonFactory.createIconButton(controller.getContextPath(), darkMode ? "/icons/node_dark.png" : "/icons/node.png");
        remoteButton.setHeight("70px");
        remoteButton.setWidth("75px");
        remoteButton.addClassName("button-path");
        remoteButton.addThemeVariants(ButtonVariant.LUMO_ICON);
        remoteButton.addClickListener(event -> continueInstall(true));

        VerticalLayout layout = new VerticalLayout();
        layout.setWidth("100%");
        layout.setPadding(false);
        H3 localHeader = new H3(controller.getMessage("Local"));
        localHeader.setWidth("110px");
        localHeader.getStyle().set("margin-bottom", "0");
        Span localDescription = new Span("Hosted on this installation");
        localDescription.setWidth("370px");
        HorizontalLayout localLayout = new HorizontalLayout(localButton, localHeader, localDescription);
        // Only the local row gets the shaded background, which visually separates the two choices.
        localLayout.getStyle().set("background-color", "var(--lumo-contrast-5pct)");
        localLayout.setPadding(true);
        localLayout.setVerticalComponentAlignment(Alignment.CENTER, localButton, localHeader, localDescription);
        layout.add(localLayout);
        H3 remoteHeader = new H3(controller.getMessage("Remote"));
        remoteHeader.setWidth("110px");
        remoteHeader.getStyle().set("margin-bottom", "0");
        Span remoteDescription = new Span("Hosted on a separate installation");
        remoteDescription.setWidth("370px");
        HorizontalLayout remoteLayout = new HorizontalLayout(remoteButton, remoteHeader, remoteDescription);
        remoteLayout.setPadding(true);
        remoteLayout.setVerticalComponentAlignment(Alignment.CENTER, remoteButton, remoteHeader, remoteDescription);
        layout.add(remoteLayout);

        add(layout);
    }

    /**
     * Progress happens through the row buttons, which call showScreen directly, so the standard
     * next, step and back controls report false here.
     */
    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public boolean isStepEnabled() {
        return false;
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    @SuppressWarnings("deprecation")    
    public void continueInstall(boolean remoteClientInstall) {
        nodeProperties.setRemoteClientInstall(remoteClientInstall);
        try {
            connectWizard.showScreen(getNextStep());
        } catch (Exception e) {
            // Errors go to the wizard's logger and the full stack trace is shown; enter shortcuts
            // stay off while the notice is open.
            connectWizard.logger.error(e.getMessage(), e);
            CommonUiUtils.notify("Error", ExceptionUtils.getStackTrace(e),
                opened -> connectWizard.setEnterShortcutsEnabled(!opened));
        }
    }

    @Override
    public WizardScreen getNextStep() {
        // Remote installs show directions for a separate installation; local installs continue to
        // database setup on this one.
        if (nodeProperties.isRemoteClientInstall()) {
            return new RemoteClientDirectionsScreen(connectWizard, controller, nodeProperties);
        } else {
            return new SetupDatabaseScreen(getConnectWizard(), controller, nodeProperties);
        }
    }    
}
