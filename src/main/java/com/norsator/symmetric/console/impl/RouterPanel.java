/*
 * Console grid screen that lists Router records and gates their editing. fillGrid pulls every
 * router from the engine's trigger router service and keeps only those whose router ID passes the
 * search field's filter. onRefresh can preset that search from a "filter=value" parameter before
 * the parent refresh runs. New, edit and delete need write privilege on "Routers Screen", and a
 * refusal explains the user's role in the tooltip; read privilege on the same screen decides
 * gridCanBeModified. The column maps choose which Router properties get headers, and hideColumns
 * starts several of them hidden.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.AbstractGridPanel;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.TitleKeyed;
import com.vaadin.flow.component.grid.Grid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.IModelObject;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class RouterPanel extends AbstractGridPanel implements TitleKeyed {

    private static final long serialVersionUID = 1L;
    
    Map<String, String> pendingFilters = new HashMap<String, String>();
    
    /**
     * The help text passed here goes to the parent as the panel's description, and it is passed as
     * a literal rather than through getMessage.
     */
    public RouterPanel(ConsoleController controller) {
        super("Routers can filter rows that are captured by Table Capture.  A router type "
                + "of 'default' will send all rows to all the nodes "
                + "in the target group.  A table will not be routed until it is linked to a Router "
                + "using Table Routing.",
                controller);
    }


    @Override
    public String getTitleKey() {
        return "Routers";
    }
    
    @Override
    public String getEditTitle() {
        return "Edit '%s' Router";
    }
    
    @Override
    public String getNewTitle() {
        return "New Router";
    }
    
    protected String getRouterId(Router item) {
        return item.getRouterId();
    }
    
    @SuppressWarnings("rawtypes")
    @Override
    protected AbstractEditForm<Router> createForm(boolean newItemFlag, boolean deleteFlag) {
        // The form gets the grid's current selection; newItemFlag and deleteFlag pick the form's
        // mode.
        return new RouterForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }
    
    /**
     * Selection changes need no extra handling on this screen, so both hooks are left empty.
     */
    @Override
    protected void itemSelected() {
        
    }
    
    @Override
    protected void noItemsSelected() {
        
    }

    @Override
    protected void initGrid() {
        grid = new Grid<>(Router.class);
    }
    
    @SuppressWarnings({ "unchecked" })
    @Override
    protected void fillGrid(@SuppressWarnings("rawtypes") Grid grid) {
        
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
       
        if (itemList != null) {
            // Empties the previous list before it is replaced, in both branches below.
            itemList.clear();
        }
        
        String searchValue = searchField.getValue();
        // With a search value, a new list holds only the matching routers; with a blank one, the
        // service's list is used as returned.
        if (!StringUtils.isBlank(searchValue)) {
            itemList = new ArrayList<Router>();
            List<Router> allRouters = triggerRouterService.getRouters(false);
            for (Router router : allRouters) {
                if (!CommonUiUtils.isFilteredOut(router.getRouterId(),searchValue)) {
                    itemList.add(router);
                }
            }
        } else {
            itemList = triggerRouterService.getRouters(false);            
        }
        
        updateItems(itemList);
        
    }
    
    @Override
    public void onRefresh(Object... params) {
        
        // Only a String first parameter is read. For "filter=rtr1", split gives ["filter", "rtr1"]
        // and the search field becomes "rtr1". A bare "filter" splits to length 1 and leaves the
        // field untouched, and "filter=a=b" sets just "a".
        if (params != null && params.length > 0 && params[0] != null && params[0] instanceof String) {
            String[] paramVals = ((String)params[0]).split("=");
            if (paramVals[0].equals("filter") && paramVals.length > 1) {
                searchField.setValue(paramVals[1]);
            }
        }
        
        // The search value is set before the parent refresh runs.
        super.onRefresh(params);
    }
    
    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        
        // With nothing selected, delete is disabled and no tooltip text is added.
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Routers Screen")) {
                return true;
            }
            // Falls back to "unknown" when the user has no role, so the tooltip never shows null.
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
        if (controller.getConsoleUser().hasPrivilegeWrite("Routers Screen")) {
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
        
        if (controller.getConsoleUser().hasPrivilegeWrite("Routers Screen")) {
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
        // Needs read privilege only, unlike new, edit and delete, which need write.
        if (controller.getConsoleUser().hasPrivilegeRead("Routers Screen")) {
            return true;
        }
        return false;
    }
    
    @Override
    protected boolean canSaveAsCopy() {
        return true;
    }



    @Override
    protected String getKeyColumn() {
        return "routerId";
    }



    @Override
    protected String[] getFilterColumns() {
        String[] columns = { "routerId" };
        return columns;
    }

    /**
     * A LinkedHashMap keeps the insertion order below. Each value is the header text returned by
     * controller.getMessage.
     */
    @Override
    protected Map<String,String> getVisibleGridColumns() {
        Map<String,String> columns = new LinkedHashMap<String,String>();
        columns.put("routerId", controller.getMessage("Router Id"));
        columns.put("nodeGroupLink", controller.getMessage("Group Link"));
        columns.put("routerType", controller.getMessage("Router Type"));
        columns.put("useSourceCatalogSchema", controller.getMessage("Use Source Catalog/Schema"));
        columns.put("targetCatalogName", controller.getMessage("Target Catalog"));
        columns.put("targetSchemaName", controller.getMessage("Target Schema"));
        columns.put("targetTableName", controller.getMessage("Target Table"));
        columns.put("syncOnInsert", controller.getMessage("Sync on Insert"));
        columns.put("syncOnUpdate", controller.getMessage("Sync on Update"));
        columns.put("syncOnDelete", controller.getMessage("Sync on Delete"));
        
        return columns;
    }
    
    @Override
    protected void hideColumns() {
        // These keys refer to columns created from Router's bean properties by the Grid built in
        // initGrid. The target and sync columns are also listed in getVisibleGridColumns.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
        grid.getColumnByKey("targetCatalogName").setVisible(false);
        grid.getColumnByKey("targetSchemaName").setVisible(false);
        grid.getColumnByKey("targetTableName").setVisible(false);
        grid.getColumnByKey("syncOnInsert").setVisible(false);
        grid.getColumnByKey("syncOnUpdate").setVisible(false);
        grid.getColumnByKey("syncOnDelete").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_routers";
    }

    @Override
    protected String getId(IModelObject item) {
        // The item is cast to Router, so passing any other IModelObject throws ClassCastException.
        return getRouterId((Router)item);
    }
    
}
