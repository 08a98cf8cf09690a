/*
 * Wizard screen that asks whether to create a second node for another database, with a 64px wand
 * icon beside the question. getNextStep hands the same wizard, controller and settings to a new
 * SetupDatabaseScreen, so the next step works on the node properties this screen holds.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import org.norsator.vaadin.ui.common.Label;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class AddNodePromptScreen extends BaseWizardScreen implements WizardScreen {

    private static final long serialVersionUID = 1L;

    public AddNodePromptScreen(final ConnectDatabaseWizard connectDatabaseWizard,
            final ConsoleController controller, WizardSettings properties) {
        super(controller, "Connect Database Wizard", null, properties);
        setConnectWizard(connectDatabaseWizard);

        HorizontalLayout content = new HorizontalLayout();
        content.setMargin(true);
        content.setSpacing(true);
        content.setSizeFull();

        Image wand = ButtonFactory.createImage(controller.getContextPath(),
                "/icons/wand.png");
        wand.setWidth("64px");
        wand.setHeight("64px");
        content.add(wand);

        Label welcomeText = new Label(
                "<span class='wizard-welcome-question'>Would you like to create a second node for connecting to another database?</span></br>"
                        + "Select next to continue, cancel to exit.");
        welcomeText.getStyle().set("margin", "0 0 0 16px");
        // addAndExpand lets the text take the width left over beside the fixed-size icon, and the
        // 16px left margin keeps it apart from the icon.
        content.addAndExpand(welcomeText);
        addAndExpand(content);
    }
    
	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public boolean isValid() {
		return false;
	}
	
    /**
     * A new SetupDatabaseScreen is built on each call rather than cached, and it is given this
     * screen's nodeProperties.
     */
    @Override
    public WizardScreen getNextStep() {
        return new SetupDatabaseScreen(this.getConnectWizard(), this.controller,
                this.nodeProperties);
    }
}
