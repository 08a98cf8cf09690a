/*
 * First wizard screen on a startup run, offering two buttons that record the chosen path in the
 * shared settings and advance the wizard. Each button sets serverInstall and joinExisting to
 * opposite values and then calls the wizard's goNext, which in turn calls getNextStep here.
 * getNextStep calls reset on the settings and then branches on isJoinExisting. Its overridden
 * flags keep Previous, Next and Finish hidden when the wizard opens on this screen.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import com.norsator.symmetric.console.ui.common.ConsoleController;

public class EntryScreen extends BaseWizardScreen implements WizardScreen {

    private static final long serialVersionUID = 1L;
    
    public EntryScreen(ConnectDatabaseWizard connectDatabaseWizard, ConsoleController controller, WizardSettings properties) {
        super(controller, "Welcome to SymmetricDS Pro", "This will setup a new node to synchronize a database and/or file system with other nodes.<p/>", properties);
        this.setConnectWizard(connectDatabaseWizard);
        
        // Starts a new replication; the client button below joins an existing one. The pc sizes
        // are CSS pica units.
        Button serverButton = new Button("Setup New Replication");
        serverButton.addClickListener(e -> onSetupNew(connectDatabaseWizard, e));
        serverButton.setHeight("3pc");
        serverButton.setWidth("20pc");
        
        Button clientButton = new Button("Join Existing Replication");
        clientButton.addClickListener(e -> onJoinExisting(connectDatabaseWizard, e));
        clientButton.setHeight("3pc");
        clientButton.setWidth("20pc");
        
        VerticalLayout layout = new VerticalLayout();
        layout.setWidthFull();
        layout.setHeight("225px");
        layout.add(serverButton, clientButton);
        layout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, serverButton, clientButton);
        add(layout);
        
    }

    @Override
    public boolean isValid() {
        // The wizard uses isValid for Finish's visibility, so false hides Finish.
        return false;
    }
    
    @Override
    public boolean isPreviousButtonVisible() {
        return false;
    }
    
    @Override
    public boolean canGoBack() {
        // The wizard uses canGoBack for Next's visibility, so false hides Next.
        return false;
    }
    
    @Override
    public WizardScreen getNextStep() {
        // Picks SetupDatabaseScreen when joining and ImportConfigScreen for a new setup; each is
        // built with the same wizard, controller and settings.
        nodeProperties.reset();
        if (nodeProperties.isJoinExisting()) {
            return new SetupDatabaseScreen(getConnectWizard(), controller, nodeProperties);
        } else {
            return new ImportConfigScreen(getConnectWizard(), controller, nodeProperties);
        }
    }

    private void onJoinExisting(ConnectDatabaseWizard connectDatabaseWizard, ClickEvent e) {
        nodeProperties.setServerInstall(false);
        nodeProperties.setJoinExisting(true);
        connectDatabaseWizard.goNext();
    }

    private void onSetupNew(ConnectDatabaseWizard connectDatabaseWizard, ClickEvent e) {
        nodeProperties.setServerInstall(true);
        nodeProperties.setJoinExisting(false);
        connectDatabaseWizard.goNext();
    }
}
