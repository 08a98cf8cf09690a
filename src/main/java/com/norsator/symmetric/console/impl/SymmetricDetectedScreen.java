/*
 * Wizard screen shown when the database already holds a SymmetricDS installation. It copies the
 * existing node's identity and URLs into the shared nodeProperties and lists its details. When no
 * engine file is named, it offers Replace and Reconnect buttons; each sets the symReplace flag and
 * advances the wizard. getNextStep acts on that flag. Replace uninstalls through a temporary
 * ClientSymmetricEngine, clears the identity keys and moves to profile selection or the default
 * step. Reconnect refuses if a running engine already has the same identity; otherwise it installs
 * through the engine holder, closes the wizard, refreshes and logs out.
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

public class SymmetricDetectedScreen extends BaseWizardScreen implements WizardScreen {

    private static final long serialVersionUID = 1L;

    /**
     * Used to compare against running engines' identities and to name the node in log messages.
     */
    protected Node existingNode;

    public SymmetricDetectedScreen(final NodeEngine node,
            final ConnectDatabaseWizard connectDatabaseWizard,
            final ConsoleController controller,
            WizardSettings properties) {
        super(controller,
                "Found Existing Installation",
                "SymmetricDS is already installed on this database with the following properties:",
                properties);

        setConnectWizard(connectDatabaseWizard);
        this.existingNode = node;

        // Prefilled so a reconnect installs with the existing identity; a replace removes these
        // keys again.
        nodeProperties.setProperty("external.id", node.getExternalId());
        nodeProperties.setProperty("group.id", node.getNodeGroupId());

        if (node.getSyncUrl() != null && node.getSyncUrl() != null) {
            nodeProperties.setProperty("sync.url", node.getSyncUrl());
        }

        // registration.url is copied only when the node records a creating node ID and has a
        // registration URL.
        if (node.getCreatedAtNodeId() != null && node.getRegistrationUrl() != null) {
            nodeProperties.setProperty("registration.url", node.getRegistrationUrl());
        }

        // Read from the current UI's theme list, so the screen must be built where UI.getCurrent
        // is set; it selects the light or dark icon for both buttons.
        boolean darkMode = UI.getCurrent().getElement().getThemeList().contains("dark");

        Button replaceButton = ButtonFactory.createIconButton(controller.getContextPath(), darkMode ? "/icons/write_dark.png" : "/icons/write.png");
        replaceButton.setHeight("70px");
        replaceButton.setWidth("75px");
        replaceButton.addClassName("button-path");
        replaceButton.addThemeVariants(ButtonVariant.LUMO_ICON);
        // The two listeners differ only in the flag they set; goNext then leads to getNextStep,
        // which reads that flag.
        replaceButton.addClickListener(e -> {
            nodeProperties.setSymReplace(true);
            connectDatabaseWizard.goNext();
        });

        Button reconnectButton = ButtonFactory.createIconButton(controller.getContextPath(), darkMode ? "/icons/link_dark.png" : "/icons/link.png");
        reconnectButton.setHeight("70px");
        reconnectButton.setWidth("75px");
        reconnectButton.addClassName("button-path");
        reconnectButton.addThemeVariants(ButtonVariant.LUMO_ICON);
        reconnectButton.addClickListener(e -> {
            nodeProperties.setSymReplace(false);
            connectDatabaseWizard.goNext();
        });

        Span nodeId = new Span("Node Id:");
        nodeId.setWidth("150px");
        Span engineFile = new Span("Engine File:");
        engineFile.setWidth("150px");
        Span nodeGroupId = new Span("Node Group:");
        nodeGroupId.setWidth("150px");
        Span version = new Span("Symmetric Version:");
        version.setWidth("150px");
        Span syncUrl = new Span("Sync Url:");
        syncUrl.setWidth("150px");

        VerticalLayout details = new VerticalLayout();
        details.setWidth("100%");
        details.addClassName("vertical-info-table");

        // Engine-file and node-ID rows appear only when present; group, version and sync URL rows
        // are always added.
        if (node.getEngineFileName() != null) {
            details.add(new HorizontalLayout(engineFile, new Span(node.getEngineFileName())));
        }
        if (node.getNodeId() != null) {
            details.add(new HorizontalLayout(nodeId, new Span(node.getNodeId())));
        }
        details.add(new HorizontalLayout(nodeGroupId, new Span(node.getNodeGroupId())));
        details.add(new HorizontalLayout(version, new Span(node.getSymmetricVersion())));
        details.add(new HorizontalLayout(syncUrl, new Span(node.getSyncUrl())));

        add(details);

        // The buttons are created above in every case, but they are placed on the screen only when
        // no engine file name is known.
        if (node.getEngineFileName() == null) {
            VerticalLayout choiceList = new VerticalLayout();
            choiceList.setWidth("100%");

            Span replaceLabel = ButtonFactory.createSubHeader(controller, "Replace");
            replaceLabel.setWidth("140px");
            Span replaceSpan = new Span("Replace the existing installation with a new one.");
            replaceSpan.setWidth("360px");
            HorizontalLayout replaceRow = new HorizontalLayout(replaceButton, replaceLabel, replaceSpan);
            replaceRow.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, replaceButton, replaceLabel, replaceSpan);

            choiceList.add(replaceRow);

            Span reconnectLabel = ButtonFactory.createSubHeader(controller, "Reconnect");
            reconnectLabel.setWidth("140px");
            Span reconnectSpan = new Span("Reconnect the existing installation and use it.");
            reconnectSpan.setWidth("360px");
            HorizontalLayout reconnectRow = new HorizontalLayout(reconnectButton, reconnectLabel, reconnectSpan);
            reconnectRow.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, reconnectButton, reconnectLabel, reconnectSpan);

            choiceList.add(reconnectRow);

            add(choiceList);
        }
    }

    @Override
    public WizardScreen getNextStep() {
        if (nodeProperties.isSymReplace()) {
            // Replace: uninstall the existing node and continue with a fresh setup
            if (existingNode.getNodeId() != null) {
                log.info("About to uninstall the " + existingNode.getNodeId() + " node in order to replace it");
            } else {
                log.info("About to uninstall a node in the " + existingNode.getNodeGroupId() + " group in order to replace it");
            }

            // The engine gets an empty Properties whose defaults are nodeProperties, so it reads
            // the current settings without writing into the shared object.
            ClientSymmetricEngine engine = new ClientSymmetricEngine(new Properties(nodeProperties), false);
            engine.uninstall();

            // The old identity and registration script keys are cleared so the following screens
            // start without the replaced node's settings.
            nodeProperties.remove("group.id");
            nodeProperties.remove("sync.url");
            nodeProperties.remove("registration.url");
            nodeProperties.remove("external.id");
            nodeProperties.remove("auto.config.registration.svr.sql.script");
            // Server installs go on to profile selection; all others take the default step.
            if (nodeProperties.isServerInstall()) {
                return new ChooseProfileScreen(getConnectWizard(), controller, nodeProperties);
            } else {
                return createDefaultStep();
            }

        } else {
            // Reconnect: start an engine for the existing node
            nodeProperties.setSymReplace(false);

            if (existingNode != null) {
                // Each running engine's cached identity is compared with existingNode using
                // equals; a match shows a notice and returns null, so the wizard stays on this
                // screen.
                for (ISymmetricEngine engine : controller.getSymmetricEngines()) {
                    Node identity = engine.getNodeService().getCachedIdentity();
                    if (identity != null && identity.equals(existingNode)) {
                        CommonUiUtils
                                .notify("There is already a SymmetricDS engine running for this configuration.  Please choose a different setup if you wish to proceed.",
                                        e -> getConnectWizard().setEnterShortcutsEnabled(!e));
                        return null;
                    }
                }
            }
            if (existingNode.getNodeId() != null) {
                log.info("About to reconnect to the " + existingNode.getNodeId() + " node");
            } else {
                log.info("About to reconnect to a node in the " + existingNode.getNodeGroupId() + " group");
            }

            try {
                // A null engine and a thrown exception both end in a notice and a null return,
                // leaving the wizard open; the exception message fills the %s.
                ISymmetricEngine engine = controller.getSymmetricEngineHolder().install(nodeProperties);
                if (engine == null) {
                    CommonUiUtils
                            .notify("The installation of the node failed.  Please check the log files for details about the failure.",
                                    e -> getConnectWizard().setEnterShortcutsEnabled(!e));
                    return null;
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                CommonUiUtils
                        .notify("The installation of the node failed because: %s.  Please check the log files for additional details about the failure.",
                                e.getMessage(), e1 -> getConnectWizard().setEnterShortcutsEnabled(!e1));
                return null;
            }
            // On success the wizard is closed, the node list refreshed and the user logged out, in
            // that order.
            nodeProperties.closeWizard();
            controller.refreshNodeList();
            controller.logout();
            return null;
        }
    }

    @Override
    public boolean isValid() {
        // Always false; advancing depends on the Replace and Reconnect buttons calling goNext.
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
