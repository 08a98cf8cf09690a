/*
 * Provides a console grid screen for listing, searching, adding, editing and deleting node group
 * links, built on the shared grid panel base. The engine's configuration service supplies the
 * links, and fillGrid can narrow them by the search box text on either group id before handing
 * them to the grid. The new, edit and delete checks each append one reason to the supplied tooltip
 * when they refuse. Delete also refuses while any router or transform still points at a selected
 * link. Editing goes through a NodeGroupLinkForm built from the current grid selection.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.grid.Grid;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.IModelObject;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.ITransformService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.symmetric.service.impl.TransformService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

import com.norsator.symmetric.console.ui.common.AbstractGridPanel;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.TitleKeyed;

public class GroupLinkPanel extends AbstractGridPanel<NodeGroupLink> implements TitleKeyed {

    private static final long serialVersionUID = 1L;

    /**
     * The fixed explanatory text goes to the base panel together with the controller, which the
     * methods below reach through the inherited controller field for the engine, the console user
     * and message lookups.
     */
    public GroupLinkPanel(ConsoleController controller) {
        super("A group link defines which groups will be the source of data capture "
                + "and which groups the captured data will be targeted for.  The link defines "
                + "the way data will be moved from the source to the target.", controller);
    }
    
    @Override
    protected AbstractEditForm<NodeGroupLink> createForm(boolean newItemFlag, boolean deleteFlag) {
        // The form receives the whole current selection, so it may see zero, one or several links.
        // The two flags say whether the form is for a new item and whether it is for deletion.
        return new NodeGroupLinkForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }        

    @Override
    public String getTitleKey() {
        return "Group Links";
    }
    
    @Override
    public String getEditTitle() {
        // The single %s placeholder is left for the caller to fill with the item being edited.
        return "Edit '%s' Group Link";
    }

    @Override
    public String getNewTitle() {
        return "New Group Link";
    }

    /**
     * Joins the source and target group ids into one readable label, e.g. source corp and target
     * store give "corp > store".
     */
    protected String describeLink(NodeGroupLink item) {
        return item.getSourceNodeGroupId() + " > " + item.getTargetNodeGroupId();
    }
    
    @Override
    protected void initGrid() {
        // A grid built from the bean class keys its columns by NodeGroupLink property names, so
        // the keys used in getVisibleGridColumns, getFilterColumns, getKeyColumn and hideColumns
        // must match those names.
        grid = new Grid(NodeGroupLink.class);
    }
    
    @Override
    protected void fillGrid(Grid grid) {
        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        
        // The list is emptied in place before refilling because the search branch appends to it;
        // without this, earlier results would pile up on each refresh.
        if (itemList != null) {
            itemList.clear();
        }

        String searchValue = this.searchField.getValue();
        // With search text, a link is kept if either its source or its target group id passes the
        // filter, so a match on one side is enough. For example, if "store" matches that id, both
        // corp > store and store > corp are kept.
        if (!StringUtils.isBlank(searchValue)) {
            List<NodeGroupLink> allLinks = configService.getNodeGroupLinks(true);
            for (NodeGroupLink link : allLinks) {
                if (!CommonUiUtils.isFilteredOut(link.getSourceNodeGroupId(),
                        searchValue)
                        || !CommonUiUtils.isFilteredOut(link.getTargetNodeGroupId(),
                                searchValue)) {
                    itemList.add(link);
                }
            }
        }
        else
        {
            // Without search text, the service's list replaces itemList outright rather than being
            // copied into it.
            itemList = configService.getNodeGroupLinks(true);
        }
        updateItems(itemList);
    }
    
    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
        ITransformService transformService = controller.getSymmetricEngine().getTransformService();                                
        
        // An empty selection disables delete without adding any tooltip text.
        if (grid.getSelectedItems().isEmpty()) {
            return false;
        }

        // Each selected link is checked in turn, and the first blocking reason ends the check, so
        // the tooltip never carries more than one reason. The router lookup runs before the
        // privilege test for each link.
        for (NodeGroupLink link : grid.getSelectedItems()) {
            List<Router> routers = triggerRouterService
                    .getRoutersByGroupLink(link);
            
            if (!controller.getConsoleUser().hasPrivilegeWrite("Groups/Group Links Screen")) {
                tooltip.append(String.format(
                        "Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));                                                
                return false;
            }

            // Only the first referencing router is named, even when several use the link.
            if (routers.size() != 0) {
                tooltip.append(String.format(
                        "The group link (%s, %s) is being referenced by the router '%s'.",
                        link.getSourceNodeGroupId(), link.getTargetNodeGroupId(),
                        routers.get(0).getRouterId()));
                return false;
            }
            List<TransformService.TransformTableNodeGroupLink> transforms = transformService
                    .findTransformsFor(link, null);
            // A transform entry blocks deletion only when it has a transform id; entries whose id
            // is null are passed over.
            if (transforms != null && transforms.size() != 0) {
                for (TransformService.TransformTableNodeGroupLink transform : transforms) {
                    if ((transform.getTransformId() != null)) {
                        tooltip.append(String.format(
                                "The group link (%s, %s) is being referenced by the transform '%s'.",
                                link.getSourceNodeGroupId(),
                                link.getTargetNodeGroupId(), transform.getTransformId()));
                        return false;
                    }
                }
            }
        }
        
        // Reached only when the selection is non-empty, the user may write to the screen, and no
        // selected link is referenced by a router or by a transform with an id.
        return true;
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Groups/Group Links Screen")) {
            return true;
        } else {            
            // Falls back to "unknown" so the message shows a readable role name when the user has
            // none.
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        // Same rule as isNewEnabled: write privilege on the screen is required, and a missing role
        // is reported as "unknown".
        if (controller.getConsoleUser().hasPrivilegeWrite("Groups/Group Links Screen")) {
            return true;
        } else {            
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean gridCanBeModified() {
        // Checks the read privilege, not write, so a user who may only view this screen still gets
        // true.
        if (controller.getConsoleUser().hasPrivilegeRead("Groups/Group Links Screen")) {
            return true;
        } else {
            return false;
        }                
    }    

    @Override
    protected String getKeyColumn() {
        // Names the source group id property, which must match a column key of the bean-built
        // grid.
        return "sourceNodeGroupId";
    }

    @Override
    protected String[] getFilterColumns() {
        // These are the same two ids that fillGrid compares against the search text.
        String[] columns = {"sourceNodeGroupId", "targetNodeGroupId"};
        return columns;        
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        
        // LinkedHashMap keeps the entries in the order they are put here, and each value is header
        // text looked up through the controller's messages.
        Map<String,String> columns = new LinkedHashMap<>();
        columns.put("sourceNodeGroupId", controller.getMessage("Source Group Id"));
        columns.put("dataEventAction", controller.getMessage("Link"));
        columns.put("targetNodeGroupId", controller.getMessage("Target Group Id"));
        columns.put("syncConfigEnabled", controller.getMessage("Sync Configuration"));
        columns.put("syncSqlEnabled", controller.getMessage("Sync SQL/DDL"));
        columns.put("lastUpdateTime", controller.getMessage("Last Updated"));
        columns.put("lastUpdateBy", controller.getMessage("Last Updated By"));
        columns.put("createTime", controller.getMessage("Created"));
        
        return columns;                        
    }
    
    @Override
    protected void hideColumns() {
        // Hides three of the eight listed columns; each key must name an existing grid column.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        // Points into the group links section of the user guide.
        return "/doc/html/user-guide.html#_group_links";
    }

    @Override
    protected String getId(NodeGroupLink item) {
        // Because the id is built from both group ids, two links that differ only in target get
        // different ids.
        return describeLink(item);
    }
    
}
