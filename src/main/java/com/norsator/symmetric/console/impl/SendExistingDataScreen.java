/*
 * Introductory load-data step that shows a wand icon and a short explanation, with Next and the
 * do-not-show option visible. nextScreen picks the following step from the wizard's trigger state.
 * A recorded SyncTriggers lock time leads to the in-progress screen. Otherwise, out-of-date
 * trigger history leads to the incomplete-setup screen, and if neither applies, node selection
 * begins.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.util.Date;

import org.norsator.vaadin.ui.common.Label;

public class SendExistingDataScreen extends AbstractWizardScreen4 {

    private static final long serialVersionUID = 1L;

    public SendExistingDataScreen(final LoadDataWizard loadDataWizard,
            final ConsoleController controller, LoadDataWizardModel properties) {
        super(loadDataWizard, controller, null, null, properties);

        HorizontalLayout content = new HorizontalLayout();
        content.setMargin(true);
        content.setSpacing(true);
        content.setSizeFull();
        addAndExpand(content);

        Image wand = ButtonFactory.createImage(controller.getContextPath(), "/icons/wand.png");
        wand.setWidth("64px");
        wand.setHeight("64px");
        content.add(wand);

        Label welcomeText = new Label("<span class='wizard-welcome-question'>Send Existing Data</span></br>"
                + "Changes are being captured for tables. This will send existing data for an initial load.");
        // The left margin separates the text from the 64px icon beside it in the horizontal
        // layout.
        welcomeText.getStyle().set("margin", "0 0 0 16px");
        content.addAndExpand(welcomeText);
    }

    @Override
    public boolean isDoNotShowVisible() {
        return true;
    }

    @Override
    public boolean isNextVisible() {
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public WizardScreen3 nextScreen() {

        LoadDataWizard wizard = getWizard();
        Date syncTriggersLockTime = wizard.getSyncTriggersLockTime();
        // The lock time is checked first, so a setup already in progress wins even when trigger
        // history is also not current.
        if (syncTriggersLockTime != null) {
            return new TableSetupInProgressScreen(wizard, controller, properties, syncTriggersLockTime);
        } else if (!wizard.isTriggerHistoryCurrent()) {
            return new TableSetupIncompleteScreen(wizard, controller, properties);
        } else {
            return new NodeSelectScreen(wizard, controller, properties);
        }
    }

}
