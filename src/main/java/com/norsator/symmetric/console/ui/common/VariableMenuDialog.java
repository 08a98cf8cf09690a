/*
 * Builds a text editor dialog whose field gets menus that insert SQL bind variables, plus a
 * Validate button that checks the text with JSqlParser. One menu lists fixed built-in variables.
 * The other is built only when column names are requested and lists the columns shared by all
 * source tables routed through the given router, each also in an OLD_ form. The field, layout,
 * controller and footer are inherited from TextEditorDialog.
 */
package com.norsator.symmetric.console.ui.common;

import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;

import org.norsator.db.model.Table;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class VariableMenuDialog extends TextEditorDialog {

    private static final long serialVersionUID = 1L;
    /**
     * Router whose trigger routers decide which tables feed the data variable menu; it is read
     * only while the menus are built.
     */
    private String routerId;
    private boolean showColumnNames;

    public VariableMenuDialog(String title, String description, HasValue<?, String> formField, ConsoleController controller, String routerId, boolean showColumnNames) {
        super(title, description, formField, controller);
        this.setCloseOnOutsideClick(false);
        // Both fields must be set before generateMenuLayout runs below, since it reads them.
        this.routerId = routerId;
        this.showColumnNames = showColumnNames;
        fieldLayout.addComponentAsFirst(generateMenuLayout());
    }

    protected HorizontalLayout generateMenuLayout() {
        HorizontalLayout menuLayout = new HorizontalLayout();

        // Built-in Variables Menu
        MenuBar builtInVariableMenu = new MenuBar();
        MenuItem builtInVariables = builtInVariableMenu.addItem(controller.getMessage("Built-in Variables"));
        builtInVariables.add(ButtonFactory.getDropdownIcon());

        List<String> variables = new ArrayList<String>();
        variables.add(controller.getMessage(":DATA_EVENT_TYPE - String"));
        variables.add(controller.getMessage(":EXTERNAL_DATA - String"));
        variables.add(controller.getMessage(":NODE_GROUP_ID - String"));
        variables.add(controller.getMessage(":TABLE_NAME - String"));
        for (String variable : variables) {
            builtInVariables.getSubMenu().addItem(variable, clickEvent -> {
                String text = textField.getValue();
                MenuItem item = clickEvent.getSource();
                // The inserted variable is the item text up to its first space, so ":TABLE_NAME -
                // String" inserts ":TABLE_NAME"; the message for each entry must keep that space
                // after the name.
                String var = item.getText().substring(0, item.getText().indexOf(" "));
                // With text present the variable replaces the current selection; a null value is
                // instead set to the variable alone.
                if (text != null) {
                    textField.replaceTextAtCurrentSelection(var);
                } else {
                    textField.setValue(var);
                }
            });
        }
        menuLayout.add(builtInVariableMenu);

        // Data Variables Menu
        if (showColumnNames) {
            MenuBar dataVariableMenu = new MenuBar();
            List<String> commonColumnNames = new ArrayList<String>();
            // Keep only the columns shared by every table routed through this router
            for (TriggerRouter triggerRouter : controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(true)) {
                // The first matching table seeds the list and each later one narrows it with
                // retainAll; for tables with ID, NAME, PRICE and ID, NAME the result is ID, NAME.
                if (triggerRouter.getRouterId().equals(routerId)) {
                    Trigger trigger = triggerRouter.getTrigger();
                    Table table = controller.getSymmetricEngine().getDatabasePlatform().getDdlReader().readTable(
                            trigger.getSourceCatalogName(), trigger.getSourceSchemaName(), trigger.getSourceTableName());
                    
                    // A table that cannot be read empties the list and ends the loop, so no data
                    // variable menu is shown.
                    if (table == null) {
                        commonColumnNames.clear();
                        break;
                    } else if (commonColumnNames.isEmpty()) {
                        commonColumnNames.addAll(Arrays.asList(table.getColumnNames()));
                    } else {
                        commonColumnNames.retainAll(Arrays.asList(table.getColumnNames()));
                        // Once nothing is shared, no later table can add columns back, so the loop
                        // stops early.
                        if (commonColumnNames.isEmpty()) {
                            break;
                        }
                    }
                }
            }
            // Each shared column also gets an OLD_ copy; then all are colon-prefixed, upper-cased
            // and sorted, so ID and name become :ID, :NAME, :OLD_ID, :OLD_NAME.
            List<String> oldColumnNames = new ArrayList<String>();
            for (String columnName : commonColumnNames) {
                oldColumnNames.add("OLD_" + columnName);
            }
            commonColumnNames.addAll(oldColumnNames);
            commonColumnNames = commonColumnNames.stream().map(name -> ":" + name.toUpperCase()).collect(Collectors.toList());
            Collections.sort(commonColumnNames);

            MenuItem dataVariables = dataVariableMenu.addItem(controller.getMessage("Data Variables"));
            dataVariables.add(ButtonFactory.getDropdownIcon());
            for (String columnName : commonColumnNames) {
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
            if (!commonColumnNames.isEmpty()) {
                menuLayout.add(dataVariableMenu);
            }
            return menuLayout;
        } else {
            return menuLayout;
        }
    }

    /**
     * Adds a footer button that reports whether the field text parses as SQL; the statement is
     * only parsed, never executed.
     */
    @Override
    protected void addButtonsToRightOfCancel() {
        Button validateButton = new Button(controller.getMessage("Validate"), clickEvent -> {
            try {
                // The field text is appended after a fixed select that ends in "and", so it must
                // be a condition such as c.external_id = :EXTERNAL_DATA for the whole statement to
                // parse.
                CCJSqlParserUtil.parse(
                        controller.getMessage("select c.node_id from sym_node c where c.node_group_id = :NODE_GROUP_ID and c.enabled = 1 and") + " "  + textField.getValue());
                CommonUiUtils.notify("", "Valid SQL Script");
            } catch (JSQLParserException e) {
                // The notification shows the message of the parser exception's cause, falling back
                // to a generic text when that message is null.
                String message = e.getCause().getMessage();
                if (message != null) {
                    CommonUiUtils.notify("", message);
                } else {
                    CommonUiUtils.notify("", "Invalid SQL Script");
                }
            }
        });
        getFooter().add(validateButton);
    }

}
