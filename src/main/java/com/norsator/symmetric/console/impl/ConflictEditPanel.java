/*
 * Shows conflict-management settings from the data loader service in a grid, filters them by
 * conflict id, and allows create, edit and delete only to users with write privilege on the
 * conflicts screen. Each method overrides the base grid panel. initGrid builds the grid from the
 * bean class, fillGrid fills the inherited itemList, the is*Enabled checks gate the buttons, and
 * createForm opens a form on the current selection. The grid, itemList, searchField and controller
 * it uses are inherited state.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.grid.Grid;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.IModelObject;
import org.norsator.symmetric.service.IDataLoaderService;
import org.norsator.symmetric.service.impl.DataLoaderService;
import org.norsator.symmetric.service.impl.DataLoaderService.ConflictNodeGroupLink;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.AbstractGridPanel;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.TitleKeyed;

@SuppressWarnings("serial")
public class ConflictEditPanel extends AbstractGridPanel implements TitleKeyed {

    private static final long serialVersionUID = 1L;

    /**
     * The header is computed inline because it must be passed to super. Only a parameter value of
     * exactly "true" selects the USE_PK_DATA/FALLBACK text; any other value selects the
     * USE_CHANGED_DATA/NEWER_WINS text.
     */
    public ConflictEditPanel(ConsoleController controller) {
        super(controller.getSymmetricEngine().getParameterService().
                getString("conflict.default.pk.with.fallback").equals("true") ?
                 "<b>Current detection is \"USE_PK_DATA\" with resolution of \"FALLBACK\".</b>"
                +"<br/><br/>  Enter conflict configuration below to override the current default, "
                        + "specifying node group link along with optional channel, table, catalog, and/or schema to match." :
                "<b>Current detection is \"USE_CHANGED_DATA\" with resolution of \"NEWER_WINS\".</b>"
               +"<br/><br/>  Enter conflict configuration below to override the current default, "
                       + "specifying node group link along with optional channel, table, catalog, and/or schema to match.",
                controller);
    }

    @Override
    public String getTitleKey() {
        return "Conflicts";
    }


    @Override
    public String getEditTitle() {
        // Format pattern with a single %s slot.
        return "Edit '%s' Conflict Management";
    }


    @Override
    public String getNewTitle() {
        return "New Conflict Management";
    }

    /**
     * Used by getId, so the conflict id is what identifies a row.
     */
    protected String conflictIdOf(ConflictNodeGroupLink item) {
        return item.getConflictId();
    }


    @Override
    protected AbstractEditForm<ConflictNodeGroupLink> createForm(boolean newItemFlag, boolean deleteFlag) {
        // The form receives the grid's current selection set, and the new and delete flags are
        // passed through unchanged.
        return new ConflictForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }


    @Override
    @SuppressWarnings("unchecked")
    protected void initGrid() {
        // Building the grid from the bean class makes Vaadin generate a column for each
        // ConflictNodeGroupLink property, which is why hideColumns can look up keys such as
        // lastUpdateTime.
        grid = new Grid<>(ConflictNodeGroupLink.class);
    }


    @Override
    protected void fillGrid(Grid grid) {
        IDataLoaderService dataLoaderService = controller.getSymmetricEngine().getDataLoaderService();
        if (itemList != null) {
            itemList.clear();
        }
        // With a non-blank search, each link whose conflict id is not filtered out by
        // CommonUiUtils.isFilteredOut is added to the cleared list. A blank search takes the whole
        // list.
        String searchValue = searchField.getValue();
        if (!StringUtils.isBlank(searchValue)) {
            List<ConflictNodeGroupLink> allConflictNodeGroupLinks = dataLoaderService.getConflictSettingsNodeGroupLinks();
            for (ConflictNodeGroupLink conflictNodeGroupLink : allConflictNodeGroupLinks) {
                if (!CommonUiUtils.isFilteredOut(conflictNodeGroupLink.getConflictId(), searchValue)){
                    itemList.add(conflictNodeGroupLink);
                }
            }
        } else {
            // itemList now refers to the list the service returned, so the next clear() in this
            // method empties that same list object.
            itemList = dataLoaderService.getConflictSettingsNodeGroupLinks();
        }

        updateItems(itemList);
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // An empty selection returns false with no tooltip text. A selection without write
        // privilege explains the missing privilege.
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Conflicts Screen")){
                return true;
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            return false;
        }
        return false;
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Conflicts Screen")){
            return true;
        }
        // A null role is shown as "unknown" in the tooltip.
        String consoleRoleId = "unknown";
        if (controller.getConsoleUser().getRole() != null) {
            consoleRoleId = controller.getConsoleUser().getRole();
        }
        tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
        return false;
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        // Unlike delete, edit does not look at the selection and needs only write privilege.
        if (controller.getConsoleUser().hasPrivilegeWrite("Conflicts Screen")){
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
        // Read privilege is enough here, while the new, edit and delete buttons need write
        // privilege.
        return controller.getConsoleUser().hasPrivilegeRead("Conflicts Screen");
    }

    @Override
    protected boolean canSaveAsCopy() {
        return true;
    }

    @Override
    protected String getKeyColumn() {
        return "conflictId";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = { "conflictId" };
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // The LinkedHashMap keeps insertion order, so columns are offered in this order. The keys
        // must match bean property names.
        Map<String, String> visible = new LinkedHashMap<>();
        visible.put("conflictId", controller.getMessage("Conflict Id"));
        visible.put("nodeGroupLink", controller.getMessage("Group Link"));
        visible.put("targetChannelId", controller.getMessage("Channel"));
        visible.put("targetCatalogName", controller.getMessage("Target Catalog"));
        visible.put("targetSchemaName", controller.getMessage("Target Schema"));
        visible.put("targetTableName", controller.getMessage("Target Table"));
        visible.put("detectType", controller.getMessage("Detection Type"));
        visible.put("detectExpression", controller.getMessage("Detection Expression"));
        visible.put("resolveType", controller.getMessage("Resolution Type"));
        visible.put("pingBack", controller.getMessage("Ping Back"));
        return visible;
    }

    @Override
    protected void hideColumns() {
        // hide these
        grid.getColumnByKey("targetCatalogName").setVisible(false);
        // Catalog and schema are listed in getVisibleGridColumns yet start hidden, alongside the
        // three audit columns.
        grid.getColumnByKey("targetSchemaName").setVisible(false);
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_conflicts";
    }

    @Override
    protected String getId(IModelObject item) {
        // The cast assumes every item is a ConflictNodeGroupLink; any other IModelObject would
        // throw ClassCastException.
        return conflictIdOf((DataLoaderService.ConflictNodeGroupLink) item);
    }

}
