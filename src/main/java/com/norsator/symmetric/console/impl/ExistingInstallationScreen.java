/*
 * Shows the identity of a node already installed in the chosen database and lets the user either
 * replace it or reconnect to it. The constructor copies the node's external ID and group, plus
 * sync and registration URLs when present, into the shared wizard settings. Both buttons record
 * the choice in the settings' replace flag before advancing the connect wizard. getNextStep reads
 * that flag: replacing uninstalls the old node, drops the copied identity keys and continues
 * setup, while reconnecting installs an engine from the settings, then closes the wizard and logs
 * out.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.NodeEngine;
import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.Properties;

import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class ExistingInstallationScreen extends BaseWizardScreen implements WizardScreen {
    private static final long serialVersionUID = 1L;
    /**
     * Kept so getNextStep can compare it against the cached identity of each running engine.
     */
    protected Node node;

    public ExistingInstallationScreen(final NodeEngine node, final ConnectDatabaseWizard connectDatabaseWizard,
            final ConsoleController controller, WizardSettings properties) {
        super(controller, "Found Existing Installation",
                "SymmetricDS is already installed on this database with the following properties:", properties);
        this.setConnectWizard(connectDatabaseWizard);
        this.node = node;
        // Properties.setProperty rejects null values, which is why the sync URL is guarded;
        // external ID and group ID are written without a check.
        nodeProperties.setProperty("external.id", node.getExternalId());
        nodeProperties.setProperty("group.id", node.getNodeGroupId());
        if (node.getSyncUrl() != null) {
            nodeProperties.setProperty("sync.url", node.getSyncUrl());
        }
        if (node.getCreatedAtNodeId() != null) {
            nodeProperties.setProperty("registration.url", node.getRegistrationUrl());
        }

        // Reads UI.getCurrent() to choose the icon variant, so the screen must be built on a
        // thread with a current Vaadin UI.
        boolean isDarkTheme = com.vaadin.flow.component.UI.getCurrent().getElement().getThemeList().contains("dark");

        Button replaceButton = ButtonFactory.createIconButton(controller.getContextPath(), isDarkTheme ? "/icons/write_dark.png" : "/icons/write.png");
        replaceButton.setHeight("70px");
        replaceButton.setWidth("75px");
        replaceButton.addClassName("button-path");
        replaceButton.addThemeVariants(ButtonVariant.LUMO_ICON);
        // Both buttons only set the replace flag and advance; the actual uninstall or install
        // happens in getNextStep.
        replaceButton.addClickListener(e -> {
            nodeProperties.setSymReplace(true);
            connectDatabaseWizard.goNext();
        });

        Button reconnectButton = ButtonFactory.createIconButton(controller.getContextPath(), isDarkTheme ? "/icons/link_dark.png" : "/icons/link.png");
        reconnectButton.setHeight("70px");
        reconnectButton.setWidth("75px");
        reconnectButton.addClassName("button-path");
        reconnectButton.addThemeVariants(ButtonVariant.LUMO_ICON);
        reconnectButton.addClickListener(e -> {
            nodeProperties.setSymReplace(false);
            connectDatabaseWizard.goNext();
        });

        Span nodeIdSpan = new Span("Node Id:");
        nodeIdSpan.setWidth("150px");
        Span engineFileSpan = new Span("Engine File:");
        engineFileSpan.setWidth("150px");
        Span nodeGroupSpan = new Span("Node Group:");
        nodeGroupSpan.setWidth("150px");
        Span symVersionSpan = new Span("Symmetric Version:");
        symVersionSpan.setWidth("150px");
        Span syncUrlSpan = new Span("Sync Url:");
        syncUrlSpan.setWidth("150px");

        VerticalLayout propsLayout = new VerticalLayout();
        propsLayout.setWidth("100%");
        propsLayout.addClassName("vertical-info-table");

        // Engine file and node ID rows are shown only when known; group, version and sync URL rows
        // are always added.
        if (node.getEngineFileName() != null) {
            propsLayout.add(new HorizontalLayout(engineFileSpan, new Span(node.getEngineFileName())));
        }
        if (node.getNodeId() != null) {
            propsLayout.add(new HorizontalLayout(nodeIdSpan, new Span(node.getNodeId())));
        }
        propsLayout.add(new HorizontalLayout(nodeGroupSpan, new Span(node.getNodeGroupId())));
        propsLayout.add(new HorizontalLayout(symVersionSpan, new Span(node.getSymmetricVersion())));
        propsLayout.add(new HorizontalLayout(syncUrlSpan, new Span(node.getSyncUrl())));
        add(propsLayout);

        // With an engine file name present, no replace or reconnect choice is offered and only the
        // property table is shown.
        if (node.getEngineFileName() == null) {
            VerticalLayout buttonLayout = new VerticalLayout();
            buttonLayout.setWidth("100%");
            Span replaceTitle = ButtonFactory.createSubHeader(controller, "Replace");
            replaceTitle.setWidth("140px");
            Span replaceText = new Span("Replace the existing installation with a new one.");
            replaceText.setWidth("360px");
            HorizontalLayout replaceLayout = new HorizontalLayout(replaceButton, replaceTitle, replaceText);
            replaceLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, replaceButton, replaceTitle, replaceText);
            buttonLayout.add(replaceLayout);
            Span reconnectTitle = ButtonFactory.createSubHeader(controller, "Reconnect");
            reconnectTitle.setWidth("140px");
            Span reconnectText = new Span("Reconnect the existing installation and use it.");
            reconnectText.setWidth("360px");
            HorizontalLayout reconnectLayout = new HorizontalLayout(reconnectButton, reconnectTitle, reconnectText);
            reconnectLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, reconnectButton, reconnectTitle, reconnectText);
            buttonLayout.add(reconnectLayout);
            add(buttonLayout);
        }        
    }

    /**
     * Returns null on every error, which leaves the wizard on this screen, and also after a
     * successful reconnect, where the wizard is closed instead.
     */
    @Override
    public WizardScreen getNextStep() {
        if (nodeProperties.isSymReplace()) {
            // The uninstall engine gets a Properties that uses the settings as defaults, so its
            // getProperty lookups fall through to the wizard's current values.
            ClientSymmetricEngine engine = new ClientSymmetricEngine(new Properties(nodeProperties), false);
            engine.uninstall();
            // The old node's identity keys and registration script are removed from the settings
            // before setup continues; server installs return to profile selection, others take the
            // default step.
            nodeProperties.remove("group.id");
            nodeProperties.remove("sync.url");
            nodeProperties.remove("registration.url");
            nodeProperties.remove("external.id");
            nodeProperties.remove("auto.config.registration.svr.sql.script");
            if (nodeProperties.isServerInstall()) {
                return new ChooseProfileScreen(getConnectWizard(), controller, nodeProperties);
            } else {
                return this.createDefaultStep();
            }
        } else {
            nodeProperties.setSymReplace(false);
            // Reconnect is refused while any running engine's cached identity equals this node;
            // the notification callback turns Enter shortcuts off while it is open and back on
            // when it closes.
            if (this.node != null) {
                for (ISymmetricEngine engine : controller.getSymmetricEngines()) {
                    if (engine.getNodeService().getCachedIdentity().equals(this.node)) {
                        CommonUiUtils.notify(
                                "There is already a SymmetricDS engine running for this configuration.  Please choose a different setup if you wish to proceed.",
                                (opened) -> {
                                    getConnectWizard().setEnterShortcutsEnabled(!opened);
                                });
                        return null;
                    }
                }
            }

            try {
                // A null engine and a thrown exception are both reported to the user; in the
                // exception case the message text is substituted into the notification and the
                // stack trace is logged.
                ISymmetricEngine engine = controller.getSymmetricEngineHolder().install(nodeProperties);
                if (engine == null) {
                    CommonUiUtils.notify(
                            "The installation of the node failed.  Please check the log files for details about the failure.",
                            (opened) -> {
                                getConnectWizard().setEnterShortcutsEnabled(!opened);
                            });
                    return null;
                }
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                CommonUiUtils.notify(
                        "The installation of the node failed because: %s.  Please check the log files for additional details about the failure.",
                        ex.getMessage(), (opened) -> {
                            getConnectWizard().setEnterShortcutsEnabled(!opened);
                        });
                return null;
            }
            // On success the wizard is closed, the node list refreshed and the user logged out, so
            // control leaves the wizard entirely.
            nodeProperties.closeWizard();
            controller.refreshNodeList();
            controller.logout();
            return null;
        }
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean canGoBack() {
        return false;
    }
}
