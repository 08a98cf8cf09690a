/*
 * Shows the REST API keys from a properties file in a selectable grid and gates the new, edit and
 * delete buttons on the console user's privileges for "REST API Keys Screen". On each fill,
 * fillGrid reads the file again and turns plain keys into RestUser rows. It then attaches each
 * key's ".name" and ".description" entries to its row and narrows the rows with the search field
 * before passing them to updateItems. resetButtonLayout rebuilds the toolbar, and the is*Enabled
 * checks decide each button's state and write the reason into a tooltip builder.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.RestUser;
import com.norsator.symmetric.console.ui.common.AbstractGridPanel;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.vaadin.ui.common.CommonUiUtils;

/**
 * This panel provides a grid of REST API keys.
 */
public class RestApiKeyPanel extends AbstractGridPanel<RestUser> implements TitleKeyed {

    private static final long serialVersionUID = 1L;
    
    protected ISymmetricEngine symmetricEngine;
    
    /**
     * Guards init so that the superclass click listener is swapped for the toggle listener only
     * once, even when init runs again.
     */
    private boolean firstInit = true;

    public RestApiKeyPanel(ConsoleController controller) {        
        super("REST API Keys are used to authenticate usage of the REST API for read-only or read-write access. ", controller);
    }

    @Override
    public void init() {
        super.init();
        if (firstInit) {
            // The superclass registration is removed first, so a row click runs only the toggle
            // below and not both handlers.
            itemClickListenerRegistration.remove();
            // Clicking a row toggles its selection
            grid.addItemClickListener(i -> {
                if (grid.getSelectedItems().contains(i.getItem())) {
                    grid.deselect(i.getItem());
                } else {
                    grid.select(i.getItem());
                }
            });
            firstInit = false;
        }
    }

    @Override
    public String getTitleKey() {
        return "REST API Keys";
    }    

    @Override
    public String getEditTitle() {
        return "Edit '%s' REST API Key";
    }

    @Override
    public String getNewTitle() {
        return "New REST API Key";
    }
    
    protected String getAppName(RestUser item) {
        return item.getAppName();
    }

    @Override
    protected AbstractEditForm<RestUser> createForm(
            boolean newItemFlag, boolean deleteFlag) {
        // The form gets the grid's current selection, so an edit or delete acts on whatever rows
        // are selected when the form opens.
        return new RestKeyForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    @Override
    protected void initGrid() {
        // Building the grid from the bean class creates a column for each RestUser property, which
        // is why hideColumns has to hide some of them.
        grid = new Grid<>(RestUser.class);        
    }

    @Override
    protected void fillGrid(Grid grid) {
        // Load REST API Keys:
        Properties prop = new Properties();
        try {
            
            // The path comes from the system property "sym.rest.properties.file" and otherwise
            // falls back to "security/rest.properties", relative to the working directory. The
            // try-with-resources closes the stream even when load fails.
            try (FileInputStream in = new FileInputStream(new File(System.getProperty("sym.rest.properties.file",
                "security/rest.properties")))) {
                prop.load(in);
            }
            
        } catch (FileNotFoundException ex) {
            // A missing or unreadable file is only logged, so prop stays empty and the grid shows
            // no rows rather than an error.
            log.error(ex.getMessage(), ex);
        } catch (IOException ex) {
            log.error(ex.getMessage(), ex);
        }
        
        Map<String, RestUser> map = new HashMap<>();
        
        for (Object propKey : prop.keySet()) {
            
            String key = propKey.toString();
            
            // Only keys without a dot start a row, with the property's value as the second
            // constructor argument. For example, "k1=..." creates user k1, while "k1.name" is left
            // for the second pass.
            if (!key.contains(".")) {
                map.put(key, new RestUser(key, prop.getProperty(key)));
            }
        }
        
        // The second pass runs after every row exists, because Properties gives no key order and a
        // ".name" entry may come before its base key.
        for (Object propKey : prop.keySet()) {
            
            String key = propKey.toString();
            
            if (key.contains(".name")) {
                // For example, "k1.name=Loader" becomes "k1" here and sets app name "Loader" on
                // row k1. Suffix entries whose base key made no row are ignored.
                String apiKey = key.replace(".name", "");
                RestUser restUser = map.get(apiKey);
                if (restUser != null) {
                    restUser.setAppName(prop.getProperty(key));
                }
            } else if (key.contains(".description")) {
                String apiKey = key.replace(".description", "");
                RestUser restUser = map.get(apiKey);
                if (restUser != null) {
                    restUser.setDescription(prop.getProperty(key));
                }
            }
        }
        
        if (itemList != null) {
            itemList.clear();
        }
        
        String searchValue = searchField.getValue();
        
        // A user is skipped only when isFilteredOut reports true for app name, description and
        // access level alike, so a match in any one of them keeps the row.
        if (!StringUtils.isBlank(searchValue)) {
            
            List<RestUser> allUsers = new ArrayList<>(map.values());
            
            for (RestUser user : allUsers) {
                if (CommonUiUtils.isFilteredOut(
                        user.getAppName(), searchValue)
                        && CommonUiUtils.isFilteredOut(
                                user.getDescription(), searchValue)
                        && CommonUiUtils.isFilteredOut(
                                user.getAccessLevel(), searchValue)) {
                    continue;
                }
                
                itemList.add(user);
            }
            
        } else {
            
            // With no search text, every row is shown, in HashMap iteration order rather than file
            // order.
            itemList = new ArrayList<>(map.values());
            
        }
        
        updateItems(itemList);
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // Returns true as soon as one selected row has a non-blank app name that differs from the
        // console user's id, and the user holds write privilege. With nothing selected it returns
        // false and leaves the tooltip empty.
        if (!grid.getSelectedItems().isEmpty()) {
            for (RestUser user : grid.getSelectedItems()) {
                if (!StringUtils.isBlank(user.getAppName()) &&
                        controller.getConsoleUser() != null && 
                        !controller.getConsoleUser().getUserId().equals(user.getAppName()) &&
                        controller.getConsoleUser().hasPrivilegeWrite("REST API Keys Screen")) {
                    return true;
                }
            }
            
            String consoleUserId = "unknown";
            
            if (controller.getConsoleUser() != null) {
                consoleUserId = controller.getConsoleUser().getUserId();
            }
            
            // The tooltip names the missing privilege first. It blames self-deletion only when the
            // privilege is present and no selected row qualified.
            if (!controller.getConsoleUser().hasPrivilegeWrite("REST API Keys Screen")) {
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            } else {
                tooltip.append(String.format("The user '%s' cannot delete themself.", consoleUserId));
            }
        }
        return false;
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        // isNewEnabled and isEditEnabled apply the same rule: write privilege enables the button,
        // otherwise the tooltip names the role, or "unknown" when the role is null.
        if (controller.getConsoleUser().hasPrivilegeWrite("REST API Keys Screen")) {
            return true;
        }
        
        String consoleRoleId = "unknown";
        
        if (controller.getConsoleUser().getRole() != null) {
            consoleRoleId = controller.getConsoleUser().getRole();
        }
        
        tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
        return false;
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("REST API Keys Screen")) {
            return true;
        }
        
        String consoleRoleId = "unknown";
        
        if (controller.getConsoleUser().getRole() != null) {
            consoleRoleId = controller.getConsoleUser().getRole();
        }
        
        tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
        return false;
    }

    @Override
    protected boolean gridCanBeModified() {
        // Read privilege alone decides whether resetButtonLayout shows the new and delete buttons
        // at all.
        return controller.getConsoleUser().hasPrivilegeRead("REST API Keys Screen");
    }

    @Override
    protected String getKeyColumn() {
        return "appName";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = {"appName", "description", "accessLevel"};
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        Map<String, String> columns = 
                new LinkedHashMap<String, String>();
        
        columns.put("appName", controller.getMessage("Key Name"));
        columns.put("description", controller.getMessage("Key Description"));
        columns.put("accessLevel", controller.getMessage("Access Level"));
        
        return columns;
    }

    @Override
    protected void hideColumns() {
        // These are columns that the bean-based grid creates but getVisibleGridColumns does not
        // list, so they are hidden explicitly.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_rest_keys";
    }

    /**
     * The layout is cleared and rebuilt on each call, so button order and enabled state always
     * reflect the current selection and privileges.
     */
    @Override
    protected void resetButtonLayout() {
        buttonLayout.removeAll();
        
        boolean canModify = gridCanBeModified();

        // New:
        if (canModify) {
            buttonLayout.add(newButton);
            
            addButtonsLeft(buttonLayout);

            buttonLayout.add(buildSeperater());
        }

        // Delete:
        StringBuilder tooltipDelete = new StringBuilder();
        StringBuilder tooltipNew = new StringBuilder();
        
        // Enabled state and tooltips are computed only when the buttons are shown. Each tooltip
        // goes into the HTML title attribute and is empty when the action is allowed.
        if (canModify) {
            deleteButton.setEnabled(isDeleteEnabled(tooltipDelete));
            deleteButton.getElement().setAttribute("title", tooltipDelete.toString());
            newButton.setEnabled(isNewEnabled(tooltipNew));
            newButton.getElement().setAttribute("title", tooltipNew.toString());
            buttonLayout.add(deleteButton);
            
            addButtonsMiddle(buttonLayout);
        }

        // The expanded spacer pushes the right-side buttons and the search field to the far end of
        // the toolbar.
        Span spacer = new Span();

        buttonLayout.add(spacer);
        buttonLayout.expand(spacer);

        addButtonsRight(buttonLayout);

        // Search
        buttonLayout.add(searchField, columnVisibilityToggler);
    }

    @Override
    protected String getId(RestUser item) {
        // Rows are identified by app name, which matches getKeyColumn.
        return getAppName(item);
    }
}
