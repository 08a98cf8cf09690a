/*
 * Adds two insert menus above the editing field of a ScriptValidationDialog: one for built-in
 * script variables, each labelled with its type, and one for data variables naming table columns.
 * Column names come from intersecting the columns of every source table routed through the given
 * router, with old_ copies added. EXTERNAL_DATA is always listed, even when no columns are
 * requested. The built-in label-to-type map is also handed to an AceCompletionProvider registered
 * on the field.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.db.model.Table;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.slf4j.Logger;

public class VariableMenuField extends ScriptValidationDialog {

    private static final long serialVersionUID = 1L;
    /**
     * Holds the menu row built by the latest generateMenuLayout call.
     */
    private HorizontalLayout menuLayout;
    private String routerId;
    private boolean showColumnNames;

    public VariableMenuField(String title, String description, HasValue<?, String> formField, ConsoleController controller, String routerId, boolean showColumnNames) {
        super(title, description, formField, controller);
        this.routerId = routerId;
        this.showColumnNames = showColumnNames;
        // routerId and showColumnNames are assigned first because generateMenuLayout reads them.
        fieldLayout.addComponentAsFirst(generateMenuLayout());
    }

    protected HorizontalLayout generateMenuLayout() {
        menuLayout = new HorizontalLayout();

        // Built-in Variables Menu
        MenuBar builtInVariableMenu = new MenuBar();
        MenuItem builtInVariables = builtInVariableMenu.addItem(controller.getMessage("Built-in Variables"));
        builtInVariables.add(ButtonFactory.getDropdownIcon());

        // Keys are menu labels ending in a type name and values the matching classes; the generic
        // Set types all map to the raw Set class.
        Map<String, Class<?>> builtInVariableMap = new HashMap<>();
        builtInVariableMap.put(controller.getMessage("dataMetaData - DataMetaData"), DataMetaData.class);
        builtInVariableMap.put(controller.getMessage("engine - ISymmetricEngine"), ISymmetricEngine.class);
        builtInVariableMap.put(controller.getMessage("identityNodeId - String"), String.class);
        builtInVariableMap.put(controller.getMessage("initialLoad - boolean"), boolean.class);
        builtInVariableMap.put(controller.getMessage("log - Logger"), Logger.class);
        builtInVariableMap.put(controller.getMessage("nodeIds - Set<String>"), Set.class);
        builtInVariableMap.put(controller.getMessage("nodes - Set<Node>"), Set.class);
        builtInVariableMap.put(controller.getMessage("targetNodes - Set<String>"), Set.class);
        List<String> variables = new ArrayList<String>(builtInVariableMap.keySet());
        // HashMap order is unspecified, so the labels are sorted to give a stable alphabetical
        // menu.
        Collections.sort(variables);
        for (String variable : variables) {
            builtInVariables.getSubMenu().addItem(variable, clickEvent -> {
                String text = textField.getValue();
                MenuItem item = clickEvent.getSource();
                // Only the text before the first space is inserted, so "nodeIds - Set<String>"
                // inserts "nodeIds".
                String var = item.getText().substring(0, item.getText().indexOf(" "));
                if (text != null) {
                    textField.replaceTextAtCurrentSelection(var);
                } else {
                    textField.setValue(var);
                }
            });
        }
        menuLayout.add(builtInVariableMenu);
        // The same label-to-type map feeds the completion provider, which listens for every change
        // of the field's value.
        textField.addValueChangeListener(new AceCompletionProvider(textField, builtInVariableMap));

        // Data Variables Menu
        MenuBar dataVariableMenu = new MenuBar();
        List<String> commonColumnNames = new ArrayList<String>();
        if (showColumnNames)
        {
            // Keep only the columns shared by every table routed through this router
            for (TriggerRouter triggerRouter : controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(true)) {
                if (triggerRouter.getRouterId().equals(routerId)) {
                    Trigger trigger = triggerRouter.getTrigger();
                    Table table = controller.getSymmetricEngine().getDatabasePlatform().getDdlReader().readTable(
                            trigger.getSourceCatalogName(), trigger.getSourceSchemaName(), trigger.getSourceTableName());
                    
                    if (table == null) {
                        commonColumnNames.clear();
                        break;
                    } else if (commonColumnNames.isEmpty()) {
                        commonColumnNames.addAll(Arrays.asList(table.getColumnNames()));
                    } else {
                        commonColumnNames.retainAll(Arrays.asList(table.getColumnNames()));
                        if (commonColumnNames.isEmpty()) {
                            break;
                        }
                    }
                }
            }
        }
        List<String> oldColumnNames = new ArrayList<String>();
        for (String columnName : commonColumnNames) {
            // The sort is case-sensitive, so with columns ID and NAME the old_ copies follow them:
            // ID, NAME, old_ID, old_NAME, each shown upper-cased in the menu.
            oldColumnNames.add("old_" + columnName);
        }
        commonColumnNames.addAll(oldColumnNames);
        // Added after the old_ copies so it gets no old_ form; it also keeps the menu non-empty
        // when there are no columns.
        commonColumnNames.add(controller.getMessage("EXTERNAL_DATA"));
        Collections.sort(commonColumnNames);
        MenuItem dataVariables = dataVariableMenu.addItem(controller.getMessage("Data Variables"));
        dataVariables.add(ButtonFactory.getDropdownIcon());
        for (String columnName : commonColumnNames) {
            // Labels are upper-cased and a click inserts the label text, so a lowercase column
            // such as name is inserted as NAME.
            dataVariables.getSubMenu().addItem(columnName.toUpperCase(), clickEvent -> {
                String text = textField.getValue();
                MenuItem item = clickEvent.getSource();
                if (text != null) {
                    textField.replaceTextAtCurrentSelection(item.getText());
                } else {
                    textField.setValue(item.getText());
                }
            });
        }
        menuLayout.add(dataVariableMenu);
        
        return menuLayout;
    }

}
