/*
 * Console grid screen for TableGroup records, following the same pattern as the other grid panels.
 * fillGrid loads groups from the controller's table group service and filters them by ID against
 * the search field. New, edit and delete need write privilege on "Table Groups/Hierarchies
 * Screen"; when refused, the tooltip names the user's role. Read privilege on that screen decides
 * gridCanBeModified. Columns are keyed by TableGroup property names, and the four audit columns
 * start hidden.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.service.ITableGroupService;
import com.norsator.symmetric.console.ui.common.AbstractGridPanel;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.grid.Grid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.IModelObject;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class TableGroupPanel extends AbstractGridPanel implements TitleKeyed {

    private static final long serialVersionUID = 1L;
    
    public TableGroupPanel(ConsoleController controller) {
        // The description is translated through getMessage before it reaches the parent.
        super(controller.getMessage("Table groups are used to sync tables together as a dependent unit."), controller);
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected AbstractEditForm<TableGroup> createForm(boolean newItemFlag, boolean deleteFlag) {
        // The form gets the grid's current selection, and the two flags choose between creating,
        // editing and deleting.
        return new TableGroupForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }
    
    @Override
    public String getTitleKey() {
        // Returns the translated title rather than a raw key.
        return controller.getMessage("Table Groups");
    }

    @Override
    public String getEditTitle() {
        return "Edit '%s' Table Group";
    }
    
    @Override
    public String getNewTitle() {
        return "New Table Group";
    }
    
    protected String getTableGroupId(TableGroup item) {
        return item.getId();
    }
    
    @Override
    protected void initGrid() {
        grid = new Grid<>(TableGroup.class);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected void fillGrid(
            @SuppressWarnings("rawtypes") Grid grid) {
        
        ITableGroupService tableGroupService = controller.getTableGroupService();
        
        // Clears the old contents so that stale groups don't stay in the grid.
        if (itemList != null) {
            itemList.clear();
        }
        
        String searchValue = searchField.getValue();
        // A non-blank search appends matches to the existing, just-cleared itemList, so this
        // branch relies on itemList having been set by an earlier fill. A blank search copies the
        // service's list into a new ArrayList, so a later clear empties only that copy.
        if (!StringUtils.isBlank(searchValue)) {
            List<TableGroup> allGroups = tableGroupService.getTableGroups(true);
            for (TableGroup group : allGroups) {
                if (!CommonUiUtils.isFilteredOut(group.getId(),searchValue)) {
                    itemList.add(group);
                }
            }
        } else {
            itemList = new ArrayList<TableGroup>(tableGroupService.getTableGroups(true));            
        }
        
        updateItems(itemList);
    }
    

    @Override
    protected String getKeyColumn() {
        return "id";
    }



    @Override
    protected String[] getFilterColumns() {
        String[] columns = { "id" };
        return columns;
    }
    
    /**
     * Insertion order into the LinkedHashMap fixes the column order, for example ID first and
     * Created By last. Each header goes through getMessage.
     */
    @Override
    protected Map<String,String> getVisibleGridColumns() {

        Map<String,String> columns = new LinkedHashMap<String,String>();
        columns.put("id", controller.getMessage("Table Group Id"));
        columns.put("nodeGroupLink", controller.getMessage("Group Link"));
        columns.put("description", controller.getMessage("Description"));
        columns.put("writerType", controller.getMessage("Writer Type"));
        columns.put("lastUpdateTime", controller.getMessage("Last Updated"));
        columns.put("lastUpdateBy", controller.getMessage("Last Updated By"));
        columns.put("createTime", controller.getMessage("Created"));
        columns.put("createBy", controller.getMessage("Created By"));
        
        return columns;
    }


    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        
        // Delete needs a selected row; with none it returns false and leaves the tooltip
        // unchanged.
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Table Groups/Hierarchies Screen")) {
                return true;
            }
            // "unknown" replaces a null role, so the tooltip message always names a role.
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
        
        return false;
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Table Groups/Hierarchies Screen")) {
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
        
        // Edit uses the same write privilege as new and delete, so all three are enabled or
        // disabled together for a given user.
        if (controller.getConsoleUser().hasPrivilegeWrite("Table Groups/Hierarchies Screen")) {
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
        // Only read privilege is checked here, compared with write for the edit actions.
        return controller.getConsoleUser().hasPrivilegeRead("Table Groups/Hierarchies Screen");
    }
    
    @Override
    protected boolean canSaveAsCopy() {
        return true;
    }
    
    @Override
    protected void hideColumns() {
        // Hides the four audit columns even though getVisibleGridColumns gives them headers.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
        grid.getColumnByKey("createBy").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_table_groups";
    }

    @Override
    protected String getId(IModelObject item) {
        // Casts to TableGroup; any other IModelObject raises ClassCastException.
        return getTableGroupId((TableGroup)item);
    }

}
