/*
 * Asks whether tables should be set up in one direction or bidirectionally, records the answer in
 * the shared WizardContext and moves on to the configuration summary.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;

import com.norsator.symmetric.console.ui.common.ConsoleController;

public class BidirectionalScreen extends AbstractWizardScreen2 {

    private static final long serialVersionUID = 1L;
    
    private RadioButtonGroup<String> directionGroup;

    public BidirectionalScreen(AddTablesWizard window, ConsoleController controller, WizardContext context, String header, String description) {
        super(controller, context, controller.getMessage("Configure Tables Bidirectionally"), null);

        setWindow(window);
        
        VerticalLayout configLayout = new VerticalLayout();
        configLayout.setMargin(true);
        configLayout.setSpacing(true);
        
        directionGroup = new RadioButtonGroup<String>();
        directionGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        directionGroup.setLabel(controller.getMessage("Do you want to set up tables in one direction or bidirectionally?"));
        directionGroup.setItems(controller.getMessage("In one direction"), controller.getMessage("Bidirectionally"));
        // One direction is preselected, so bidirectional stays false unless the user changes it.
        directionGroup.setValue(controller.getMessage("In one direction"));

        configLayout.add(directionGroup);
        add(configLayout);
    }

    @Override
    public boolean isValid() {
        // Returning false hides the Finish button while this screen is shown, because
        // AddTablesWizard bases Finish visibility on isValid.
        return false;
    }

    @Override
    public WizardScreen nextScreen() {
        // The choices are translated labels, so the selection is compared with the same getMessage
        // lookup that built them.
        context.setBidirectional(directionGroup.getValue().equals(controller.getMessage("Bidirectionally")));
        return new ConfigurationSummaryStep(getWindow(), controller, context, null, null);
    }
}
