/*
 * Warns about foreign key parent tables that are not configured and adds them to the selection
 * kept by the TriggerRouterScreen shown just before this one. Moving on adds the tables to that
 * screen's selectedTables and lets it choose the next step; going back removes them again before
 * the wizard pops this screen. In both directions that screen is found by its position in the
 * wizard's screens history.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexLayout;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.norsator.db.model.Table;

import com.norsator.symmetric.console.ui.common.ButtonFactory;
import com.norsator.symmetric.console.ui.common.ConsoleController;

public class MissingParentTablesScreen extends AbstractWizardScreen2 {
    
    private static final long serialVersionUID = 1L;

    private Collection<Table> missingTables;
    
    public MissingParentTablesScreen(AddTablesWizard window, ConsoleController controller, WizardContext context,
            Collection<Table> missingTables) {
        
        super(controller, context, controller.getMessage("Missing Foreign Key Parent Tables"), null);
        
        setWindow(window);
        this.missingTables = missingTables;

        Span textSpan = new Span(controller.getMessage("The following parent tables are not configured for replication. " +
                "These tables will be added to replication in order to prevent foreign key constraint errors."));
        
        // Only fully qualified names are listed and duplicates are dropped, so two Table objects
        // with the same name give one item.
        List<String> stringList = missingTables.stream().
                map(table -> table.getFullyQualifiedTableName()).distinct().collect(Collectors.toList());
        FlexLayout layout = ButtonFactory.createItemLayout(controller, stringList, null, 250);

        add(textSpan, layout);
    }

    @Override
    public boolean isValid() {
        // Returning false hides Finish while this screen is shown.
        return false;
    }
    
    @Override
    public WizardScreen nextScreen() {
        // Delegating to that screen's nextScreen continues the wizard as if the tables had been
        // chosen there.
        TriggerRouterScreen screen = getTriggerRouterScreen();
        screen.selectedTables.addAll(missingTables);
        return screen.nextScreen();
    }

    @Override
    public boolean isRequired() {
        // Called by goPrevious before it pops this screen; it removes the added tables and always
        // returns true, so going back is never blocked.
        getTriggerRouterScreen().selectedTables.removeAll(missingTables);
        return true;
    }

    // The trigger router screen is the one shown before this screen
    private TriggerRouterScreen getTriggerRouterScreen() {
        // Precondition: this screen is the last entry and the entry before it is a
        // TriggerRouterScreen; otherwise the get or the cast fails.
        List<WizardScreen> screenHistory = getWindow().screens;
        return (TriggerRouterScreen) screenHistory.get(screenHistory.size() - 2);
    }
}
